/*
 * Lets the user pick a stored program from a dropdown, or start a new one, and edit its ordered
 * cycles and pauses before saving it through PHDMain.data. The static profile adapter feeds both
 * the ListView and a horizontal bar of views whose widths follow each cycle's share of the total
 * time. Messages sent to uiHander drive list refreshes, image loading and the photo viewer.
 * checkChanges and dialogClickListener guard switching programs and leaving: edits are saved,
 * copied under a unique name or discarded, and the chosen position goes back to PHDMain.uiHander
 * as message 6. The handler and adapter are built only by the first onCreate and reused
 * afterwards.
 */
package com.calveria.phd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calveria.phd.io.synccallback;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PHDTaskDlg extends Activity {
	/**
	 * Static list model shared by every instance. New cycles and pauses are inserted at
	 * getCount()-2, so the last two entries stay at the end, and the very last row holds the
	 * description field.
	 */
	public static profileItems profile;
	/**
	 * Dropdown labels. Position 0 is "Add New"; every position is passed unchanged to PHDMain.data
	 * lookups such as getProfile and isDef.
	 */
	private String[] profilegroup = {};
	/**
	 * Indexed by profileItem.us when building a label: 0 gives "NONE", 1 to 11 give 5% to 100%.
	 */
	private static final String[] us_group = { "NONE", "5%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%",
			"100%" };
	private ListPopupWindow listPopupWindow;
	public int selectedPosition = 0;
	/**
	 * The three maxima are copied from PHDMain and cast to int in onCreate.
	 */
	public static int maxPsi = 0;
	public static int maxTemp = 0;
	public static int maxDuration = 0;
	public Button dropBut;
	public EditText profileName;
	private LinearLayout progressContainer;
	private ListView lv;
	public static InputMethodManager imm;
	/**
	 * Set by the add buttons and by checkChanges when the title or share flag differs; cleared
	 * after a save or after a dialog choice that does not quit.
	 */
	public boolean isChanged = false;
	/**
	 * JSON of the program loaded into the editor, or null when position 0 or a missing profile is
	 * shown.
	 */
	public static JSONObject selectProgram;
	public static int screenWidth;
	public static int screenHeight;
	public static float ratio;
	/**
	 * Keeps checkChanges' callFinish so that dialogClickListener, which runs later, knows whether
	 * to close the activity.
	 */
	private static boolean quitMode;
	/**
	 * Captured in checkChanges together with shareStatus and read by the save branch of
	 * dialogClickListener.
	 */
	private static String descStr;
	/**
	 * Created only when null in onCreate, so later instances reuse the first handler and the
	 * profile built with it.
	 */
	public static Handler uiHander;
	static PHDTaskDlg self = null;
	/**
	 * Cycle index whose image is wanted; -1 means none. Handler cases 9 and 12 read it.
	 */
	public int requestImage;
	boolean shareStatus = false;

	/**
	 * Rebuilds the editor for a dropdown position. Default programs lock the name field and grey
	 * the add buttons. Each JSON cycle of type 3 gets a cycle view, taking its cycle index from
	 * "name" through cycleToIndex or from "cycle". Other types get a pause view. After the items
	 * are built, the bar is rebuilt with fresh views and the first cycle's image is requested.
	 */
	public void selectedProgress(int position, boolean force) {
		JSONObject item = null;
		JSONObject firstCycle = null;
		int index = 0;
		if (position > 0) {
			item = PHDMain.data.getProfile(position);
		}
		PHDTaskDlg.profile.reset();
		boolean isdef = PHDMain.data.isDef(position);
		// Bar views are cleared here and re-added by redrawProgressbar(true) further down.
		progressContainer.removeAllViews();
		profileName.setText(profilegroup[position]);
		listPopupWindow.dismiss();
		profileName.setSelection(profileName.getText().toString().length());
		if (PHDMain.data.isDef(position)) {
			profileName.setEnabled(false);
			profileName.setTextColor(Color.parseColor("#bbbbbb"));
			findViewById(R.id.addpause).setBackgroundResource(R.drawable.settingbuttonstyledisable);
			findViewById(R.id.add).setBackgroundResource(R.drawable.settingbuttonstyledisable);
			((Button) findViewById(R.id.add)).setTextColor(Color.parseColor("#ff858585"));
			((Button) findViewById(R.id.addpause)).setTextColor(Color.parseColor("#ff858585"));

		} else {
			profileName.setEnabled(true);
			profileName.setTextColor(Color.parseColor("#ffffff"));
			findViewById(R.id.addpause).setBackgroundResource(R.drawable.settingbuttonstyle);
			findViewById(R.id.add).setBackgroundResource(R.drawable.settingbuttonstyle);
			((Button) findViewById(R.id.add)).setTextColor(Color.parseColor("#ff00a100"));
			((Button) findViewById(R.id.addpause)).setTextColor(Color.parseColor("#ff00a100"));
		}
		if (item != null) {
			selectProgram = item;
			profileItem pi;
			try {
				JSONArray cycles = (JSONArray) item.get("cycles");
				for (index = 0; index < cycles.length(); index++) {
					JSONObject cycle = (JSONObject) cycles.get(index);
					int type = cycle.getInt("type");
					View v = null;
					if (type == 3) {
						if (firstCycle == null)
							firstCycle = cycle;
						v = getLayoutInflater().inflate(R.layout.phdprogresscycle, progressContainer, false);
						pi = new profileItem(type, self, uiHander, v);
						if (cycle.has("name"))
							pi.setTask(PHDMain.data.cycleToIndex(cycle.getString("name")), cycle.getInt("us"),
									cycle.getInt("psi"), cycle.getInt("temp"), (float) cycle.getDouble("duration"));
						else
							pi.setTask(cycle.getInt("cycle"), cycle.getInt("us"), cycle.getInt("psi"),
									cycle.getInt("temp"), (float) cycle.getDouble("duration"));
						v.setOnClickListener(onProgressClickListener);
						pi.setDefault(isdef);
					} else {
						v = getLayoutInflater().inflate(R.layout.phdprogresspause, progressContainer, false);
						pi = new profileItem(type, self, uiHander, v);
						v.setOnClickListener(onProgressClickListener);
					}
					// With only the three starting items present, the first insert lands at index
					// 1, between the first item and the two trailing ones.
					profile.insert(pi, profile.getCount() - 2);
				}
				profile.setShare(item.getBoolean("share"));
				profile.notifyDataSetChanged();
				profile.setDefautlShareStatus(selectProgram.getBoolean("share"));
				// Forced redraw inflates a new bar view for each item that has one and appends it
				// to the emptied container.
				redrawProgressbar(true);
				if (firstCycle != null)
					LoadPic(firstCycle.has("name") ? PHDMain.data.cycleToIndex(firstCycle.getString("name"))
							: firstCycle.getInt("cycle"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			selectProgram = null;
			PHDTaskDlg.profile.reset();
			PHDTaskDlg.profile.notifyDataSetChanged();
			redrawProgressbar(true);
			// No program loaded: no image is wanted, and message 11 refreshes the list.
			requestImage = -1;
			uiHander.sendEmptyMessage(11);
		}
	}

	/**
	 * Bitmaps are cached per cycle in PHDMain.data.bitmaps. On a miss, a background thread
	 * downloads rootpic plus the cycle's image path, with %version% replaced by the device model.
	 * It posts 9 on success and 11 on any exception. On a hit, 9 is posted at once. requestImage
	 * is set first so the handler checks the latest request.
	 */
	public void LoadPic(final int cycle) {
		requestImage = cycle;
		if (PHDMain.data.bitmaps[cycle] == null) {
			new Thread() {
				@Override
				public void run() {
					try {
						String pic = PHDMain.data.rootpic
								+ PHDMain.data.cycle_groupimgs[cycle].replace("%version%",
										Integer.toString(PHDMain.device.getModel()));
						InputStream content = new URL(pic).openStream();
						PHDMain.data.bitmaps[cycle] = BitmapFactory.decodeStream(content);
						// decodeStream may yield null; handler case 9 refreshes only when the
						// bitmap for requestImage is present.
						uiHander.sendEmptyMessage(9);
						content.close();
					} catch (Exception e) {
						e.printStackTrace();
						uiHander.sendEmptyMessage(11);
					}
				}
			}.start();
		} else
			uiHander.sendEmptyMessage(9);
	}

	private void scaleView() {
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// Scales controls against a 500dp-wide layout. For example, 400dp gives a ratio of 0.8, so
		// the dropdown is 32dp tall and the name text is 16.8sp.
		ratio = (float) (getResources().getConfiguration().screenWidthDp) / 500;
		profileName.setTextSize(25);
		ViewGroup.LayoutParams par = findViewById(R.id.programDropdown).getLayoutParams();
		par.height = (int) (PHDMain.dip2px(40) * ratio);
		findViewById(R.id.programDropdown).setLayoutParams(par);
		// down list button
		par = findViewById(R.id.dropdown).getLayoutParams();
		par.width = (int) (PHDMain.dip2px(40) * ratio);
		findViewById(R.id.dropdown).setLayoutParams(par);

		((TextView) findViewById(R.id.spinner)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 21 * ratio);
	}

	/**
	 * Returns a new array holding first's elements followed by second's; used to put "Add New"
	 * ahead of the profile titles.
	 */
	public String[] concat(String[] first, String[] second) {
		int firstLen = first.length, secondLen = second.length;
		String[] result = new String[firstLen + secondLen];
		System.arraycopy(first, 0, result, 0, firstLen);
		System.arraycopy(second, 0, result, firstLen, secondLen);
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The statics are filled before super.onCreate; self and imm must be set before any
		// handler or listener code runs.
		maxPsi = (int) PHDMain.maxPressure;
		maxTemp = (int) PHDMain.maxTemp;
		maxDuration = (int) PHDMain.maxDuration;
		self = this;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		super.onCreate(savedInstanceState);
		{
			setContentView(R.layout.activity_tasksetting);
			profilegroup = this.concat(new String[] { "Add New" }, PHDMain.data.getProfileList());
			// getExtras() is dereferenced directly, so the starting intent must carry
			// "selectedIndex".
			selectedPosition = getIntent().getExtras().getInt("selectedIndex");
			dropBut = (Button) findViewById(R.id.dropdown);
			profileName = (EditText) findViewById(R.id.spinner);
			progressContainer = (LinearLayout) findViewById(R.id.progressContainer);
			scaleView();

			listPopupWindow = new ListPopupWindow(this);
			ArrayAdapter<String> tAdaper = new ArrayAdapter<String>(this, R.layout.spinnerdefault, profilegroup);
			listPopupWindow.setAdapter(tAdaper);
			listPopupWindow.setAnchorView(dropBut);
			listPopupWindow.setWidth(screenWidth);
			listPopupWindow.setModal(true);

			listPopupWindow.setOnItemClickListener(new CustomOnItemClickListener());
			dropBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listPopupWindow.show();

				}
			});
			// The handler and adapter are built only on the first creation. Later creations take
			// the else branch: they re-add bar views for the existing items into the new container
			// and clear item status.
			if (uiHander == null) {
				uiHander = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						String label = "";
						switch (msg.what) {
						// Case 2 empties the bar and falls through into case 1, which redraws
						// widths without inflating new views.
						case 2:
							PHDTaskDlg.this.progressContainer.removeAllViews();
						case 1:
							profileItem temp = null;
							int count = 0;
							for (int i = 0; i < profile.getCount(); i++) {
								if (profile.getItem(i).itemType == 3 && temp == null && count == 0) {
									temp = profile.getItem(i);
									label += PHDMain.data.cycle_group[temp.cycle];
									label += ", " + us_group[temp.us] + " ULTRASOUND";
									count++;
								} else if (profile.getItem(i).itemType == 3 && temp != null) {
									count++;
									temp = null;
								}
							}
							redrawProgressbar(false);
							break;
						// Case 9 refreshes only when the image for the current request has
						// arrived, so a finished download for some other cycle changes nothing.
						case 9:
							if (PHDMain.data.bitmaps[PHDTaskDlg.this.requestImage] != null)
								profile.notifyDataSetChanged();
							break;
						case 11:
							profile.notifyDataSetChanged();
							break;
						// Case 12 hands the cached bitmap to PhotoViewer through its static field
						// and starts it only when the bitmap exists.
						case 12:
							if (PHDTaskDlg.this.requestImage >= 0) {
								Intent resultIntent = new Intent(PHDTaskDlg.this, PhotoViewer.class);
								PhotoViewer.bitmap = PHDMain.data.bitmaps[self.requestImage];
								if (PhotoViewer.bitmap != null)
									PHDTaskDlg.this.startActivity(resultIntent);
							}
							break;
						// Case 14 reloads the profile titles into a new adapter and re-shows the
						// current position.
						case 14:
							// rebuild drop down list
							String[] group = { "Add New" };
							PHDTaskDlg.this.profilegroup = PHDTaskDlg.this.concat(group, PHDMain.data.getProfileList());
							PHDTaskDlg.this.listPopupWindow.setAdapter(new ArrayAdapter<String>(self,
									R.layout.spinnerdefault, PHDTaskDlg.this.profilegroup));
							PHDTaskDlg.this.selectedProgress(PHDTaskDlg.this.selectedPosition, false);
							break;
						}
					}
				};
				// The three starting items have no bar view, so redrawProgressbar skips them.
				profile = new profileItems(this);
				profile.insert(new profileItem(1, this, uiHander, null), 0);
				profile.insert(new profileItem(2, this, uiHander, null), 1);
				profile.insert(new profileItem(4, this, uiHander, null), 2);

				// Position 0 leaves the editor empty, with selectProgram null.
				if (selectedPosition != 0) {
					selectedProgress(selectedPosition, true);
				}
			} else {
				redrawProgressbar(true);
				profile.clearItemStatus();
			}
			lv = (ListView) findViewById(R.id.tasks);
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setAdapter(profile);
			lv.setDivider(null);
			lv.setDividerHeight(0);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Every row except the last selects a cycle; the last row moves focus to its
					// desc field.
					if (position != profile.getCount() - 1) {
						selectCycle(position);
					} else if (position == profile.getCount() - 1) {
						parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
						v.findViewById(R.id.desc).requestFocus();
					}
				}
			});
			// Descendant focus is allowed only while the last row is selected, so its desc field
			// can take focus. Other rows keep focus on the list itself.
			lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (position == profile.getCount() - 1) {
						parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
						view.findViewById(R.id.desc).requestFocus();
					} else {
						if (!parent.isFocused()) {
							parent.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
							parent.requestFocus();
						}
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					parent.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
				}
			});

		}
	}

	/**
	 * A program switch goes ahead only when checkChanges returns true, which is false while a save
	 * prompt or name error is showing.
	 */
	public class CustomOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			if (PHDTaskDlg.this.checkChanges(false, false)) {
				PHDTaskDlg.this.selectedPosition = pos;
				imm.hideSoftInputFromWindow(PHDTaskDlg.this.profileName.getWindowToken(), 0);
				PHDTaskDlg.this.selectedProgress(pos, false);
			}
		}
	}

	/**
	 * Hides the keyboard, clears every item's status and activates the chosen one. It then redraws
	 * widths and backgrounds, scrolls only when the row is off-screen, and requests that item's
	 * image.
	 */
	private void selectCycle(int position) {
		imm.hideSoftInputFromWindow(profileName.getWindowToken(), 0);

		profile.clearItemStatus();

		profileItem p = profile.getItem(position);
		p.onClick();

		redrawProgressbar(false);
		profile.notifyDataSetChanged();
		if (position > lv.getLastVisiblePosition() || position < lv.getFirstVisiblePosition())
			lv.setSelection(position);
		LoadPic(p.cycle);
	}

	private View.OnClickListener onProgressClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each bar view carries its item id as text in a viewid child; getListIndex maps that
			// id back to a list position.
			long viewid = Long.parseLong(((TextView) v.findViewById(R.id.viewid)).getText().toString());
			int position = profile.getListIndex(viewid);

			selectCycle(position);
		}
	};

	/**
	 * For example, with density 2.0, 30dp gives 60.5, which truncates to 60.
	 */
	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Pauses get a fixed width of dip2px(30). Cycles share what remains: screenWidth minus one
	 * pause width per pause minus dip2px(19). Example: 1080px wide, density 2, one pause:
	 * 1080-60-38 = 982, and a cycle holding 10 of 20 total units gets 491px. Items without a bar
	 * view are skipped, even when forced.
	 */
	private void redrawProgressbar(boolean force) {
		float len = 1;
		int width;
		int count = profile.getPauseCount();
		int minwidth = dip2px(30);
		float temp = profile.getTotleTimeinMins();

		for (int i = 0; i < profile.getCount(); i++) {
			profileItem p = profile.getItem(i);

			if (p.view3 == null)
				continue;
			if (force) {
				// When forced, a fresh view is inflated for the item's type and appended, so the
				// container must be emptied beforehand.
				if (p.itemType == 0) {
					p.setNewView(getLayoutInflater().inflate(R.layout.phdprogresspause, progressContainer, false));
				} else
					p.setNewView(getLayoutInflater().inflate(R.layout.phdprogresscycle, progressContainer, false));
				p.view3.setOnClickListener(onProgressClickListener);
				progressContainer.addView(p.view3);
			}
			if (p.itemType == 0) {
				width = minwidth;
			} else {
				// cycle width is proportional to its share of the total time
				String name = PHDMain.data.cycle_group[p.cycle];
				if (!name.equalsIgnoreCase("a")) {
					name += PHDMain.data.us_group[p.us];
					len = p.duration / temp * (screenWidth - count * minwidth - dip2px(19));
				} else {
					// For a cycle named "a", duration is divided by 60 before taking its share of
					// the total minutes.
					len = p.duration / 60 / temp
							* (screenWidth - count * minwidth - dip2px(19));
				}
				// The edited item gets the selected background; the label joins the cycle name
				// with PHDMain.data's ultrasound label.
				if (p.isedit()) {
					p.view3.setBackgroundResource(R.drawable.progresscycleselected);
				} else
					p.view3.setBackgroundResource(R.drawable.progresscycle);
				((TextView) p.view3.findViewById(R.id.cycle)).setText(PHDMain.data.getCycleName(name));
				width = (int) len;
			}
			ViewGroup.LayoutParams pa = p.view3.getLayoutParams();
			pa.width = width;
			p.view3.setLayoutParams(pa);
		}
	}

	/**
	 * Returns true when the caller may go on, and false when a dialog now decides. If a position
	 * is chosen but nothing was loaded, it returns at once. A new program, or an edited default
	 * program when silentMode is false, is saved as a new copy. A new program is saved only when
	 * callFinish is true. Other edits raise a Yes/No prompt, even when silentMode is true.
	 */
	public boolean checkChanges(final boolean callFinish, boolean silentMode) {
		if (selectProgram == null && selectedPosition != 0)
			return true;
		quitMode = callFinish;
		imm.hideSoftInputFromWindow(profileName.getWindowToken(), 0);
		JSONArray profileJSONArrary = profile.getJSONArrary();
		JSONObject editedItem = new JSONObject();
		descStr = profile.getDesc();
		shareStatus = profile.getShare();
		try {
			// "title" is overwritten with the final name when the copy is saved.
			editedItem.put("title", profileName.getText());
			editedItem.put("cycles", profileJSONArrary);
			if (selectedPosition != 0
					&& (selectProgram.getString("title").compareTo(profileName.getText().toString()) != 0 || shareStatus != selectProgram
							.getBoolean("share")))
				isChanged = true;
			if (selectedPosition == 0 || isChanged) {
				if (isChanged && !silentMode
						&& ((callFinish && selectedPosition == 0) || PHDMain.data.isDef(selectedPosition))) {
					// "Add New" is the label of dropdown position 0, so it is refused as a program
					// name.
					if (profileName.getText().toString().compareTo("Add New") == 0) {
						AlertDialog.Builder builer = new AlertDialog.Builder(this).setTitle("Error").setMessage(
								"Please input a valid name for this program").setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						builer.show();
						return false;
					}
					String newName = profileName.getText().toString();
					// append a numeric suffix until the name is unique
					if (PHDMain.data.isExisted(profileName.getText().toString(), -1)) {
						// Pass 0 tests the typed name again; later passes try name-1, name-2 and
						// so on, up to name-999. For example, if "Soak" and "Soak-1" both exist,
						// the result is "Soak-2".
						for (int i = 0; i < 1000; i++) {
							if (i > 0) {
								newName = profileName.getText().toString() + "-";
								newName += Integer.toString(i);
							}
							if (!PHDMain.data.isExisted(newName, -1))
								break;
						}
					}
					profileName.setText(newName);
					editedItem.put("type", 1);
					editedItem.put("title", newName);
					editedItem.put("isdel", 0);
					editedItem.put("udate", System.currentTimeMillis() / 1000);
					editedItem.put("desc", descStr);
					editedItem.put("sync", 0);
					// pid -1 marks the record as new for editProfile.
					editedItem.put("pid", -1);
					editedItem.put("share", shareStatus);
					PHDMain.data.editProfile(editedItem, this, new synccallback() {
						@Override
						public void done() {
							PHDTaskDlg.this.isChanged = false;
							if (callFinish) {
								// The new record is taken to be the last, so its position equals
								// PHDMain.data.length(). Message 6 carries the position as text
								// bytes, with its length in arg1.
								PHDTaskDlg.this.selectedPosition = PHDMain.data.length();
								String msg = String.valueOf(PHDTaskDlg.this.selectedPosition);
								PHDMain.uiHander.obtainMessage(6, msg.length(), -1, msg.getBytes())
										.sendToTarget();
								PHDTaskDlg.this.finish();
							}
						}
					});
					return true;
				} else if (isChanged) {
					new AlertDialog.Builder(this).setMessage("Do you want to save changes?").setPositiveButton(
							"Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
					return false;
				} else if (callFinish) {
					this.finish();
				}
			} else if (callFinish) {
				// Unchanged existing program: the current position is reported and the activity
				// closes.
				String msg = String.valueOf(selectedPosition);
				PHDMain.uiHander.obtainMessage(6, msg.length(), -1, msg.getBytes()).sendToTarget();
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Yes validates the name, then moves it to the first free name-N using the loaded pid, or -1,
	 * in isExisted. It then saves with the same pid and closes on completion when quitMode is set.
	 * No refocuses the name and closes when quitMode is set. Unless quitting, either choice clears
	 * isChanged and reloads the stored program, which drops unsaved edits after No.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				String newProgramName = profileName.getText().toString();
				if (newProgramName.compareTo("Add New") == 0) {
					AlertDialog.Builder builer = new AlertDialog.Builder(PHDTaskDlg.this).setTitle("Error").setMessage(
							"Please input a valid name for this program").setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					builer.show();
					// Returning here skips the reload below, so the edits stay on screen for
					// renaming.
					return;
				}
				JSONArray profileJSONArrary;
				try {
					if (PHDMain.data.isExisted(newProgramName, (selectProgram != null ? selectProgram.getInt("pid")
							: -1))) {
						String newName = newProgramName;
						// append a numeric suffix until the name is unique
						for (int i = 0; i < 1000; i++) {
							if (i > 0) {
								newName = newProgramName + "-";
								newName += Integer.toString(i);
							}
							if (!PHDMain.data.isExisted(newName,
									(selectProgram != null ? selectProgram.getInt("pid") : -1))) {
								newProgramName = newName;
								break;
							}
						}
						profileName.setText(newProgramName);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				profileJSONArrary = profile.getJSONArrary();
				JSONObject editedItem = new JSONObject();
				try {
					editedItem.put("title", newProgramName);
					editedItem.put("udate", System.currentTimeMillis() / 1000);
					editedItem.put("cycles", profileJSONArrary);
					editedItem.put("desc", descStr);
					if (selectProgram != null)
						editedItem.put("pid", selectProgram.getInt("pid"));
					else
						editedItem.put("pid", -1);
					editedItem.put("type", 1);
					editedItem.put("isdel", 0);
					editedItem.put("sync", 0);

					editedItem.put("share", shareStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PHDMain.data.editProfile(editedItem, PHDTaskDlg.this, new synccallback() {
					@Override
					public void done() {
						if (quitMode) {
							PHDTaskDlg.this.finish();
							String msg = String.valueOf(PHDTaskDlg.this.selectedPosition);
							PHDMain.uiHander.obtainMessage(6, msg.length(), -1, msg.getBytes())
									.sendToTarget();
						}
					}
				});
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				profileName.setFocusable(true);
				profileName.requestFocus();
				profileName.selectAll();
				if (quitMode) {
					finish();
				}
				break;
			}
			if (!quitMode) {
				isChanged = false;
				imm.hideSoftInputFromWindow(profileName.getWindowToken(), 0);
				selectedProgress(selectedPosition, false);
			}
		}
	};

	@Override
	public void onBackPressed() {
		// silentMode only skips the save-as-copy path; a changed program still shows the save
		// prompt.
		checkChanges(true, true);
	}

	/**
	 * A null view means an internal request for a pause; named buttons add a cycle, add a pause,
	 * save or exit. Views added here are appended to the bar directly, and the shared tail only
	 * refreshes the list, scrolls to the last row and resizes the bar.
	 */
	public void onButtons(View v) {
		if (v == null) {
			// A pause is not added when the item at getCount()-2 is already a pause.
			if (profile.getCount() > 2 && profile.getItem(profile.getCount() - 2).itemType == 0)
				return;
			isChanged = true;
			v = getLayoutInflater().inflate(R.layout.phdprogresspause, progressContainer, false);
			progressContainer.addView(v);
			profileItem item = new profileItem(0, this, uiHander, v);
			profile.insert(item, profile.getCount() - 2);
			v.setOnClickListener(onProgressClickListener);
		} else if (v.getId() == R.id.add) {
			if (PHDMain.data.isDef(selectedPosition)) {
				Toast.makeText(PHDMain.mainView.getApplicationContext(),
						"You are`t allowed to change a default config", Toast.LENGTH_SHORT).show();
				return;
			}
			isChanged = true;
			// newer models need a pause between two cycles
			if (PHDMain.device.getModel() >= 11 && profile.getItem(profile.getCount() - 3).itemType == 3)
				onButtons(null);
			v = getLayoutInflater().inflate(R.layout.phdprogresscycle, progressContainer, false);
			progressContainer.addView(v);
			profile.clearItemStatus();
			profileItem p = new profileItem(3, this, uiHander, v);
			profile.insert(p, profile.getCount() - 2);
			v.setOnClickListener(onProgressClickListener);
			// The new cycle becomes the active item right after every other item's status is
			// cleared.
			p.onClick();
		} else if (v.getId() == R.id.addpause) {
			if (PHDMain.data.isDef(selectedPosition)) {
				Toast.makeText(PHDMain.mainView.getApplicationContext(),
						"You are`t allowed to change a default config", Toast.LENGTH_SHORT).show();
				return;
			}
			// A pause never follows another pause, and with only the three fixed items present,
			// none is added while there are no cycles.
			if (profile.getCount() > 3) {
				if (profile.getItem(profile.getCount() - 3).itemType == 0)
					return;
			} else if (profile.getCycleCount() == 0)
				return;
			isChanged = true;
			v = getLayoutInflater().inflate(R.layout.phdprogresspause, progressContainer, false);
			progressContainer.addView(v);
			profileItem item = new profileItem(0, this, uiHander, v);
			profile.insert(item, profile.getCount() - 2);
			v.setOnClickListener(onProgressClickListener);
		} else if (v.getId() == R.id.save) {
			if (profile.getCycleCount() == 0) {
				Toast.makeText(PHDMain.mainView.getApplicationContext(), "You are`t allowed to select a blank program",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// A program with no cycles is refused before any save is attempted.
			checkChanges(true, false);
		} else if (v.getId() == R.id.exit) {
			// Exit closes only when checkChanges does not hand off to a dialog; checkChanges may
			// already have finished the activity itself.
			if (checkChanges(true, true))
				finish();

		}
		profile.notifyDataSetChanged();
		lv.setSelection(profile.getCount() - 1);
		redrawProgressbar(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// action_settings is consumed with no further action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
