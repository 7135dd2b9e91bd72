/*
 * Keeps the serial link to the machine on a thread of its own: run searches the bonded devices,
 * opens an RFCOMM socket and reads report lines until the stream ends or fails. Each trimmed line
 * is posted to the UI thread, where apply updates PHDMain.device. write sends commands through the
 * output stream that run sets.
 */
package com.calveria.phd.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.TextView;

import com.calveria.phd.PHDChart;
import com.calveria.phd.PHDMain;
import com.calveria.phd.R;
import com.calveria.phd.device.DeviceInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The serial link to the machine. It connects to the first bonded device whose name starts with
 * the devicename string, and applies each report line KEY[value] to PHDMain.device.
 */
public class BTService implements Runnable {
	static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private OutputStream out;

	public void connect() {
		new Thread(this).start();
	}

	@Override
	public void run() {
		// The numbers are message codes for the chart's handler: 5 searching, 3 found, 4
		// connected, 2 lost.
		status(5, "Search...");
		try {
			String name = PHDMain.mainView.getString(R.string.devicename);
			BluetoothDevice machine = null;
			for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
				if (device.getName() != null && device.getName().startsWith(name)) {
					machine = device;
					break;
				}
			}
			if (machine != null) {
				status(3, "Found Device...");
				BluetoothSocket socket = machine.createRfcommSocketToServiceRecord(SERIAL);
				socket.connect();
				out = socket.getOutputStream();
				status(4, "BT Connected");
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// readLine gives null when the machine closes the stream, which ends the loop.
				for (String line; (line = in.readLine()) != null;) {
					final String report = line.trim();
					PHDMain.mainView.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							apply(report);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after a normal end, a caught exception or no matching device, so the run ends
		// with BT lost.
		out = null;
		status(2, "BT lost");
	}

	/**
	 * Posts the status to the chart, when there is one, and to the main screen.
	 */
	private void status(int what, final String text) {
		// The chart's static handler may be null, so it is checked first.
		if (PHDChart.uiHander != null)
			PHDChart.uiHander.sendEmptyMessage(what);
		PHDMain.mainView.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) PHDMain.mainView.findViewById(R.id.status)).setText(text);
			}
		});
	}

	public void write(byte[] command) {
		try {
			out.write(command);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies one report line such as PC[1234]; unknown keys are ignored.
	 */
	void apply(String line) {
		// Example: "PC[1234]" gives open 2, key "PC" and value "1234"; a line without '[' or a
		// closing ']' is skipped.
		int open = line.indexOf('[');
		if (open < 0 || !line.endsWith("]"))
			return;
		String key = line.substring(0, open);
		String value = line.substring(open + 1, line.length() - 1);
		DeviceInfo device = PHDMain.device;
		try {
			switch (key) {
			case "TE":
				// The TE value holds two digits: the first goes in as a number, the second as true
				// when it is 1; "TE[11]" gives 1 and true.
				device.setTestMode(value.charAt(0) - '0', value.charAt(1) == '1');
				break;
			case "PC":
				device.addPressureCurrent(Integer.parseInt(value));
				break;
			case "VC":
				device.addVacuumCurrent(Integer.parseInt(value));
				break;
			case "SC":
				device.addServoCurrent(Integer.parseInt(value));
				break;
			case "FT":
				device.setTemp(Float.parseFloat(value), 1);
				device.addTemp(Float.parseFloat(value), 0);
				break;
			case "HT":
				device.setTemp(Float.parseFloat(value), 3);
				device.addTemp(Float.parseFloat(value), 1);
				break;
			case "ST":
				device.setTemp(Float.parseFloat(value), 0);
				break;
			case "MT":
				device.setTemp(Float.parseFloat(value), 2);
				break;
			case "TR":
				device.setTempRegMode(Integer.parseInt(value));
				break;
			case "RS":
				device.setRunningStatus(Integer.parseInt(value));
				break;
			case "MO":
				device.setMode(Integer.parseInt(value));
				break;
			}
		} catch (RuntimeException e) {
			// A bad number or a TE value under two characters loses just this line.
			e.printStackTrace();
		}
	}
}
