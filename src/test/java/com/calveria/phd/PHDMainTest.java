/*
 * Launches PHDMain from the package's launcher intent and checks that it registers itself as
 * mainView, that the chart and editor buttons start their screens with the expected extras, and
 * that handler message 6 sets the program both shown and passed to the editor.
 */
package com.calveria.phd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: PHDMain launched from the launcher intent, as the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PHDMainTest {
	@Test
	public void launcherStartsMainScreenAndOpensChartAndEditor() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.calveria.phd");
		PHDMain main = Robolectric.buildActivity(PHDMain.class, launch).setup().get();
		assertEquals(main, PHDMain.mainView);

		main.findViewById(R.id.openChart).performClick();
		Intent chart = shadowOf(main).getNextStartedActivity();
		assertEquals(PHDChart.class.getName(), chart.getComponent().getClassName());
		// Model 11 is the model of a fresh DeviceInfo.
		assertEquals("Model 11", chart.getStringExtra("modelName"));
		assertEquals("Offline", chart.getStringExtra("serverstatus"));
		assertEquals(((TextView) main.findViewById(R.id.status)).getText().toString(), chart.getStringExtra("status"));

		main.findViewById(R.id.openPrograms).performClick();
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(PHDTaskDlg.class.getName(), editor.getComponent().getClassName());
		// Nothing chosen yet, so index 0.
		assertEquals(0, editor.getIntExtra("selectedIndex", -1));

		// Message 6 with arg1 1 carries the one byte "2": program 2, Quick, is shown and becomes
		// the next selectedIndex.
		PHDMain.uiHander.obtainMessage(6, 1, -1, "2".getBytes()).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Quick", ((TextView) main.findViewById(R.id.program)).getText().toString());
		main.findViewById(R.id.openPrograms).performClick();
		assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("selectedIndex", -1));
	}
}
