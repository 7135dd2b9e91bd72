package com.calveria.phd.device;

import com.calveria.phd.PHDMain;
import com.calveria.phd.R;

import java.util.ArrayList;

public class DeviceInfo {
	/**
	 * the mode number
	 */
	int modenumber = 11;
	/**
	 * unit setting
	 */
	int cus = 0;
	/**
	 * temprature regulation
	 **/
	int tempRegMode = 0;
	/**
	 * remaining seconds
	 */
	int remainSecs = 0;
	/**
	 * the size of screen in inch
	 */
	float inch = 0;
	/**
	 * serial number
	 */
	int serialNumber = 0;
	// pressure, vacuum and servo current sensor status

	int[] sensorsStatus = { 0, 0, 0, 0 };
	/**
	 * whether an error is active
	 */
	Boolean errorStatus = false;
	/**
	 * 0 for less than 10 seconds no repetitively report, 1 for less than 5
	 * minutes no repetitively report
	 */
	int errorReportStatus = 0;
	/**
	 * the latest time when report error
	 */
	long latestErrorReport = 0;
	/**
	 * the millsecond when error happened
	 */
	long errorMillis = 0;
	boolean ownShip = false;
	/**
	 * -1: still not detect
	 */
	float airenable = -1.0f;
	/**
	 * the latest currents
	 */
	int latestPC, latestVC, latestSC;
	/**
	 * the current thresholds
	 */
	int pcThreshold, vcThreshold, scThreshold;
	/**
	 * test mode flags
	 */
	Boolean deviceStatus[] = new Boolean[10];

	public DeviceInfo() {
		pcThreshold = 500;
		vcThreshold = 500;
		scThreshold = 500;
		// deviceStatus holds Boolean objects, so isTestMode and getTestMode unbox them. Without
		// this clear they would be null and throw.
		clearTestMode();
	}

	/**
	 * stores password
	 */
	String pwd;

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getPwd() {
		return this.pwd;
	}

	public void setAirStatus(float status) {
		airenable = status;
	}

	public float getAirStatus() {
		return airenable;
	}

	public void setSerial(int sn) {
		serialNumber = sn;
	}

	public int getSerial() {
		return serialNumber;
	}

	/**
	 * whether an error log entry may be written, with different intervals
	 * 
	 * @return true for write, otherwise false
	 */
	public boolean allowErrorLog() {
		// The first report comes at once because setError clears latestErrorReport to 0. Further
		// reports need more than 10 s between them. Once the error has lasted 60 s, the gap
		// becomes 5 minutes. For an error raised at t=0, reports come at about 0 s, 10 s, 20 s and
		// so on until one lands at 60 s or later, then every 5 minutes.
		if (errorStatus) {
			long current = System.currentTimeMillis();
			// still not report error to log
			if (errorReportStatus == 0) {
				// more than 10 seconds
				if (current - latestErrorReport > 10000) {
					latestErrorReport = current;
					// more than 60 seconds
					if (current - errorMillis >= 60000) {
						errorReportStatus = 1;
					}
					return true;
				}

			}// error already logged for more than 1 minute
			else if (errorReportStatus == 1) {
				// more than 5 mimutes
				if (current - latestErrorReport > 300000) {
					latestErrorReport = current;
					return true;
				}
			}
		}

		return false;
	}

	public boolean isOwnShip() {
		return ownShip;
	}

	public void setOwnShip(boolean ownship) {
		this.ownShip = ownship;
	}

	public void setError(Boolean status) {

		// A repeated true while an error is already active changes nothing, so the error start
		// time and report timing keep running.
		if (status && !errorStatus) {
			errorStatus = status;
			errorReportStatus = 0;
			errorMillis = System.currentTimeMillis();
			latestErrorReport = 0;
		}
		// reset error status should be 1 min
		else if (!status && (System.currentTimeMillis() - latestErrorReport > 60000)) {
			errorStatus = status;
		}
	}

	/**
	 * the set temp, default 45 degrees
	 */
	float settemp = 45.0f;
	/**
	 * set pressure psi
	 */
	float setpsi = 0.0f;
	/**
	 * set vacuum
	 */
	float setvac = 0.0f;
	/**
	 * the max vacuum
	 */
	float maxvac = 29.0f;
	/**
	 * current vacuum
	 */
	float currentvac = 0.0f;
	/**
	 * the max temp, default 45 degrees
	 */
	float maxtemp = 45.0f;
	/**
	 * max pressure
	 */
	float maxpis = 0.0f;
	float currenttemp = 0.0f;
	float currentheattemp = 0.0f;
	float currentpsi = 0.0f;
	int cycletype = 0;
	/**
	 * running status, 0.stop, 1, run, 2 pause
	 */
	int running = 0;
	/**
	 * running cycle
	 */
	int progressCycle = -1;
	/**
	 * the progress of the current cycle
	 */
	int cycleProgress = 0;
	boolean isRunningProgress = false;
	/**
	 * is heater available
	 */
	boolean isHeater = false;
	/**
	 * duration
	 */
	float duration;
	/**
	 * sensors data
	 */
	public ArrayList<Integer> pc = new ArrayList<Integer>();
	public ArrayList<Integer> vc = new ArrayList<Integer>();
	public ArrayList<Integer> sc = new ArrayList<Integer>();
	public ArrayList<Float> ft = new ArrayList<Float>();
	public ArrayList<Float> ht = new ArrayList<Float>();

	public int getSensorStatus(int sensor) {
		// sensor indexes 0 to 3; 0 pressure, 1 vacuum, 2 servo. A nonzero status stops sample
		// recording for that sensor.
		return sensorsStatus[sensor];
	}

	public void addPressureCurrent(int current) {

		// Samples are kept only while running or while this or any previous latest current exceeds
		// 150. The maximum is taken before latestPC is updated, so it reflects the previous
		// readings.
		if (getRunningStatus() == 1 || current > 150 || getMaxiumuCurrent() > 150) {
			if (sensorsStatus[0] == 0) {
				pc.add(current);
			}
			// Trimming runs even when a nonzero sensor status stops new samples. The history is
			// capped at 4000 by dropping the oldest entry.
			if (pc.size() > 4000) {
				pc.remove(0);
			}
		}
		latestPC = current;

	}

	public void addVacuumCurrent(int current) {
		if (getRunningStatus() == 1 || current > 150 || getMaxiumuCurrent() > 150) {
			if (sensorsStatus[1] == 0) {
				vc.add(current);
			}
			if (vc.size() > 4000) {
				vc.remove(0);
			}
		}
		latestVC = current;

	}

	public void addServoCurrent(int current) {
		if (getRunningStatus() == 1 || current > 150 || getMaxiumuCurrent() > 150) {
			if (sensorsStatus[2] == 0) {
				sc.add(current);
			}
			if (sc.size() > 4000) {
				sc.remove(0);
			}
		}
		latestSC = current;
		// The UI message is sent on every sample above the threshold, not just the first.
		if (latestSC > getThreshold(2)) {
			String warning = "e:" + PHDMain.mainView.getResources().getString(R.string.errorServoCurrent);
			PHDMain.uiHander.sendEmptyMessage(7);
		}

	}

	/**
	 * @param temp
	 * @param type 0 fluid, 1 header
	 */
	public void addTemp(float temp, int type) {
		if (type == 0)
			ft.add(temp);
		else
			ht.add(temp);
		if (ft.size() > 4000)
			ft.remove(0);
		if (ht.size() > 4000)
			ht.remove(0);
	}

	public int getMaxiumuCurrent() {
		int max = 0;
		if (latestPC > max)
			max = latestPC;
		if (latestVC > max)
			max = latestVC;
		if (latestSC > max)
			max = latestSC;
		return max;
	}

	public boolean isTestMode() {
		for (int i = 0; i < 10; i++) {
			if (deviceStatus[i] == true) {
				return true;
			}
		}
		return false;
	}

	public void clearTestMode() {
		for (int i = 0; i < 10; i++) {
			deviceStatus[i] = false;
		}

	}

	public boolean getTestMode(int target) {
		return deviceStatus[target];
	}

	/**
	 * clears all test modes, then sets the given one
	 * 
	 * @param target
	 * @param enable
	 */
	public void setTestMode(int target, boolean enable) {
		// Only one test mode can be on at a time. target must be 0 to 9, or the array access
		// throws.
		clearTestMode();
		deviceStatus[target] = enable;

	}

	/**
	 * @param type
	 */
	public int getLatestCurrent(int type) {
		if (type == 0)
			return latestPC;
		else if (type == 1)
			return latestVC;
		else if (type == 2)
			return latestSC;
		else
			return 0;
	}

	/**
	 * get threshold of current
	 * 
	 * @param type
	 */
	public int getThreshold(int type) {
		if (type == 0)
			return pcThreshold;
		else if (type == 1)
			return vcThreshold;
		else if (type == 2)
			return scThreshold;
		else
			return 0;
	}

	/**
	 * the threshold of sensors currents
	 * 
	 * @param threshold
	 * @param type
	 */
	public void setThreshold(int type, int threshold) {
		// Unknown types are ignored here, while getThreshold returns 0 for them.
		if (type == 0)
			pcThreshold = threshold;
		if (type == 1)
			vcThreshold = threshold;
		if (type == 2)
			scThreshold = threshold;
	}

	/**
	 * @param type
	 */
	public void setCycleType(int type) {
		this.cycletype = type;
	}

	public int getCycleType() {
		return this.cycletype;
	}

	/**
	 * get the screen inch
	 */
	public float getInch() {
		float dpi = PHDMain.mainView.getResources().getDisplayMetrics().densityDpi;
		float widthPixels = PHDMain.mainView.getWindowManager().getDefaultDisplay().getWidth();
		float heightPixels = PHDMain.mainView.getWindowManager().getDefaultDisplay().getHeight();
		// These are pixel counts divided by density. For example, 1280x800 at 160 dpi gives 8x5,
		// which is about 9.43 inches diagonal.
		float widthInches = widthPixels / dpi;
		float heightInches = heightPixels / dpi;
		float diagonalInches = (float) Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
		return diagonalInches;
	}

	/**
	 * @param mode
	 */
	public void setMode(int mode) {
		this.modenumber = mode;
		// Changing the mode forgets the heater until setTemp reports a heater temperature again
		// (mode 3).
		isHeater = false;
	}

	public int getModel() {
		return this.modenumber;
	}

	/**
	 * @param progres
	 */
	public void setProgres(int progres) {
		this.cycleProgress = progres;
	}

	public int getProgres() {
		return this.cycleProgress;
	}

	/**
	 * @param status
	 */
	public void setRunningStatus(int status) {
		// Only resume (2 to 1), pause (1 to 2) and stop (running to 0) are logged. Repeating the
		// same status logs nothing.
		if (running == 2 && status == 1) {
			PHDMain.mainView.pushLog(PHDMain.mainView.getResources().getString(R.string.progressresume), 0);
		} else if (running == 1 && status == 2) {
			PHDMain.mainView.pushLog(PHDMain.mainView.getResources().getString(R.string.progresspause), 0);
		} else if (running > 0 && status == 0) {
			PHDMain.mainView.pushLog(PHDMain.mainView.getResources().getString(R.string.progressstop), 0);
		}
		this.running = status;
		// Starting or pausing ends any test mode. Stopping resets progressCycle to -1, so the next
		// cycle reported counts as a change.
		if (status > 0) {
			clearTestMode();
		} else {
			progressCycle = -1;
		}
	}

	/**
	 * get running status
	 */
	public int getRunningStatus() {
		return this.running;
	}

	/**
	 * set temperature regulation mode
	 * 
	 * @param mode
	 */
	public void setTempRegMode(int mode) {
		this.tempRegMode = mode;
	}

	/**
	 * get temperature regulation mode
	 */
	public int getTempRegMode() {
		return this.tempRegMode;
	}

	/**
	 * @param temp
	 * @param mode 0 set, 1 current, 2 max, 3 heater
	 */
	public void setTemp(float temp, int mode) {
		if (mode == 0) {
			settemp = temp;
		} else if (mode == 1) {
			currenttemp = temp;
		} else if (mode == 2) {
			maxtemp = temp;
		} else if (mode == 3) {
			currentheattemp = temp;
			isHeater = true;
		}
	}

	/**
	 * the fluid type
	 * 
	 * @param type
	 */
	public void setFluid(int type) {
		// The fluid and header types are stored in PHDMain.data, not in this object.
		PHDMain.data.setFluid(type);
	}

	/**
	 * the header type
	 * 
	 * @param type
	 */
	public void setHeader(int type) {
		PHDMain.data.setHeader(type);
	}

	/**
	 * the fluid type
	 */
	public int getFluid() {
		return PHDMain.data.getFluid();
	}

	/**
	 * the header type
	 */
	public int getHeader() {
		return PHDMain.data.getHeader();
	}

	/**
	 * is heater available
	 */
	public boolean isHeaterAvailable() {
		return isHeater;
	}

	/**
	 * @param mode 0 set temp, 1 current, 2 max, 3 heater
	 */
	public float getTemp(int mode) {
		if (mode == 0) {
			return settemp;
		} else if (mode == 1) {
			return currenttemp;
		} else if (mode == 2) {
			return maxtemp;
		} else if (mode == 3) {
			return currentheattemp;
		} else
			return 0.0f;
	}

	/**
	 * this is for unit setting
	 * 
	 * @param us
	 */
	public void setUS(int us) {
		this.cus = us;
	}

	/**
	 * this is for unit setting
	 */
	public int getUS() {
		return this.cus;
	}

	/**
	 * @param duration
	 */
	public void setDuration(float duration) {
		this.duration = duration;
	}

	/**
	 * values below 1 are scaled by 60/100
	 */
	public float getDuration() {
		// For example, 0.5 is returned as 0.3, while 1 and above are returned unchanged.
		if (this.duration < 1)
			return this.duration * 60.0f / 100.0f;
		else
			return this.duration;
	}

	/**
	 * set vacuum
	 * 
	 * @param vac
	 * @param target
	 */
	public void setVac(float vac, int target) {

		if (target == 0) {
			setvac = vac;
		} else if (target == 1) {
			currentvac = vac;
		} else if (target == 2) {
			maxvac = vac;
		}
	}

	/**
	 * @param target
	 */
	public float getVac(int target) {
		if (target == 0) {
			return setvac;
		} else if (target == 1) {
			return currentvac;
		} else if (target == 2) {
			return maxvac;
		} else {
			return 0.0f;
		}

	}

	/**
	 * set pressure
	 * 
	 * @param psi
	 * @param target
	 */
	public void setPsi(float psi, int target) {

		if (target == 0) {
			setpsi = psi;
		} else if (target == 1) {
			currentpsi = psi;
		} else if (target == 2) {
			maxpis = psi;
		}
	}

	/**
	 * @param target
	 */
	public float getPsi(int target) {
		if (target == 0) {
			return setpsi;
		} else if (target == 1) {
			return currentpsi;
		} else if (target == 2) {
			return maxpis;
		} else {
			return 0.0f;
		}

	}

	/**
	 * @param runprogress
	 * @param cycle
	 */
	public void setRunningProgress(boolean runprogress, int cycle) {
		this.isRunningProgress = runprogress;
		// A new cycle number while progress is running sends UI message 10 and restarts
		// cycleProgress at 0. The cycle number is stored even when not running.
		if (cycle != progressCycle && isRunningProgress) {

			PHDMain.uiHander.sendEmptyMessage(10);
			cycleProgress = 0;
		}
		progressCycle = cycle;
	}

	/**
	 * get running cycle
	 */
	public int getCycle() {
		// -1 means no cycle yet and is reported as 0.
		if (progressCycle < 0)
			return 0;
		else
			return progressCycle;
	}

	public boolean getRunningProgress() {

		return this.isRunningProgress;
	}

	/**
	 * @param secs
	 */
	public void setRemain(int secs) {

		this.remainSecs = secs;
	}

	/**
	 * @return remaining seconds
	 */
	public int getRemain() {
		return this.remainSecs;
	}

}
