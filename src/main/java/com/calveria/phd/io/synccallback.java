package com.calveria.phd.io;

/**
 * Called once a stored change has been written.
 */
public interface synccallback {
	void done();
}
