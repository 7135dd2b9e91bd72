/*
 * Shows the bitmap held in the static field as the whole content of a full-screen window.
 */
package com.calveria.phd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Shows the cycle picture set in bitmap, full screen.
 */
public class PhotoViewer extends Activity {
	public static Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		ImageView image = new ImageView(this);
		// The field is read once here, so it has to be set before the activity starts.
		image.setImageBitmap(bitmap);
		setContentView(image);
	}
}
