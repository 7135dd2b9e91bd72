/*
 * Drives PHDMain, BTService and PHDChart under Robolectric, with a shadow Bluetooth device's
 * socket in the machine's place. bond registers the device, start launches PHDMain and loops the
 * main looper until the link thread's status shows, feed writes report lines and waits until they
 * are applied, and sent drains the commands the app wrote.
 */
package com.calveria.phd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calveria.phd.io.Dataengine;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The Bluetooth link and the live chart, with Robolectric's Bluetooth socket as the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PHDChartTest {
	PHDMain main;
	BluetoothSocket socket;

	@Before
	public void reset() {
		// devicepanel is static and the landscape test turns panels off, so it is restored before
		// each test.
		Arrays.fill(Dataengine.devicepanel, true);
	}

	/**
	 * Bonds one device of this name; its socket stands in for the machine.
	 */
	private void bond(String name) throws Exception {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		socket = device.createRfcommSocketToServiceRecord(null);
	}

	/**
	 * Starts PHDMain and waits until its status line shows the link's status.
	 */
	private void start(String status) throws Exception {
		main = Robolectric.buildActivity(PHDMain.class).setup().get();
		// Status arrives through runOnUiThread from the link thread, so it only shows once the
		// main looper runs.
		until(() -> status.equals(text(main, R.id.status)));
	}

	private PHDChart chart() {
		main.findViewById(R.id.openChart).performClick();
		return Robolectric.buildActivity(PHDChart.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private void feed(String lines, BooleanSupplier applied) throws Exception {
		// Each report needs its newline, since BTService reads whole lines.
		shadowOf(socket).getInputStreamFeeder().write(lines.getBytes());
		until(applied);
	}

	private String sent() throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// Reads only what is there, so each call returns the commands since the last call, or an
		// empty string.
		byte[] b = new byte[sink.available()];
		sink.read(b);
		return new String(b);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Runs the main looper until done, for at most ten seconds.
	 */
	static void until(BooleanSupplier done) throws Exception {
		// 1000 rounds of about 10 ms set the limit; idle runs what the link thread has posted.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1000);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The threads running a chart's refresh loop.
	 */
	static Set<Thread> refreshers() {
		Set<Thread> found = new HashSet<Thread>();
		// A thread counts when any frame on its stack is PHDChart.run, which finds the refresh
		// loop with no handle to it.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().equals(PHDChart.class.getName()) && frame.getMethodName().equals("run"))
					found.add(thread.getKey());
		return found;
	}

	@Test
	public void linkFindsThePhdDeviceCarriesCommandsAndReportsItsEnd() throws Exception {
		// Phone does not match the devicename prefix, so the link ends with BT lost.
		bond("Phone");
		start("BT lost");

		bond("PHD-1");
		// A new PHDMain starts a new link, which now finds PHD-1.
		start("BT Connected");
		PHDChart chart = chart();
		assertEquals("BT Connected", text(chart, R.id.btstatus));
		chart.findViewById(R.id.testvacuummode).performClick();
		assertEquals("TE[11]", sent());
		assertTrue(text(main, R.id.log).endsWith("Vacuum test started\n"));

		// Ending the input stream makes readLine return null, and both screens show BT lost.
		shadowOf(socket).getInputStreamFeeder().close();
		until(() -> "BT lost".equals(text(main, R.id.status)));
		assertEquals("BT lost", text(chart, R.id.btstatus));
	}

	@Test
	public void portraitChartShowsReportsAndDrivesTestButtons() throws Exception {
		bond("PHD-1");
		start("BT Connected");
		// Loops already running are noted so that only this chart's is checked at the end.
		Set<Thread> others = refreshers();
		PHDChart chart = chart();
		// HT is the last line, and lines are applied in order, so one ht sample means all five
		// arrived.
		feed("PC[1234]\nVC[567]\nSC[89]\nFT[25]\nHT[30]\n", () -> PHDMain.device.ht.size() == 1);
		View window = chart.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		// Milliamps over 1000 with two decimals: 1234 shows 1.23A, 567 0.57A, 89 0.09A.
		until(() -> "1.23A".equals(text(chart, R.id.pc)));
		assertEquals("0.57A", text(chart, R.id.vc));
		assertEquals("0.09A", text(chart, R.id.sc));
		assertEquals(30, PHDChart.tt.latestTemp, 0);
		assertEquals(View.INVISIBLE, chart.findViewById(R.id.temperror).getVisibility());
		feed("FT[0]\n", () -> PHDMain.device.ft.size() == 2);
		until(() -> chart.findViewById(R.id.temperror).getVisibility() == View.VISIBLE);

		View test = chart.findViewById(R.id.testModeButton), pumps = chart.findViewById(R.id.testpresure);
		test.performClick();
		assertEquals(View.VISIBLE, chart.findViewById(R.id.testservo3).getVisibility());
		test.performClick();
		assertEquals(View.INVISIBLE, chart.findViewById(R.id.testservo3).getVisibility());

		// TE[01] reports test 0 as on, so the pumps button offers Pumps OFF and its click sends
		// TE[00].
		feed("TE[01]\n", () -> "Pumps OFF".equals(text(chart, R.id.testpresure)));
		assertEquals(View.VISIBLE, pumps.getVisibility());
		pumps.performClick();
		assertEquals("TE[00]", sent());

		// While running, test mode asks first: nothing is sent until Yes, which sends STOP and
		// hides the pumps button.
		feed("RS[1]\n", () -> PHDMain.device.getRunningStatus() == 1);
		test.performClick();
		assertEquals("", sent());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("STOP", sent());
		assertEquals(View.INVISIBLE, pumps.getVisibility());

		// leaving the screen ends its refresh thread
		Set<Thread> mine = refreshers();
		mine.removeAll(others);
		assertEquals(1, mine.size());
		chart.finish();
		for (Thread t : mine) {
			t.join(5000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeChartHasAPagePerPanelAndTabsPickTheCommand() throws Exception {
		bond("PHD-1");
		start("BT Connected");
		PHDChart chart = chart();
		ViewPager pager = (ViewPager) chart.findViewById(R.id.vPager);
		List<View> pages = ((PHDChart.MyPagerAdapter) pager.getAdapter()).mListViews;
		// Each panel sits two levels below its page, in the order pressure, vacuum, temperature,
		// servo.
		View[] panels = { PHDChart.pc, PHDChart.vc, PHDChart.tt, PHDChart.sc };
		assertEquals(4, pages.size());
		for (int i = 0; i < 4; i++)
			assertSame(pages.get(i), panels[i].getParent().getParent());

		// text2 is the vacuum tab; the button on page 1 sends TE[11].
		chart.findViewById(R.id.text2).performClick();
		assertEquals(1, pager.getCurrentItem());
		pages.get(1).findViewById(R.id.testpresure).performClick();
		assertEquals("TE[11]", sent());

		Dataengine.devicepanel[3] = false;
		// The chart reads devicepanel when it is built, so a new one is opened; without servo
		// three pages stay.
		chart = chart();
		assertEquals(3, ((ViewPager) chart.findViewById(R.id.vPager)).getAdapter().getCount());

		// with no vacuum panel the temperature page comes second and keeps its tab and command
		Dataengine.devicepanel[1] = false;
		chart = chart();
		pager = (ViewPager) chart.findViewById(R.id.vPager);
		pages = ((PHDChart.MyPagerAdapter) pager.getAdapter()).mListViews;
		assertEquals(2, pages.size());
		chart.findViewById(R.id.text3).performClick();
		assertEquals(1, pager.getCurrentItem());
		pages.get(1).findViewById(R.id.testpresure).performClick();
		assertEquals("TE[21]", sent());
	}

	@Test
	public void chartAndTempViewsDrawWithAndWithoutSamples() {
		main = Robolectric.buildActivity(PHDMain.class).setup().get();
		// ratio is static and no chart is opened here, so it is set by hand.
		PHDChart.ratio = 1;
		PHDMain.device.setTemp(30, 3);
		PHDMain.device.setTempRegMode(2);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
		for (boolean land : new boolean[] { false, true }) {
			chartView current = new chartView(main, PHDMain.device.sc, 2, land);
			tempView temp = new tempView(main, PHDMain.device.ft, PHDMain.device.ht, land);
			for (View v : new View[] { current, temp }) {
				v.layout(0, 0, 400, 200);
				v.draw(canvas);
			}
			// Empty lists draw and leave latestCurrent at 0.
			assertEquals(0, current.latestCurrent);
			for (int i = 0; i < 1000; i++) {
				PHDMain.device.sc.add(i);
				// Even i goes to ft and odd i to ht; the last, 999, adds 999 % 60 = 39 to ht.
				PHDMain.device.addTemp(i % 60, i % 2);
			}
			current.draw(canvas);
			temp.draw(canvas);
			assertEquals(999, current.latestCurrent);
			assertEquals(39, temp.latestTemp, 0);
			// The lists belong to the shared device, so they are emptied before the next round.
			PHDMain.device.sc.clear();
			PHDMain.device.ft.clear();
			PHDMain.device.ht.clear();
		}
	}
}
