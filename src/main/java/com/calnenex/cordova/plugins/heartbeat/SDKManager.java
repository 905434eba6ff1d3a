/*
 * Connects a wearable-device SDK to Cordova JavaScript callbacks. A lazily created singleton
 * builds the SDK from the static appContext and registers itself to receive the SDK's events.
 * myLog sends each event, as plain text or hand-built JSON, to one of six static CallbackContext
 * channels chosen by an int code. The class keeps the connected device's address, name and
 * firmware version, and the latest step count with its derived calorie and distance, and later
 * messages include these values. appContext must be set before the first instance() call, and this
 * class never assigns the callback fields; while a channel's field is null, its messages are only
 * written to the log.
 */
package com.calnenex.cordova.plugins.heartbeat;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.quadetec.ms.sdk.MSSDK;
import com.quadetec.ms.sdk.interfaces.MSCallbacks;
import com.quadetec.ms.sdk.modules.BLEModule;
import com.quadetec.ms.sdk.modules.FirmwareModule;
import com.quadetec.ms.sdk.modules.OTAModule;
import com.quadetec.ms.sdk.modules.SportModule;
import com.quadetec.ms.sdk.modules.UserModule;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class SDKManager implements MSCallbacks {

	private static final String LOGTAG = SDKManager.class.getSimpleName();

	/**
	 * Channel codes passed to myLog; CBDEFAULT and any value not listed below go to the generic
	 * callback.
	 */
	private static final int CBDEFAULT = 0;
	private static final int CBCC = 1;
	private static final int CBHR = 2;
	private static final int CBBP = 3;
	private static final int CBSYNC = 4;
	private static final int CBFWBATT = 5;

	/**
	 * One Cordova callback per channel, shared by every instance because they are static.
	 */
	public static CallbackContext callback;
	public static CallbackContext callbackCC;
	public static CallbackContext callbackHR;
	public static CallbackContext callbackBP;
	public static CallbackContext callbackSYNC;
	public static CallbackContext callbackFWBATT;
	/**
	 * Used by the constructor to build the SDK and by alert to host the dialog, so it must be
	 * non-null before instance() is first called.
	 */
	public static Context appContext;

	private static SDKManager manager;

    MSSDK sdk;

	private int steps;
	private String calorie;
	private String distance;

	String device_address;
	String device_name;
	String device_firmware = "xx.xx.xx.xx";
	boolean reconnectIfDisconnected = true;

	/**
	 * Not synchronized, so calls racing from two threads before the first assignment could each
	 * build an SDK.
	 */
	public static SDKManager instance() {
		if (manager == null) {
			manager = new SDKManager();
		}

		return manager;
	}

	public void reconnectIfDisconnected(boolean reconnect) {
		reconnectIfDisconnected = reconnect;
	}

	/**
	 * Private, so the only way to get an instance is through instance().
	 */
	private SDKManager() {
		sdk = new MSSDK(appContext);
		sdk.setDebugEnable(true);
		/* Important steps */
		sdk.setMSCallbacks(this);
		/* Important steps */
	}

	// Logs the message and forwards it to the callback of the given channel.
	private void myLog(int cb, final String msg) {
		Log.i(LOGTAG, msg);

		// Only CBCC, CBSYNC and CBFWBATT keep the callback open. On the HR, BP and default
		// channels, Cordova closes the callback after this one result, so later results on that
		// context are not delivered.
		PluginResult result = new PluginResult(PluginResult.Status.OK, msg);
		CallbackContext myCallback;

		if(cb == CBCC) {
			result.setKeepCallback(true);
			myCallback = callbackCC;
		} else if(cb == CBHR) {
			myCallback = callbackHR;
		} else if(cb == CBBP) {
			myCallback = callbackBP;
		} else if(cb == CBSYNC) {
			result.setKeepCallback(true);
			myCallback = callbackSYNC;
		} else if(cb == CBFWBATT) {
			result.setKeepCallback(true);
			myCallback = callbackFWBATT;
		} else {
			myCallback = callback;
		}

		// A channel that was never assigned just drops the message after it is logged.
		if (myCallback != null) {
			myCallback.sendPluginResult(result);
		}
	}

	public BLEModule getBLE() {
		return sdk.getBLEModule();
	}

	public FirmwareModule getFirmware() {
		return sdk.getFirmwareModule();
	}

	public UserModule getUserModule() {
		return sdk.getUserModule();
	}

	public SportModule getSportModule() {
		return sdk.getSportModule();
	}

	public OTAModule getOTAModule() {
		return sdk.getOTAModule();
	}

	@Override
	public void onConnectionStateChanged(int state) {
		// Incoming state 0 means disconnected and 2 means connected, but the outgoing "state"
		// values differ: "0" for disconnected with no reconnect, "2" while reconnecting, and "1"
		// for connected. Any other incoming value keeps the "0" message.
		String msg = "{\"type\": \"watch\", \"name\": null, \"id\": null, \"state\":\"0\"}";

		if (device_name != null) {
			// quote escapes the name, but device_address is inserted raw inside quotes.
			msg = "{\"type\": \"watch\", \"name\":" + JSONObject.quote(String.valueOf(device_name)) + ", \"id\":\"" + device_address + "\", \"state\":\"0\"}";
		}

		// 0 = disconnected, 2 = connected
		if (state == 0 && device_address != null && reconnectIfDisconnected) {
			sdk.getBLEModule().startReConnect(device_address);
			msg = "{\"type\": \"watch\", \"name\":" + JSONObject.quote(String.valueOf(device_name)) + ", \"id\":\"" + device_address + "\", \"state\":\"2\"}";
		} else if (state == 2) {
			// Address and name are captured here on each connection, and every later message uses
			// them. If getName returns null, String.valueOf turns it into the text "null", which
			// is then quoted.
			device_address = sdk.getBLEModule().getConnectedDevice().getAddress();
			device_name = sdk.getBLEModule().getConnectedDevice().getName();
			sdk.getBLEModule().setBatteryNotification(true);

			msg = "{\"type\": \"watch\", \"name\":" + JSONObject.quote(String.valueOf(device_name)) + ", \"id\":\"" + device_address + "\", \"state\":\"1\"}";
		}

		myLog(CBCC, msg);
	}

	@Override
	public void onServicesDiscovered(int status, boolean werun) {
		myLog(CBDEFAULT, "onServicesDiscovered() - status = " + status + ", support Werun = " + werun);
	}

	@Override
	public void onRSSIRead(int rssi) {
		myLog(CBDEFAULT, "Device rssi: " + rssi);
	}

	@Override
	public void onDeviceScanned(BluetoothDevice device) {
		myLog(CBDEFAULT, "Found device: " + device.getName() + " address: " + device.getAddress());
	}

	@Override
	public void onFirmwareVersionRead(String version, boolean needPair, boolean supportHRBP, boolean supportSpo2) {
		myLog(CBDEFAULT, "firmware : " + version + " need pair: " + needPair + " support hear rate and BP: " + supportHRBP + " suport blood oxgeng: " + supportSpo2);
		// When pairing is required, the connection flow starts only if the device is already
		// bonded; otherwise this callback does not start it.
		if (needPair) {
			if (instance().getBLE().getBondState()) {
				instance().getBLE().startConnectionFlow();
			}
		} else {
			instance().getBLE().startConnectionFlow();
		}

		// Stored after the connection logic runs, and used as the prefix of battery messages.
		device_firmware = version;
	}

	@Override
	public void onBatteryRead(int level, int state) {
		String msg = device_firmware + " " + level + "% " + state;

		myLog(CBFWBATT, msg);
	}

	@Override
	public void onStateAndStepsChanged(int type, int step) {
		// type indexes this array directly, so any value outside 0 to 5 throws
		// ArrayIndexOutOfBoundsException before a message is sent.
		String[] states = new String[] {"Stationary", "Walking", "Running", "Sleep", "Awake", " Restless"};
		// Runs before the message is built so that getCalorie and getDistance reflect this step
		// count.
		setSteps(step);

		String msg;

		msg = "{\"type\": \"watch\", \"name\":" + JSONObject.quote(String.valueOf(device_name)) + ", \"id\":\"" + device_address + "\", \"state\":\"" + states[type] + "\", \"steps\":\"" + step + "\", \"calories\":\"" + getCalorie() + "\", \"distance\":\"" + getDistance() + "\"}";

        Log.i(LOGTAG, "onStateAndStepsChanged: " + states[type] + " steps: " + step);

		myLog(CBSYNC, msg);
	}

	@Override
	public void onSelfieChanged() {
		myLog(CBDEFAULT, "SelfieChanged");
	}

	@Override
	public void onSedentaryChanged() {
		myLog(CBDEFAULT, "onSedentaryChanged");
	}

	@Override
	public void onHeartRateChanged(int value) {
		myLog(CBHR, "" + value);
	}

	@Override
	public void onBloodPressureChanged(int high, int low) {
		myLog(CBBP, "" + high + ":" + low);
	}

	@Override
	public void onBloodOxygen(int percentage) {
		myLog(CBDEFAULT, "Blood Oxygen percent: " + percentage);
	}

	@Override
	public void onSyncHistories(String address, int type, int step, long timeStamp) {
		Log.i(LOGTAG, "sync history - address: " + address + " state: " + type + " steps: " + step + " start:" + timeStamp);

		// A null address still gets the log line above but sends nothing to JavaScript.
		if(address == null) { return; }

		String[] types = new String[] {"Stationary", "Walking", "Running", "Sleep", "Awake", " Restless"};
		// Uses the stored device_address rather than the address argument.
		myLog(CBSYNC, "{\"type\": \"watch\", \"name\":" + JSONObject.quote(String.valueOf(device_name)) + ", \"id\":\"" + device_address + "\", \"state\":\"" + types[type] + "\", \"steps\":\"" + step + "\", \"start\":\"" + timeStamp + "\"}");
	}

	@Override
	public void onBloodOxygenHistories(String address, int value, long timeStamp) {
		Log.i(LOGTAG, "sync history - address: " + address + " oxygen: " + value + " steps: " + " time:" + timeStamp);

		if(address == null) { return; }

		myLog(CBSYNC, "{\"type\": \"watch\", \"name\":" + JSONObject.quote(String.valueOf(device_name)) + ", \"id\":\"" + device_address + "\", \"time\":\"" + timeStamp + "\", \"oxygen\":\"" + value + "\"}");
	}

	@Override
	public void onSyncCurrentState(String address, int type, int step, long timeStamp, int sedentary) {
		Log.i(LOGTAG, "sync current state - address " + address + " state:" + type + " steps:" + step + " start:" + timeStamp + " far:" + sedentary);
		// Runs before the null-address check, so step, calorie and distance totals update even
		// when no message is sent.
		setSteps(step);

		if(address == null) { return; }

		String[] types = new String[] {"Stationary", "Walking", "Running", "Sleep", "Awake", " Restless"};
		myLog(CBSYNC, "{\"type\": \"watch\", \"name\":" + JSONObject.quote(String.valueOf(device_name)) + ", \"id\":\"" + device_address + "\", \"state\":\"" + types[type] + "\", \"steps\":\"" + step + "\", \"calories\":\"" + getCalorie() + "\", \"distance\":\"" + getDistance() + "\", \"start\":\"" + timeStamp + "\", \"far\":\"" + sedentary + "\"}");
	}

	@Override
	public void onSyncEnd() {
		myLog(CBDEFAULT, "Sync End");
	}

	@Override
	public void onStartSync() {
		myLog(CBDEFAULT, "onStartSync");
	}

	@Override
	public void onHrSyncHistories(String address, int hr, long timeStamp) {
		Log.i(LOGTAG, "sync history heart rate : " + hr + " time:" + timeStamp);

		// No null-address check here, so heart-rate history is always forwarded, tagged with the
		// stored address.
		myLog(CBSYNC, "{\"type\": \"watch\", \"name\":" + JSONObject.quote(String.valueOf(device_name)) + ", \"id\":\"" + device_address + "\", \"time\":\"" + timeStamp + "\", \"hr\":\"" + hr + "\"}");
	}

	@Override
	public void onBpSyncHistories(String address, int high, int low, long timeStamp) {
		Log.i(LOGTAG, "sync history heart BP - systolic: " + high + " diastolic:" + low + " time:" + timeStamp);

		// High and low are joined as "high:low", the same format used by onBloodPressureChanged.
		myLog(CBSYNC, "{\"type\": \"watch\", \"name\":" + JSONObject.quote(String.valueOf(device_name)) + ", \"id\":\"" + device_address + "\", \"time\":\"" + timeStamp + "\", \"bp\":\"" + high + ":" + low + "\"}");
	}

	@Override
	public void onHrBpSyncEnd() {
		myLog(CBDEFAULT, "heart rate and BP sync end");
	}

	@Override
	public void onVastAlarmNameSet(boolean isSuccess) {
		myLog(CBDEFAULT, "set Vast Alarm Name :" + isSuccess);
	}

	@Override
	public void onVastAlarmTimeSet(boolean isSuccess) {
		myLog(CBDEFAULT, "set Valst Alarm Time: " + isSuccess);
	}

	@Override
	public void onOTAChecked(boolean hasNewOTA) {
		myLog(CBDEFAULT, "OTA Checked: " + hasNewOTA);
	}

	@Override
	public void onOTADownloaded(boolean success) {
		myLog(CBDEFAULT, "OTA Downloaded: " + success);
	}

	@Override
	public void onOTAStart() {
		myLog(CBDEFAULT, "OTA Start");
	}

	@Override
	public void onOTAProcess(float process) {
		myLog(CBDEFAULT, "OTA Process " + process);
	}

	@Override
	public void onOTAEnd() {
		myLog(CBDEFAULT, "OTA End");
	}

	@Override
	public void onWeRunConnected(boolean success, String qId) {
		myLog(CBDEFAULT, "we run");
	}

	@Override
	public void onMedicineSet(boolean isSuccess) {
		myLog(CBDEFAULT, "Medicine Set " + isSuccess);
	}

	/**
	 * Calorie and distance are recomputed from the SDK's sport module on every step update and
	 * returned as strings without further formatting.
	 */
	private void setSteps(int steps) {
		this.steps = steps;
		this.calorie = getSportModule().getCalorie(steps);
		this.distance = getSportModule().getDistance(steps, 0);
	}

	public int getSteps() {
		return this.steps;
	}

	public String getCalorie() {
		return this.calorie;
	}

	public String getDistance() {
		return this.distance;
	}

	/**
	 * Builds a dialog that the user can only close with its OK button. Android needs a context
	 * that can show windows and a thread with a Looper for show() to succeed.
	 */
	private synchronized void alert(final String msg) {
		new AlertDialog.Builder(appContext).setTitle("SDKManager").setMessage(msg).setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				dialog.dismiss();
			}
		}).create().show();
	}
}
