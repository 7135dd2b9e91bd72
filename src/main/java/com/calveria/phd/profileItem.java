/*
 * Represents one step of a program list edited in PHDTaskDlg: its kind (itemType 0 pause, 1 start,
 * 2 end, 3 normal, 4 picture) and, for normal steps, a cycle index, ultrasound level index,
 * pressure, temperature and duration. getViewType inflates and caches a display view (view1) or,
 * once the step is clicked, an edit view (view2); initUI wires listeners once per inflation, and
 * each call refreshes through updateUI, which ends in scaleView. Selector dialogs, the up/down
 * number picker and its TextWatcher write into the fields, mirror the value into view2, set
 * parentActivity.isChanged and post message 1 to the shared Handler. Picture steps carry a
 * description and a share flag instead.
 */
package com.calveria.phd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One instance backs one row; onItemSelected handles selections from adapter views whose ids are
 * cyclesel or ussel.
 */
class profileItem implements AdapterView.OnItemSelectedListener {
	/**
	 * OK-button handler for the description dialog, attached after the dialog is shown so that the
	 * dialog only closes when this handler dismisses it.
	 */
	class CustomListener implements View.OnClickListener {
		private final Dialog dialog;

		public CustomListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// only a non-empty description is accepted

			EditText edit = (EditText) (((AlertDialog) dialog)
					.findViewById(R.id.desc));
			// editedDesc is assigned before the length check, so it also keeps rejected empty
			// text.
			editedDesc = edit.getText().toString();

			if (editedDesc.length() > 0) {
				((EditText) view1.findViewById(R.id.desc)).setText(editedDesc);
				// Hides the soft keyboard for the dialog's field before dismissing.
				InputMethodManager imm = (InputMethodManager) parentActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						((AlertDialog) dialog).findViewById(R.id.desc)
								.getWindowToken(), 0);
				dialog.dismiss();
			} else {
				Toast.makeText(PHDMain.mainView,"Please input a valid description",Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 0-pause 1-start 2-end 3-normal 4-pic
	public int itemType;
	/**
	 * Index into PHDMain.data.cycle_group; also passed to getFixedCycleIndex to look up which
	 * settings the cycle allows.
	 */
	public int cycle;
	/**
	 * Index into PHDMain.data.us_group, the ultrasound labels.
	 */
	public int us;
	public int temp;
	public float pressure;
	public float duration;
	/**
	 * Only meaningful for picture steps (itemType 4); setShare and getShare ignore it otherwise.
	 */
	boolean isShare = false;
	private LayoutInflater inflater;
	private PHDTaskDlg parentActivity;
	/**
	 * Millisecond timestamp taken at construction; written into the viewid label and passed to
	 * profile.del when the row is deleted.
	 */
	public long id;
	private boolean ishold;
	/**
	 * Set by onClick and cleared by reset; for pause and normal steps it makes getViewType return
	 * the edit view instead of the display view.
	 */
	private boolean isclick;
	public String editedDesc = "";
	private Handler mHandler;
	/**
	 * For default steps the delete control is hidden in the display row and the cycle selector
	 * keeps its disabled background in the edit row.
	 */
	private boolean isDef = false;

	public void setDefault(boolean isdef) {
		this.isDef = isdef;
	}

	/**
	 * Durations below 1 carry seconds in their two decimals and are shown as "m:ss" style, while
	 * 0.60 (a full minute) becomes "1": 0.45 gives "0:45", 0.6 gives "1". Values of 1 and up are
	 * truncated to whole units: 12.7 gives "12".
	 */
	private String formatSec(float s) {
		if (s < 1.00) {
			String text = String.format("%.2f", s);
			if (text.compareTo("0.60") == 0) {
				return Integer.valueOf(1).toString();
			} else {
				return text.replace(".", ":");
			}
		} else {
			return Integer.valueOf((int) s).toString();
		}
	}

	/**
	 * Cycle name shown in the display row; only updateUI(4) assigns it, and the duration cap
	 * checks compare against it.
	 */
	private String cyclename;
	/**
	 * view1 is the display view (or the only view for start, end and picture steps), view2 the
	 * edit view of pause and normal steps, view3 an external view tagged with this step's id.
	 */
	public View view1 = null;
	public View view2 = null;
	public View view3 = null;
	/**
	 * Value field of the number-picker dialog most recently opened by onCreateDialog; the watcher
	 * and up/down handlers write to it.
	 */
	private EditText valueField;
	/**
	 * Which value the picker edits: 0 duration, 1 pressure, 2 temperature.
	 */
	private int numberPickerType;
	private int isSelfChanging = 0;

	/**
	 * Validates typed picker input: parses it, clamps it to the PHDTaskDlg maximum, stores it in
	 * the matching field and mirrors it into view2.
	 */
	TextWatcher fieldValidatorTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable editable) {
			String s = valueField.getText().toString();

			// Turns the displayed "0:45" back into "0.45" so it parses as the stored duration
			// 0.45.
			s = s.replace(":", ".");

			float val;

			if (s.length() == 0) {
				return;
			}

			// a field left with only the separator holds no value yet
			try {
				// Temperature is parsed as an int, so text such as "40.5" throws and the edit is
				// ignored.
				if (numberPickerType != 2) {
					val = Float.parseFloat(s);
				} else {
					val = Integer.parseInt(s);
				}
			} catch (NumberFormatException e) {
				return;
			}
			// Puts the cursor after the first digit, or after the second for values of 10 and up;
			// "25" places it at index 2.
			if (val >= 10) {
				valueField.setSelection(2);
			} else if (s.length() > 0) {
				valueField.setSelection(1);
			}

			// Calling valueField.setText inside this watcher fires the watcher again. The flag is set
			// just before each such setText, so the nested call only resets it and returns,
			// without looping and without setting isChanged a second time.
			if (isSelfChanging == 1) {
				isSelfChanging = 0;
				return;
			} else {
				parentActivity.isChanged = true;
			}

			switch (numberPickerType) {
			case 0:
				if (val > PHDTaskDlg.maxDuration && cyclename != "K") {
					val = PHDTaskDlg.maxDuration;
				}
				duration = val;

				// A typed 1 is stored as 0.6, the value formatSec shows as "1", so one minute has
				// a single stored form.
				if (duration == 1) {
					duration = 0.6f;
				}
				if (duration < 1) {
					s = formatSec(duration);
				}
				if (duration > 1) {
					s = formatSec(duration);
				}

				isSelfChanging = 1;
				valueField.setText(s);
				((TextView) view2.findViewById(R.id.duration)).setText(s);
				// Posts message 1 to the caller's handler after every duration change.
				mHandler.obtainMessage(1, 0, -1, null).sendToTarget();
				break;
			case 1:
				if (val > PHDTaskDlg.maxPsi) {
					val = PHDTaskDlg.maxPsi;
				}
				isSelfChanging = 1;
				pressure = val;
				// Pressure is shown with its decimal, so 7.5 stays "7.5".
				valueField.setText(Float.toString(val));
				((TextView) view2.findViewById(R.id.perssure)).setText(Float
						.toString(pressure));
				break;
			case 2:
				if (val > PHDTaskDlg.maxTemp) {
					val = PHDTaskDlg.maxTemp;
				}
				// Temperature is truncated to an int before display.
				temp = (int) val;
				isSelfChanging = 1;
				valueField.setText(Integer.toString(temp));
				((TextView) view2.findViewById(R.id.temperature)).setText(Integer
						.toString(temp));
				break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start,
				int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * entry for define a task
	 */
	profileItem(int type, PHDTaskDlg parentCaller, Handler mHandler,
			View previousView) {
		// This runs before initUI(5), so cycleAdapter is still null here and only the hold and click
		// flags are cleared.
		reset();

		// Normal steps start with cycle 1, ultrasound 0, duration 30, pressure 10 and temperature
		// 40; other kinds keep the int defaults of 0.
		itemType = type;
		parentActivity = parentCaller;
		inflater = LayoutInflater.from(parentActivity);
		if (itemType == 3) {
			cycle = 1;
			us = 0;
			duration = 30;
			pressure = 10;
			temp = 40;

		}
		// Two items created within the same millisecond get the same id.
		id = System.currentTimeMillis();
		this.mHandler = mHandler;

		// An existing view handed in is tagged with this item's id in its viewid label, as
		// setNewView also does.
		if (previousView != null) {
			view3 = previousView;
			((TextView) view3.findViewById(R.id.viewid)).setText(Long
					.valueOf(id).toString());
		}
	}

	/**
	 * Callers set numberPickerType before calling, since both the formatting below and the watcher
	 * read it.
	 */
	public void onCreateDialog(float value) {
		LayoutInflater factory = LayoutInflater.from(parentActivity);
		final View setView = factory.inflate(R.layout.dialog_signin, null);
		Rect bounds = new Rect();

		valueField = (EditText) setView.findViewById(R.id.value);
		TextPaint tp = valueField.getPaint();
		Button up = (Button) setView.findViewById(R.id.up);
		Button down = (Button) setView.findViewById(R.id.down);
		up.setOnClickListener(onClickListener);
		down.setOnClickListener(onClickListener);
		// Every setText on valueField below goes through the watcher, which writes the parsed
		// value back into the field being edited and sets parentActivity.isChanged, so the last
		// setText, with the current value, leaves that field as it was.
		valueField.addTextChangedListener(fieldValidatorTextWatcher);

		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setView(setView);
		Dialog adialog = builder.create();
		adialog.setCanceledOnTouchOutside(true);

		valueField.setTextSize(TypedValue.COMPLEX_UNIT_PX, PHDMain.dip2px(60));
		valueField.setText("00");

		// Values up to 1 use formatSec, so a duration of 0.3 opens as "0:30".
		if (value <= 1) {
			tp.getTextBounds(Float.valueOf(value).toString(), 0, Float
					.valueOf(value).toString().length(), bounds);
			valueField.setText(formatSec(value));
		} else {
			int newVal = (int) value;
			tp.getTextBounds(Integer.valueOf(newVal).toString(), 0, Integer
					.valueOf(newVal).toString().length(), bounds);
			// pressure keeps its half steps, which formatSec would cut off
			valueField.setText(numberPickerType == 1 ? Float.toString(value) : formatSec(value));
		}
		// Window attributes are set after show(), giving a centred 260 by 170 dp dialog.
		adialog.show();
		android.view.WindowManager.LayoutParams params = adialog.getWindow()
				.getAttributes();
		params.width = PHDMain.dip2px(260);
		params.height = PHDMain.dip2px(170);
		params.gravity = Gravity.CENTER;
		adialog.getWindow().setAttributes(params);
	}

	private TextView cycleSelector;
	private TextView usSelector;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		parentActivity.isChanged = true;
		switch (parent.getId()) {

		case R.id.cyclesel:
			// The spinner position is used directly as the cycle index.
			cycle = position;
			if (view1 != null) {
				updateUI(5);
			}
			// Reloads the picture for the newly selected cycle.
			PHDTaskDlg.self.LoadPic(cycle);
			break;
		case R.id.ussel:
			us = position;
			break;
		}
		mHandler.obtainMessage(1, 0, -1, null).sendToTarget();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Overwrites all step settings at once; pressure arrives as an int and is widened to float.
	 */
	public void setTask(int cs, int u, int ps, int tp, float dur) {
		cycle = cs;
		us = u;
		pressure = ps;
		temp = tp;
		duration = dur;
	}

	public void setNewView(View v) {
		view3 = v;
		((TextView) view3.findViewById(R.id.viewid)).setText(Long.valueOf(id)
				.toString());
	}

	/**
	 * True only for a normal step that has been clicked into edit mode.
	 */
	public boolean isedit() {
		return itemType == 3 && isclick;
	}

	public void reset() {
		ishold = false;
		isclick = false;
		// cycleAdapter and usAdapter are created together in initUI(5), so checking one is enough.
		if (cycleAdapter != null) {
			cycleAdapter.notifyDataSetChanged();
			usAdapter.notifyDataSetChanged();
		}
	}

	public void onClick() {
		isclick = true;
	}

	/**
	 * Returns the picture step's description from its display view, or an empty string for other
	 * kinds or before the view is inflated.
	 */
	public String getDesc() {
		if (itemType == 4 && view1 != null) {
			return ((TextView) view1.findViewById(R.id.desc)).getText()
					.toString();
		}
		return "";
	}

	public boolean isInit() {
		return view1 != null;
	}

	/**
	 * Returns false unless this is a picture step whose view has been inflated.
	 */
	public boolean getShare() {
		if (itemType == 4 && view1 != null) {
			return this.isShare;
		}
		return false;
	}

	public void setShare(boolean val) {
		if (itemType == 4) {
			this.isShare = val;
		}
	}

	public void onLongClick() {
		ishold = true;
	}

	private View.OnKeyListener onKey = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return false;
		}
	};

	private SpinnerAdapter cycleAdapter;
	private SpinnerAdapter usAdapter;
	/**
	 * Shared click handler for row controls and the picker's up/down buttons, dispatched by view
	 * id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.desc:
				Toast.makeText(PHDMain.mainView.getApplicationContext(), "Unknow Error - ",
						Toast.LENGTH_SHORT).show();
				break;
			case R.id.processImg:
				// The picture's click is passed on as message 12 to the handler.
				mHandler.sendEmptyMessage(12);
				break;
			case R.id.perssure:
				// The pressure picker only opens when the cycle's psiStatus entry allows pressure.
				if (PHDMain.data.psiStatus[PHDMain.data.getFixedCycleIndex(cycle)]) {
					numberPickerType = 1;
					onCreateDialog(pressure);
				}
				break;
			case R.id.duration:
				// The type is set even when the picker stays closed, so cycles 15 and 16 leave the
				// previous dialog's type changed to duration.
				numberPickerType = 0;
				if(cycle!=15&&cycle!=16){
					onCreateDialog(duration);
				} 
				break;
			case R.id.temperature:
				if (PHDMain.data.tempStatus[PHDMain.data.getFixedCycleIndex(cycle)]) {
					numberPickerType = 2;
					onCreateDialog(temp);
				}
				break;
			case R.id.up:
				parentActivity.isChanged = true;
				switch (numberPickerType) {
				case 0:
					// Up on duration steps 0.01 (one second) below or at 1 and whole units above;
					// passing 0.60 jumps to 2, e.g. 0.60 + 0.01 = 0.61 becomes 2.
					if (duration <= 1) {
						duration += 0.01;
					} else {
						duration += 1;
					}
					if (duration > 0.6 && duration < 1) {
						duration = 2;
					}
					// Past the maximum the duration wraps around to 0.01.
					if (duration > PHDTaskDlg.maxDuration && cyclename != "K") {
						duration = 0.01f;
					}
					String dura = formatSec(duration);
					valueField.setText(dura);
					((TextView) view2.findViewById(R.id.duration)).setText(dura);
					mHandler.obtainMessage(1, 0, -1, null).sendToTarget();
					break;
				case 1:
					// Pressure moves in half steps below 10 and whole steps from 10: 9.5 up gives
					// 10.0, shown as "10".
					float step = 1;
					if (pressure >= 10) {
						step = 1;
					} else {
						step = 0.5f;
					}

					pressure += step;

					// Past maxPsi the pressure wraps to 0.
					if (pressure > PHDTaskDlg.maxPsi) {
						pressure = 0;
					}

					String sd = Float.toString(pressure);
					// From 10 up the ".0" is dropped, so "12.0" shows as "12"; below 10 the half
					// step stays visible.
					if (pressure >= 10) {
						sd = sd.substring(0, sd.indexOf("."));
					}

					valueField.setText(sd);

					((TextView) view2.findViewById(R.id.perssure)).setText(sd);
					break;
				case 2:
					temp += 1;

					// Model 16 cycles temperature through 0 to 29; other models through 20 to
					// maxTemp - 5, wrapping at either end.
					if (PHDMain.device.getModel() == 16) {
						if (temp > 29) {
							temp = 0;
						}
					} else {

						if (temp > PHDTaskDlg.maxTemp - 5) {
							temp = 20;
						}
					}

					valueField.setText(Integer.toString(temp));

					((TextView) view2.findViewById(R.id.temperature))
							.setText(Integer.toString(temp));

					break;
				}

				break;
			case R.id.down:
				parentActivity.isChanged = true;
				switch (numberPickerType) {
				case 0:
					// Down mirrors up: 2 goes to 1, stored as 0.6 and shown "1"; 0.6 goes to 0.59,
					// shown "0:59".
					if (duration < 1) {
						duration -= 0.01;
					} else {
						duration -= 1;
					}
					if (duration == 1) {
						duration = 0.6f;
					} else {
						// Below zero the duration wraps to the maximum, or to 1 when the
						// cycle-name check fails.
						if (duration < 0 && cyclename != "K") {
							duration = PHDTaskDlg.maxDuration;
						} else if (duration < 0) {
							duration = 1;
						}
					}
					String dura = formatSec(duration);
					valueField.setText(dura);

					((TextView) view2.findViewById(R.id.duration)).setText(dura);
					mHandler.obtainMessage(1, 0, -1, null).sendToTarget();
					break;
				case 1:
					float step = 1;
					// Down from 10 uses step 1, giving 9.0 and "9.0"; below 10 the step is 0.5.
					if (pressure >= 10) {
						step = 1;
					} else {
						step = 0.5f;
					}

					pressure -= step;

					// Reaching 0 or below wraps to maxPsi.
					if (pressure <= 0) {
						pressure = PHDTaskDlg.maxPsi;
					}

					String sd = Float.toString(pressure);
					if (pressure >= 10) {
						sd = sd.substring(0, sd.indexOf("."));
					}
					valueField.setText(sd);

					((TextView) view2.findViewById(R.id.perssure)).setText(sd);
					break;
				case 2:
					temp -= 1;
					// Same ranges as the up button, wrapping in the other direction.
					if (PHDMain.device.getModel() == 16) {
						if (temp < 0) {
							temp = 29;
						}
					} else {
						if (temp < 20) {
							temp = PHDTaskDlg.maxTemp - 5;
						}
					}

					valueField.setText(Integer.toString(temp));

					((TextView) view2.findViewById(R.id.temperature))
							.setText(Integer.toString(temp));

					break;
				}
				break;
			case R.id.del:
				// Removes this step from the parent's profile by id, marks the program changed and
				// posts message 1.
				parentActivity.profile.del(id);
				parentActivity.isChanged = true;
				mHandler.obtainMessage(1, 0, -1, null).sendToTarget();
				break;
			}
		}
	};

	/**
	 * Fills the display row (4) or edit row (5) of a normal step from the fields; other type codes
	 * only rescale.
	 */
	private void updateUI(int type) {
		switch (type) {
		case 4:
			// Sets cyclename, which the duration caps in the picker compare against.
			cyclename = PHDMain.data.getCycleName(PHDMain.data.cycle_group[cycle]);
			((TextView) view1.findViewById(R.id.cycle))
					.setText(cyclename);
			((TextView) view1.findViewById(R.id.ultrasound))
					.setText("-");
			((TextView) view1.findViewById(R.id.perssure))
					.setText("-");
			((TextView) view1.findViewById(R.id.temperature))
					.setText("-");

			((TextView) view1.findViewById(R.id.duration))
					.setText(formatSec(duration));

			((TextView) view1.findViewById(R.id.ultrasound))
					.setTextColor(Color.rgb(200, 200, 200));
			((TextView) view1.findViewById(R.id.perssure))
					.setTextColor(Color.rgb(200, 200, 200));
			((TextView) view1.findViewById(R.id.temperature))
					.setTextColor(Color.rgb(200, 200, 200));
			if (isDef) {
				view1.findViewById(R.id.delcontainer).setVisibility(
						View.INVISIBLE);
			}
			if (PHDMain.data.usStatus[PHDMain.data.getFixedCycleIndex(cycle)]) {
				((TextView) view1.findViewById(R.id.ultrasound))
						.setTextColor(Color.rgb(0, 0, 0));
				((TextView) view1.findViewById(R.id.ultrasound))
						.setText(PHDMain.data.us_group[us]);
			}
			if (PHDMain.data.psiStatus[PHDMain.data.getFixedCycleIndex(cycle)]) {
				String sval = Float.toString(pressure);
				// Same trimming as in the picker: whole values from 10 up lose their ".0".
				if (pressure >= 10) {
					sval = sval.substring(0, sval.indexOf("."));
				}
				((TextView) view1.findViewById(R.id.perssure))
						.setTextColor(Color.rgb(0, 0, 0));
				((TextView) view1.findViewById(R.id.perssure)).setText(sval);
			}

			if (PHDMain.data.tempStatus[PHDMain.data.getFixedCycleIndex(cycle)]) {
				((TextView) view1.findViewById(R.id.temperature))
						.setTextColor(Color.rgb(0, 0, 0));
				((TextView) view1.findViewById(R.id.temperature))
						.setText(Integer.toString(temp));
			}

			// Groups a, y and z show their duration in seconds; all others in minutes.
			if (PHDMain.data.cycle_group[PHDMain.data.getFixedCycleIndex(cycle)].equalsIgnoreCase("a")) {
				((TextView) view1.findViewById(R.id.title1)).setText("sec");
			} else if (PHDMain.data.cycle_group[PHDMain.data.getFixedCycleIndex(cycle)]
					.equalsIgnoreCase("y")) {
				((TextView) view1.findViewById(R.id.title1)).setText("sec");
			} else if (PHDMain.data.cycle_group[PHDMain.data.getFixedCycleIndex(cycle)]
					.equalsIgnoreCase("z")) {
				((TextView) view1.findViewById(R.id.title1)).setText("sec");
			} else {
				((TextView) view1.findViewById(R.id.title1)).setText("min");
			}

			// Model 16 blanks the third column title.
			if (PHDMain.device.getModel() == 16) {
				((TextView) view1.findViewById(R.id.title3)).setText("");
			}
			break;
		case 5:
			((TextView) view2.findViewById(R.id.cyclesel)).setText(PHDMain.data
					.getCycleName(PHDMain.data.cycle_group[cycle]));
			((TextView) view2.findViewById(R.id.ussel))
					.setText(PHDMain.data.us_group[us]);
			((TextView) view2.findViewById(R.id.perssure)).setText("-");
			((TextView) view2.findViewById(R.id.temperature)).setText("-");

			((TextView) view2.findViewById(R.id.duration))
					.setText(formatSec(duration));
			// The ultrasound adapter is read-only unless the cycle's usStatus allows it below.
			usAdapter.setReadOnly(true);
			((TextView) view2.findViewById(R.id.perssure))
					.setTextColor(Color.rgb(200, 200, 200));
			((TextView) view2.findViewById(R.id.temperature))
					.setTextColor(Color.rgb(200, 200, 200));

			view2.findViewById(R.id.ussel).setBackgroundResource(
					R.drawable.settingdisable);
			view2.findViewById(R.id.perssure).setBackgroundResource(
					R.drawable.settingdisable);
			view2.findViewById(R.id.temperature).setBackgroundResource(
					R.drawable.settingdisable);
			// All four selectors start with the disabled background and are re-enabled one by one;
			// the cycle selector stays disabled for default steps.
			view2.findViewById(R.id.cyclesel).setBackgroundResource(
					R.drawable.settingdisable);
			if (!isDef) {
				view2.findViewById(R.id.cyclesel).setBackgroundResource(
						R.drawable.settingcycle);
			}

			if (PHDMain.data.usStatus[PHDMain.data.getFixedCycleIndex(cycle)]) {
				usAdapter.setReadOnly(false);
				view2.findViewById(R.id.ussel).setBackgroundResource(
						R.drawable.settingcycle);
			} else {
				((TextView) view2.findViewById(R.id.ussel)).setText("-");
			}

			if (PHDMain.data.psiStatus[PHDMain.data.getFixedCycleIndex(cycle)]) {
				String sval = Float.toString(pressure);

				if (pressure >= 10) {
					sval = sval.substring(0, sval.indexOf("."));
				}
				view2.findViewById(R.id.perssure).setBackgroundResource(
						R.drawable.settingcycle);

				((TextView) view2.findViewById(R.id.perssure))
						.setTextColor(Color.rgb(0, 0, 0));
				((TextView) view2.findViewById(R.id.perssure)).setText(sval);
			}
			if (PHDMain.data.tempStatus[PHDMain.data.getFixedCycleIndex(cycle)]) {
				view2.findViewById(R.id.temperature).setBackgroundResource(
						R.drawable.settingcycle);

				((TextView) view2.findViewById(R.id.temperature))
						.setTextColor(Color.rgb(0, 0, 0));
				((TextView) view2.findViewById(R.id.temperature))
						.setText(Integer.toString(temp));
			}
			usAdapter.notifyDataSetChanged();
			// a, y and z are timed in seconds, as in the display row
			String group = PHDMain.data.cycle_group[PHDMain.data.getFixedCycleIndex(cycle)];
			if (group.equalsIgnoreCase("a") || group.equalsIgnoreCase("y") || group.equalsIgnoreCase("z")) {
				((TextView) view2.findViewById(R.id.title4))
						.setText("DURATION, SEC");
			} else {
				((TextView) view2.findViewById(R.id.title4))
						.setText("DURATION, MIN");
			}

			// Model 16 relabels the sixth title as "VACUUM".
			if (PHDMain.device.getModel() == 16) {
				((TextView) view2.findViewById(R.id.title6)).setText("VACUUM");
			}
			break;
		}
		// Sizes are reapplied after every refresh.
		scaleView(type);
	}

	/**
	 * Converts dp to whole pixels by rounding: 25 dp at density 2.0 gives 50.5, cast to 50.
	 */
	private int dip2px(float dpValue) {
		final float scale = parentActivity.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Scales text and the delete control by PHDTaskDlg.ratio: 38 sp for values, 12 sp titles in
	 * the display row, 8 sp titles in the edit row, and a 25 dp square delete control.
	 */
	private void scaleView(int type) {
		float ratio = PHDTaskDlg.ratio;
		switch (type) {
		case 4:
			((TextView) view1.findViewById(R.id.cycleindex))
					.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38 * ratio);
			((TextView) view1.findViewById(R.id.cycle)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 38 * ratio);
			((TextView) view1.findViewById(R.id.ultrasound)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 38 * ratio);

			((TextView) view1.findViewById(R.id.duration)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 38 * ratio);

			((TextView) view1.findViewById(R.id.perssure)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 38 * ratio);
			((TextView) view1.findViewById(R.id.temperature)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 38 * ratio);

			ViewGroup.LayoutParams params2 = view1.findViewById(R.id.delcontainer)
					.getLayoutParams();
			view1.findViewById(R.id.delcontainer).setLayoutParams(params2);

			ViewGroup.LayoutParams delParams = view1.findViewById(R.id.del)
					.getLayoutParams();
			delParams.height = (int) (dip2px(25) * ratio);
			delParams.width = (int) (dip2px(25) * ratio);
			view1.findViewById(R.id.del).setLayoutParams(delParams);

			((TextView) view1.findViewById(R.id.title1)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 12 * ratio);
			((TextView) view1.findViewById(R.id.title2)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 12 * ratio);
			((TextView) view1.findViewById(R.id.title3)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 12 * ratio);

			break;
		case 5:
			((TextView) view2.findViewById(R.id.cycleindex))
					.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38 * ratio);
			((TextView) view2.findViewById(R.id.perssure)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 38 * ratio);
			((TextView) view2.findViewById(R.id.temperature)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 38 * ratio);

			((TextView) view2.findViewById(R.id.duration)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 38 * ratio);
			((TextView) view2.findViewById(R.id.cyclesel)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 38 * ratio);
			((TextView) view2.findViewById(R.id.ussel)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 38 * ratio);
			((TextView) view2.findViewById(R.id.title1)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 8 * ratio);
			((TextView) view2.findViewById(R.id.title2)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 8 * ratio);
			((TextView) view2.findViewById(R.id.title3)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 8 * ratio);
			((TextView) view2.findViewById(R.id.title4)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 8 * ratio);
			((TextView) view2.findViewById(R.id.title5)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 8 * ratio);
			((TextView) view2.findViewById(R.id.title6)).setTextSize(
					TypedValue.COMPLEX_UNIT_SP, 8 * ratio);
			break;
		case 1:
			ViewGroup.LayoutParams pauseDelParams = view2.findViewById(R.id.del)
					.getLayoutParams();
			pauseDelParams.height = (int) (dip2px(25) * ratio);
			pauseDelParams.width = (int) (dip2px(25) * ratio);
			view2.findViewById(R.id.del).setLayoutParams(pauseDelParams);
			break;
		}
	}

	/**
	 * Wires listeners right after a view is inflated; getViewType calls it only once per view.
	 */
	private void initUI(int type) {
		switch (type) {
		case 1:
			((TextView) view2.findViewById(R.id.del))
					.setOnClickListener(onClickListener);
			break;
		case 4:
			((TextView) view1.findViewById(R.id.del))
					.setOnClickListener(onClickListener);
			break;
		case 6:
			view1.findViewById(R.id.processImg).setOnClickListener(
					onClickListener);
			Spinner spinner = (Spinner) view1.findViewById(R.id.SHARETYPE);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(parentActivity, R.array.programShare,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			// Position 0 of the share spinner means shared, position 1 not shared.
			int index = isShare ? 0 : 1;
			spinner.setSelection(index);
			spinner.setVisibility(View.VISIBLE);
			// default programs cannot be shared
			if (PHDMain.data.isDef(parentActivity.selectedPosition)) {
				spinner.setVisibility(View.GONE);
			}

			// Tapping the description opens a dialog pre-filled with the current text, all of it
			// selected for replacement.
			view1.findViewById(R.id.desc).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							View setView = inflater.inflate(
									R.layout.phdsettingdesc, null);

							((EditText) setView.findViewById(R.id.desc))
									.setText(((EditText) view1
											.findViewById(R.id.desc))
											.getText());
							((EditText) setView.findViewById(R.id.desc))
									.selectAll();

							AlertDialog alertDialog = new AlertDialog.Builder(
									parentActivity)
									.setTitle("Program Description")
									.setIcon(android.R.drawable.ic_dialog_info)
									.setView(setView)
									.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													/* handled by CustomListener once the dialog is shown */
												}
											})
									.setNegativeButton(
											"Cancel",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													InputMethodManager imm = (InputMethodManager) parentActivity
															.getSystemService(Context.INPUT_METHOD_SERVICE);
													imm.hideSoftInputFromWindow(
															((AlertDialog) dialog)
																	.findViewById(
																			R.id.desc)
																	.getWindowToken(),
															0);
												}
											}).create();
							alertDialog.show();
							// The positive button's listener is replaced after show(), since
							// getButton has no button before then; CustomListener then decides
							// whether to dismiss.
							alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
									.setOnClickListener(
											new CustomListener(alertDialog));
						}
					});

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Keeps isShare in step with the spinner, which getShare reports back.
					if (position == 0) {
						isShare = true;
					} else {
						isShare = false;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
			break;
		case 5:
			cycleSelector = (TextView) view2.findViewById(R.id.cyclesel);
			// Cycle and ultrasound adapters are created together here; reset relies on this
			// pairing.
			cycleAdapter = new SpinnerAdapter(parentActivity,
					R.layout.spinnerdefaultlarge, PHDMain.data.cycle_group,
					PHDMain.data.cycle_group_desc);
			cycleAdapter.setDropDownViewResource(R.layout.spinnerdefaultsmall);
			// The cycle is picked from a list dialog of cycle descriptions; the chosen position
			// becomes the cycle index.
			cycleSelector.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(parentActivity)
							.setTitle("Select Cycle")
							.setItems(PHDMain.data.cycle_group_desc,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											parentActivity.isChanged = true;
											cycle = which;
											((TextView) view2
													.findViewById(R.id.cyclesel))
													.setText(PHDMain.data
															.getCycleName(PHDMain.data.cycle_group[cycle]));
											// Refreshes the edit row so fields enabled or disabled
											// for the new cycle change with it.
											updateUI(5);
											PHDTaskDlg.self.LoadPic(cycle);
											mHandler.obtainMessage(1, 0, -1,
													null).sendToTarget();
										}
									}).setCancelable(true).show();
				}

			});

			usSelector = (TextView) view2.findViewById(R.id.ussel);

			usAdapter = new SpinnerAdapter(parentActivity,
					R.layout.spinnerdefaultlarge, PHDMain.data.us_group,
					PHDMain.data.us_group_p);
			usAdapter.setDropDownViewResource(R.layout.spinnerdefaultsmall);

			// The ultrasound level is picked the same way, from us_group_p, and shown with the
			// matching us_group label.
			usSelector.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(parentActivity)
							.setTitle("Set Ultrasound Level")
							.setItems(PHDMain.data.us_group_p,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											parentActivity.isChanged = true;
											us = which;
											((TextView) view2
													.findViewById(R.id.ussel))
													.setText(PHDMain.data.us_group[us]);
											mHandler.obtainMessage(1, 0, -1,
													null).sendToTarget();
										}
									}).setCancelable(true).show();
				}

			});

			((TextView) view2.findViewById(R.id.duration))
					.setOnClickListener(onClickListener);
			((TextView) view2.findViewById(R.id.perssure))
					.setOnClickListener(onClickListener);
			((TextView) view2.findViewById(R.id.temperature))
					.setOnClickListener(onClickListener);
			break;
		}
		scaleView(type);
	}

	// itemType: 0-pause 1-start 2-end 3-normal 4-pic
	public View getViewType() {

		// itemType maps to the view-type codes used by initUI and updateUI: pause 0 or 1, start 2,
		// end 3, normal 4 or 5, picture 6.
		switch (itemType) {
		case 0:
			// Pause and normal steps show the edit view while isclick is set and the display view
			// otherwise, each inflated once and cached.
			if (!isclick) {
				if (view1 == null) {
					view1 = inflater.inflate(R.layout.phdsettingpause, null);
					initUI(0);
				}
				updateUI(0);
				return view1;
			} else {
				if (view2 == null) {
					view2 = inflater.inflate(R.layout.phdsettingpausedel,
							null);
					initUI(1);
				}
				updateUI(1);
				return view2;
			}
		case 1:
			if (view1 == null) {
				view1 = inflater.inflate(R.layout.phdsettingstart, null);
				initUI(2);
			}
			updateUI(2);
			return view1;
		case 2:
			if (view1 == null) {
				view1 = inflater.inflate(R.layout.phdsettingend, null);
				initUI(3);
			}
			updateUI(3);
			return view1;
		case 3:
			if (!isclick) {
				if (view1 == null) {
					view1 = inflater.inflate(R.layout.phdsettingnormal,
							null);
					initUI(4);
				}
				updateUI(4);
				return view1;
			} else {
				if (view2 == null) {
					view2 = inflater
							.inflate(R.layout.phdsettingmodify, null);
					initUI(5);
				}
				updateUI(5);
				return view2;
			}
		case 4:
			if (view1 == null) {
				view1 = inflater.inflate(R.layout.phdsettingpic, null);
				initUI(6);
			}
			updateUI(6);
			return view1;
		}
		// Any other itemType gets no view.
		return null;
	}
}
