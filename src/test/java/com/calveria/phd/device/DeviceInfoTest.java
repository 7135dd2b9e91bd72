/*
 * Checks DeviceInfo's sample, error-log and running-status rules on the instance that a freshly
 * built PHDMain exposes as PHDMain.device. Each test starts a new activity in start(). Results are
 * read from DeviceInfo's fields and getters, from the log TextView, or from whether the static
 * PHDMain.uiHander holds messages 7 or 10.
 */
package com.calveria.phd.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.calveria.phd.PHDMain;
import com.calveria.phd.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * DeviceInfo's rules, on the DeviceInfo PHDMain creates. Its package is instrumented so that its
 * System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calveria.phd.device")
public class DeviceInfoTest {
	PHDMain main;
	DeviceInfo device;

	@Before
	public void start() {
		main = Robolectric.buildActivity(PHDMain.class).setup().get();
		device = PHDMain.device;
	}

	private String log() {
		// Runs the messages waiting on the main looper, so that lines posted through the handler
		// are in the TextView before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) main.findViewById(R.id.log)).getText().toString();
	}

	@Test
	public void samplesAreKeptWhileRunningOrOver150AndCappedAt4000() {
		device.addPressureCurrent(100);
		assertTrue(device.pc.isEmpty());
		device.setRunningStatus(1);
		device.addPressureCurrent(100);
		device.setRunningStatus(0);
		device.addPressureCurrent(200);
		// kept while the previous reading is over 150
		device.addPressureCurrent(100);
		device.addPressureCurrent(100);
		// The third 100 is dropped because the previous reading, 100, is not over 150.
		assertEquals(Arrays.asList(100, 200, 100), device.pc);

		// These 4100 values plus the 3 already kept make 4103. The cap keeps the newest 4000, so
		// the first 103 go and the list runs from 1000+100 = 1100 to 5099.
		for (int i = 0; i < 4100; i++)
			device.addPressureCurrent(1000 + i);
		assertEquals(4000, device.pc.size());
		assertEquals(1100, (int) device.pc.get(0));
		assertEquals(5099, (int) device.pc.get(3999));
	}

	@Test
	public void servoOverThresholdLogsErrorsAt10sGapsThenEvery5Minutes() {
		// a wall clock like a tablet's, far past the epoch, and no frames, which move it on
		SystemClock.setCurrentTimeMillis(1700000000000L);
		ShadowChoreographer.setPaused(true);
		assertFalse(device.allowErrorLog());
		device.addServoCurrent(500);
		assertFalse(PHDMain.uiHander.hasMessages(7));

		// Cumulative times are 0, 10000, 10001, 60000, 71000, 360000 and 360001 ms. The first
		// three logs need a gap strictly over 10000 ms. After that, a gap of exactly 300000 ms
		// (60000 to 360000) is not enough, but 300001 ms is.
		long[] waits = { 0, 10000, 1, 49999, 11000, 289000, 1 };
		int[] logged = { 1, 1, 2, 3, 3, 3, 4 };
		for (int i = 0; i < waits.length; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(waits[i]));
			device.addServoCurrent(600);
			// The -1 limit keeps a trailing empty piece, so the piece count minus one is the
			// number of matching lines.
			assertEquals(logged[i], log().split("e:Servo current over threshold\n", -1).length - 1);
		}
	}

	@Test
	public void runningStatusLogsChangesEndsTestModesAndRestartsCycles() {
		// Turning on mode 3 clears mode 0, so only one test mode is on at a time.
		device.setTestMode(0, true);
		device.setTestMode(3, true);
		assertFalse(device.getTestMode(0));
		assertTrue(device.getTestMode(3));
		device.setTestMode(3, false);
		assertFalse(device.isTestMode());

		device.setTestMode(2, true);
		device.setRunningStatus(1);
		assertFalse(device.isTestMode());
		device.setRunningStatus(2);
		device.setRunningStatus(2);
		device.setRunningStatus(1);
		device.setRunningStatus(0);
		device.setRunningStatus(0);
		// Repeated statuses add no line, and going from 0 to 1 adds none here.
		assertEquals("Program paused\nProgram resumed\nProgram stopped\n", log());

		device.setRunningProgress(false, 4);
		assertEquals(4, device.getCycle());
		device.setRunningProgress(true, 4);
		assertFalse(PHDMain.uiHander.hasMessages(10));
		device.setProgres(50);
		device.setRunningProgress(true, 5);
		assertTrue(PHDMain.uiHander.hasMessages(10));
		assertEquals(0, device.getProgres());
		// Draining the looper clears message 10, so the check after the stop only sees a new post
		// for the same cycle 5.
		log();
		device.setRunningStatus(0);
		device.setRunningProgress(true, 5);
		assertTrue(PHDMain.uiHander.hasMessages(10));
	}
}
