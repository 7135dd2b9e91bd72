package com.calveria.phd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.calveria.phd.device.DeviceInfo;
import com.calveria.phd.io.BTService;
import com.calveria.phd.io.Dataengine;

/**
 * The start screen: the Bluetooth status, the selected program, the event log and the ways into
 * the chart and the program editor.
 */
public class PHDMain extends Activity {
	public static PHDMain mainView;
	public static DeviceInfo device;
	public static Dataengine data;
	public static BTService bt;
	public static Handler uiHander;
	public static int errorCount = 0;
	public static float maxPressure = 30;
	public static float maxTemp = 45;
	public static float maxDuration = 60;
	/**
	 * the program index last chosen in the editor, 0 for none
	 */
	int selectedIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainView = this;
		setContentView(R.layout.activity_main);
		device = new DeviceInfo();
		data = new Dataengine(this);
		uiHander = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// the editor's selected program index, as a decimal string of arg1 bytes
				case 6:
					selectedIndex = Integer.parseInt(new String((byte[]) msg.obj, 0, msg.arg1));
					((TextView) findViewById(R.id.program)).setText(selectedIndex > 0 ? data.getProfile(selectedIndex).optString("title") : "");
					break;
				// servo current over threshold
				case 7:
					device.setError(true);
					if (device.allowErrorLog()) {
						pushLog(getResources().getString(R.string.errorServoCurrent), 1);
					}
					break;
				}
			}
		};
		bt = new BTService();
		bt.connect();
	}

	/**
	 * Adds a line to the log from any thread; level 0 is an event, 1 an error.
	 */
	public void pushLog(final String text, final int level) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.log)).append((level == 1 ? "e:" : "") + text + "\n");
			}
		});
	}

	public static int dip2px(float dpValue) {
		final float scale = mainView.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void openChart(View v) {
		Intent intent = new Intent(this, PHDChart.class);
		intent.putExtra("modelName", "Model " + device.getModel());
		intent.putExtra("status", ((TextView) findViewById(R.id.status)).getText().toString());
		intent.putExtra("serverstatus", "Offline");
		startActivity(intent);
	}

	public void openPrograms(View v) {
		Intent intent = new Intent(this, PHDTaskDlg.class);
		intent.putExtra("selectedIndex", selectedIndex);
		PHDTaskDlg.uiHander = null;
		startActivity(intent);
	}
}
