/*
 * Exercises the program editor the way the app reaches it: each test rebuilds PHDMain, chooses a
 * program index with handler message 6 and opens PHDTaskDlg from the intent the main screen
 * starts. Helpers click views and run the main looper, pick from the program dropdown, select step
 * rows and drive the field pickers, while steps reads the item types in order. Stored programs
 * start as the two defaults Standard and Quick, and store adds user copies of Standard through
 * Dataengine.
 */
package com.calveria.phd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calveria.phd.io.Dataengine;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The program editor as PHDMain opens it: steps, the picker, deleting, description and share,
 * saving, switching, cycle pictures, and Dataengine's program rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PHDTaskDlgTest {
	PHDMain main;
	PHDTaskDlg dlg;

	@Before
	public void restart() {
		// The editor keeps state in static fields that outlive a test, so they are cleared first.
		PHDTaskDlg.uiHander = null;
		PHDTaskDlg.profile = null;
		PHDTaskDlg.selectProgram = null;
		PHDTaskDlg.self = null;
		PhotoViewer.bitmap = null;
		// every cycle has its picture already, so only the picture test fetches one
		Arrays.fill(Dataengine.bitmaps, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		main = Robolectric.buildActivity(PHDMain.class).setup().get();
		// Pictures are fetched from the local stubs/pictures folder through a file URI.
		PHDMain.data.rootpic = new File("stubs/pictures").toURI().toString();
	}

	/**
	 * Opens the editor from the main screen, after message 6 has chosen the program at index.
	 */
	void open(int index) {
		// arg1 1 is the byte count, so index must be a single digit.
		PHDMain.uiHander.obtainMessage(6, 1, -1, String.valueOf(index).getBytes()).sendToTarget();
		idle();
		reopen();
	}

	/**
	 * Opens the editor from the main screen with the program the main screen already has.
	 */
	void reopen() {
		main.findViewById(R.id.openPrograms).performClick();
		dlg = Robolectric.buildActivity(PHDTaskDlg.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
	}

	/**
	 * Stores a user copy of the default program "Standard": b 20 min, a pause, c 10 min.
	 */
	static void store(int pid, String title) throws JSONException {
		// Copied through its JSON text, so changes leave the stored default as it is.
		JSONObject program = new JSONObject(PHDMain.data.getProfile(1).toString());
		// pid -1 appends under the next pid and type 1 makes the copy editable; the callback does
		// nothing.
		PHDMain.data.editProfile(program.put("pid", pid).put("type", 1).put("title", title), PHDMain.mainView, () -> {
		});
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void click(int id) {
		dlg.findViewById(id).performClick();
		idle();
	}

	void save(String name) {
		dlg.profileName.setText(name);
		click(R.id.save);
	}

	/**
	 * Picks a program from the dropdown.
	 */
	void choose(int position) {
		dlg.dropBut.performClick();
		// Position 0 is Add New and stored programs follow from 1.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(position);
		idle();
	}

	void select(int position) {
		ListView lv = dlg.findViewById(R.id.tasks);
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, 0);
		idle();
	}

	/**
	 * Opens the picker of the selected step's field.
	 */
	Dialog picker(int position, int field) {
		PHDTaskDlg.profile.getItem(position).view2.findViewById(field).performClick();
		return ShadowDialog.getLatestDialog();
	}

	static void press(Dialog picker, int button) {
		picker.findViewById(button).performClick();
	}

	static void type(Dialog picker, String value) {
		((EditText) picker.findViewById(R.id.value)).setText(value);
	}

	static String steps() {
		String types = "";
		for (profileItem item : PHDTaskDlg.profile.items)
			types += item.itemType;
		return types;
	}

	String program() {
		return ((TextView) main.findViewById(R.id.program)).getText().toString();
	}

	String name() {
		return dlg.profileName.getText().toString();
	}

	@Test
	public void newProgramAddsStepsByTheRulesAndSavesUnderUniqueNames() throws JSONException {
		// The raw programs file holds the two defaults.
		assertEquals(2, PHDMain.data.length());
		open(0);
		click(R.id.addpause);
		click(R.id.add);
		click(R.id.add);
		click(R.id.addpause);
		click(R.id.addpause);
		// Three pause clicks gave two pauses (0) beside the two cycles (3), between the 1 at the
		// start and the closing 2 and 4.
		assertEquals("1303024", steps());

		// Add New is the dropdown's own entry, so the name is refused and nothing is stored.
		save("Add New");
		assertEquals("Please input a valid name for this program",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(2, PHDMain.data.length());
		save("Soak");
		assertEquals("Soak", program());

		// restart builds a new Dataengine, which reads the file back: the four steps, pauses
		// included, were saved as cycles.
		restart();
		assertEquals(4, PHDMain.data.getProfile(3).getJSONArray("cycles").length());
		open(0);
		click(R.id.add);
		save("Soak");
		// A title already in use gets -1 added.
		assertEquals("Soak-1", program());
		assertArrayEquals(new String[] { "Standard", "Quick", "Soak", "Soak-1" }, PHDMain.data.getProfileList());
	}

	@Test
	public void defaultProgramIsReadOnlyAndAnEditedOneIsSavedAsANewProgram() throws JSONException {
		open(1);
		assertEquals("Standard", name());
		// A default program loads with its name locked; adding steps only gives a toast and leaves
		// Standard's steps unchanged.
		assertFalse(dlg.profileName.isEnabled());
		click(R.id.add);
		click(R.id.addpause);
		assertEquals("You are`t allowed to change a default config", ShadowToast.getTextOfLatestToast());
		assertEquals("130324", steps());

		select(1);
		// Raising the first cycle from 20 to 21 and saving stores a copy, Standard-1 at position
		// 3, leaves the default at 20, closes the editor and selects 3 on the main screen.
		press(picker(1, R.id.duration), R.id.up);
		click(R.id.save);
		assertTrue(dlg.isFinishing());
		assertEquals("Standard-1", program());
		main.findViewById(R.id.openPrograms).performClick();
		assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("selectedIndex", -1));
		assertEquals(21, PHDMain.data.getProfile(3).getJSONArray("cycles").getJSONObject(0).getInt("duration"));
		assertEquals(20, PHDMain.data.getProfile(1).getJSONArray("cycles").getJSONObject(0).getInt("duration"));
		assertTrue(PHDMain.data.isDef(1));
	}

	@Test
	public void switchingWithUnsavedChangesAsksFirstAndNoReloadsTheStoredProgram() throws JSONException {
		store(-1, "Soak");
		open(3);
		select(1);
		press(picker(1, R.id.duration), R.id.up);
		// Switching with a change asks first; Yes stores Soak in place, so the count stays 3 and
		// Soak stays loaded with 21.
		choose(2);
		assertEquals("Do you want to save changes?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(3, PHDMain.data.length());
		assertEquals("Soak", name());
		assertEquals(21, PHDMain.data.getProfile(3).getJSONArray("cycles").getJSONObject(0).getInt("duration"));

		select(1);
		press(picker(1, R.id.duration), R.id.up);
		choose(2);
		// No reloads stored Soak at 21, and the next pick switches to Quick without a question.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Soak", name());
		assertEquals(21, PHDTaskDlg.profile.getItem(1).duration, 0);
		choose(2);
		assertEquals("Quick", name());
		assertEquals("130324", steps());

		// an edited default program is saved once as a copy on a switch, and the next switch just switches
		select(1);
		press(picker(1, R.id.duration), R.id.up);
		choose(1);
		// The copy takes position 4, and the next switch adds nothing.
		assertEquals("Quick-1", PHDMain.data.getProfile(4).getString("title"));
		choose(2);
		assertEquals(4, PHDMain.data.length());
		assertEquals("Quick", name());

		select(1);
		press(picker(1, R.id.duration), R.id.up);
		// Exit with a change asks first, and No closes without saving.
		click(R.id.exit);
		assertFalse(dlg.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(dlg.isFinishing());
	}

	@Test
	public void eachOpeningFromTheMainScreenLoadsTheChosenProgram() throws JSONException {
		open(0);
		choose(2);
		click(R.id.exit);
		// Exiting makes Quick the main screen's program, so reopening loads it with its first
		// cycle at 5.
		assertEquals("Quick", program());

		reopen();
		assertEquals("Quick", name());
		assertEquals(5, PHDTaskDlg.profile.getItem(1).duration, 0);
		choose(1);
		assertEquals("Standard", name());
		assertEquals("130324", steps());
		assertEquals(20, PHDTaskDlg.profile.getItem(1).duration, 0);
		select(1);
		press(picker(1, R.id.duration), R.id.up);
		click(R.id.save);
		// Standard, reached by switching inside the editor, is still saved as a copy.
		assertArrayEquals(new String[] { "Standard", "Quick", "Standard-1" }, PHDMain.data.getProfileList());
	}

	@Test
	public void pickerStepsWrapsAndKeepsToTheLimits() {
		open(0);
		click(R.id.add);
		select(1);
		profileItem cycle = PHDTaskDlg.profile.getItem(1);

		Dialog picker = picker(1, R.id.duration);
		press(picker, R.id.up);
		assertEquals(31, cycle.duration, 0);
		press(picker, R.id.down);
		assertEquals(30, cycle.duration, 0);
		// Typing 75 clamps to maxDuration 60; up from 60 wraps, as the label shows, and down
		// returns to 60; a lone colon changes nothing.
		type(picker, "75");
		assertEquals(60, cycle.duration, 0);
		press(picker, R.id.up);
		assertEquals("0:01", ((TextView) cycle.view2.findViewById(R.id.duration)).getText().toString());
		press(picker, R.id.down);
		assertEquals(60, cycle.duration, 0);
		type(picker, ":");
		assertEquals(60, cycle.duration, 0);

		picker = picker(1, R.id.perssure);
		press(picker, R.id.down);
		press(picker, R.id.down);
		assertEquals(8.5f, cycle.pressure, 0);
		picker = picker(1, R.id.perssure);
		assertEquals(8.5f, cycle.pressure, 0);
		// Typing 35 clamps to maxPressure 30; up from 30 wraps to 0 and down from 0 to 30.
		type(picker, "35");
		assertEquals(30, cycle.pressure, 0);
		press(picker, R.id.up);
		assertEquals(0, cycle.pressure, 0);
		press(picker, R.id.down);
		assertEquals(30, cycle.pressure, 0);

		picker = picker(1, R.id.temperature);
		// From 40, down gives 39; up twice passes 40 and wraps to 20, and down from 20 gives 40;
		// typing 50 clamps to maxTemp 45.
		press(picker, R.id.down);
		assertEquals(39, cycle.temp);
		press(picker, R.id.up);
		press(picker, R.id.up);
		assertEquals(20, cycle.temp);
		press(picker, R.id.down);
		assertEquals(40, cycle.temp);
		type(picker, "50");
		assertEquals(45, cycle.temp);
		assertTrue(dlg.isChanged);
	}

	@Test
	public void deletingACycleTakesItsPauseAndTheBarFollowsTheDurations() throws JSONException {
		store(-1, "Soak");
		open(3);
		ViewGroup bar = dlg.findViewById(R.id.progressContainer);
		int free = PHDTaskDlg.screenWidth - PHDMain.dip2px(19);
		int pause = PHDMain.dip2px(30);
		// The bar has one part per step: a pause takes a fixed 30 dp and the cycles share the rest
		// by duration, so 20 and 10 min give a 2:1 split.
		assertEquals(3, bar.getChildCount());
		assertEquals(pause, bar.getChildAt(1).getLayoutParams().width);
		int first = bar.getChildAt(0).getLayoutParams().width;
		int last = bar.getChildAt(2).getLayoutParams().width;
		assertEquals(2 * last, first, 1);
		assertEquals(free - pause, first + last, 1);

		// Deleting the first cycle also removes the pause after it, leaving c, which fills the
		// whole free width.
		PHDTaskDlg.profile.getItem(1).view1.findViewById(R.id.del).performClick();
		idle();
		assertEquals("1324", steps());
		assertEquals(1, bar.getChildCount());
		assertEquals(free, bar.getChildAt(0).getLayoutParams().width, 1);
	}

	@Test
	public void descriptionRefusesEmptyTextAndIsSavedWithTheShareChoice() throws JSONException {
		open(0);
		click(R.id.add);
		profileItem pic = PHDTaskDlg.profile.getItem(3);
		pic.view1.findViewById(R.id.desc).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.desc)).setText("");
		// An empty description leaves the dialog open with a toast; a non-empty one closes it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		assertEquals("Please input a valid description", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.desc)).setText("Gentle soak");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());

		((Spinner) pic.view1.findViewById(R.id.SHARETYPE)).setSelection(0);
		idle();
		// Share position 0 is stored as share true, next to the description.
		save("Soak");
		JSONObject saved = PHDMain.data.getProfile(3);
		assertEquals("Gentle soak", saved.getString("desc"));
		assertTrue(saved.getBoolean("share"));

		// a refused empty text leaves the loaded program's description in the row
		open(3);
		pic = PHDTaskDlg.profile.getItem(3);
		pic.view1.findViewById(R.id.desc).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.desc)).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialog.dismiss();
		select(1);
		assertEquals("Gentle soak", ((EditText) pic.view1.findViewById(R.id.desc)).getText().toString());
	}

	@Test
	public void cyclePictureComesFromRootpicAndOpensInPhotoViewer() throws Exception {
		// With no cached pictures, selecting cycle b (index 1) fetches its file from rootpic into
		// bitmaps[1] and the row's image.
		Arrays.fill(Dataengine.bitmaps, null);
		open(0);
		click(R.id.add);
		final ImageView image = PHDTaskDlg.profile.getItem(3).view1.findViewById(R.id.processImg);
		select(1);
		PHDChartTest.until(() -> Dataengine.bitmaps[1] != null
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() == Dataengine.bitmaps[1]);
		// Clicking the picture hands the same bitmap to PhotoViewer through its static field.
		image.performClick();
		idle();
		Intent viewer = shadowOf(dlg).getNextStartedActivity();
		assertEquals(PhotoViewer.class.getName(), viewer.getComponent().getClassName());
		assertSame(Dataengine.bitmaps[1], PhotoViewer.bitmap);

		// cycle e has no picture in the folder
		PHDTaskDlg.profile.getItem(1).view2.findViewById(R.id.cyclesel).performClick();
		// Item 4 is cycle e; the image then shrinks to 20 times ratio and a click opens nothing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		PHDChartTest.until(() -> image.getLayoutParams().height == (int) (PHDTaskDlg.ratio * 20));
		assertNull(Dataengine.bitmaps[4]);
		image.performClick();
		idle();
		assertNull(shadowOf(dlg).getNextStartedActivity());
	}

	@Test
	public void dataengineKeepsPidsDefaultsAndItsFile() throws JSONException {
		// Two appends after the defaults take pids 3 and 4; store with pid 3 replaces the first
		// Soak with Rinse, so the count stays 4.
		store(-1, "Soak");
		store(-1, "Soak");
		assertEquals(4, PHDMain.data.getProfile(4).getInt("pid"));
		store(3, "Rinse");
		assertEquals(4, PHDMain.data.length());
		assertFalse(PHDMain.data.isExisted("Soak", 4));
		assertTrue(PHDMain.data.isExisted("Soak", 3));
		assertTrue(PHDMain.data.isExisted("Rinse", -1));
		// isDef is false for position 0 and past the end, true for default Quick, false for a user
		// copy.
		assertFalse(PHDMain.data.isDef(0));
		assertTrue(PHDMain.data.isDef(2));
		assertFalse(PHDMain.data.isDef(3));
		assertFalse(PHDMain.data.isDef(5));
		// A new Dataengine reads the written file and sees the same order.
		assertArrayEquals(new String[] { "Standard", "Quick", "Rinse", "Soak" },
				new Dataengine(main).getProfileList());
	}
}
