/*
 * An ArrayAdapter whose closed spinner shows the item text while each drop-down row shows the
 * description at the same position; one flag disables every row.
 */
package com.calveria.phd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows the items, with their descriptions in the drop-down; read-only rows are disabled.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {
	String[] descs;
	boolean readOnly = false;

	public SpinnerAdapter(Context context, int resource, String[] items, String[] descs) {
		super(context, resource, items);
		this.descs = descs;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public boolean isEnabled(int position) {
		// The position is ignored: read-only blocks picking any row.
		return !readOnly;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getDropDownView(position, convertView, parent);
		// descs needs an entry for each item position.
		row.setText(descs[position]);
		return row;
	}
}
