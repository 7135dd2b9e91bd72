package com.calveria.phd.io;

import android.content.Context;
import android.graphics.Bitmap;

import com.calveria.phd.PHDTaskDlg;
import com.calveria.phd.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cycle table and the stored programs. Programs are a JSON array kept in programs.json in the
 * app's files folder; the first run starts from res/raw/programs.json. Positions are 1-based in
 * list order, since position 0 is the editor's "Add New" entry.
 */
public class Dataengine {
	static final String FILE = "programs.json";
	/**
	 * pressure, vacuum, temperature and servo panels
	 */
	public static boolean[] devicepanel = { true, true, true, true };
	/**
	 * the cycle codes; the index is the cycle number
	 */
	public static String[] cycle_group = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "K", "l", "m", "n", "o",
			"p", "y", "z" };
	public static String[] cycle_group_desc = new String[cycle_group.length];
	/**
	 * picture names, %version% is the model number
	 */
	public static String[] cycle_groupimgs = new String[cycle_group.length];
	public static boolean[] psiStatus = new boolean[cycle_group.length];
	public static boolean[] tempStatus = new boolean[cycle_group.length];
	public static boolean[] usStatus = new boolean[cycle_group.length];
	public static String[] us_group = { "0", "5", "10", "20", "30", "40", "50", "60", "70", "80", "90", "100" };
	public static String[] us_group_p = { "NONE", "5%", "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%",
			"100%" };
	/**
	 * the fetched cycle pictures, one per cycle
	 */
	public static Bitmap[] bitmaps = new Bitmap[cycle_group.length];
	static {
		for (int i = 0; i < cycle_group.length; i++) {
			cycle_group_desc[i] = "Cycle " + cycle_group[i];
			cycle_groupimgs[i] = cycle_group[i] + "_%version%.png";
			psiStatus[i] = i >= 1 && i <= 14;
			tempStatus[i] = i >= 1 && i <= 14;
			usStatus[i] = i >= 1 && i <= 9;
		}
	}

	public String rootpic;
	JSONArray programs;
	int fluid = 0;
	int header = 0;

	public Dataengine(Context context) {
		rootpic = context.getString(R.string.rootpic);
		InputStream in;
		try {
			in = context.openFileInput(FILE);
		} catch (FileNotFoundException e) {
			in = context.getResources().openRawResource(R.raw.programs);
		}
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				text.write(buffer, 0, n);
			}
			in.close();
			programs = new JSONArray(text.toString("UTF-8"));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			programs = new JSONArray();
		}
	}

	public String getCycleName(String name) {
		return name.toUpperCase(Locale.US);
	}

	public int cycleToIndex(String code) {
		for (int i = 0; i < cycle_group.length; i++) {
			if (cycle_group[i].equals(code))
				return i;
		}
		return 0;
	}

	public int getFixedCycleIndex(int cycle) {
		return cycle >= 0 && cycle < cycle_group.length ? cycle : 0;
	}

	public String[] getProfileList() {
		String[] titles = new String[programs.length()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = programs.optJSONObject(i).optString("title");
		}
		return titles;
	}

	public JSONObject getProfile(int position) {
		return programs.optJSONObject(position - 1);
	}

	/**
	 * default programs (type 0) are read-only
	 */
	public boolean isDef(int position) {
		JSONObject program = position > 0 ? getProfile(position) : null;
		return program != null && program.optInt("type") == 0;
	}

	public int length() {
		return programs.length();
	}

	/**
	 * whether a program other than pid already has this title
	 */
	public boolean isExisted(String title, int pid) {
		for (int i = 0; i < programs.length(); i++) {
			JSONObject program = programs.optJSONObject(i);
			if (program.optString("title").equals(title) && program.optInt("pid") != pid)
				return true;
		}
		return false;
	}

	/**
	 * pid -1 appends the program under a new pid, any other pid replaces that program
	 */
	public void editProfile(JSONObject program, Context context, synccallback callback) {
		try {
			int pid = program.getInt("pid");
			int maxPid = 0;
			int index = programs.length();
			for (int i = 0; i < programs.length(); i++) {
				int otherPid = programs.getJSONObject(i).getInt("pid");
				maxPid = Math.max(maxPid, otherPid);
				if (pid != -1 && otherPid == pid)
					index = i;
			}
			if (pid == -1)
				program.put("pid", maxPid + 1);
			programs.put(index, program);
			OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE);
			out.write(programs.toString().getBytes("UTF-8"));
			out.close();
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		if (PHDTaskDlg.uiHander != null)
			PHDTaskDlg.uiHander.sendEmptyMessage(14);
		callback.done();
	}

	public void setFluid(int type) {
		fluid = type;
	}

	public int getFluid() {
		return fluid;
	}

	public void setHeader(int type) {
		header = type;
	}

	public int getHeader() {
		return header;
	}
}
