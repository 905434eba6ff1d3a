/*
 * Connects the app to the wearable's Bluetooth layer and forwards that layer's events to the app.
 * The constructor builds one DeviceGattManager and one FirmwareTransfer and hands them to the
 * feature modules. It then registers itself as the listener of the connection, the OTA module and
 * the firmware module. Almost every do* and _do* method passes its event straight to the
 * MSCallbacks object the app supplied. Firmware updates run in order: doOTAStart pauses, then
 * FirmwareSendTask writes every chunk and an end packet. Progress comes back through doOTAProcess.
 */
package com.quadetec.ms.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.quadetec.ms.sdk.ble.BleUuids;
import com.quadetec.ms.sdk.ble.DeviceGattManager;
import com.quadetec.ms.sdk.firmware.FirmwareTransfer;
import com.quadetec.ms.sdk.interfaces.BleCallback;
import com.quadetec.ms.sdk.interfaces.DeviceEventListener;
import com.quadetec.ms.sdk.interfaces.MSCallbacks;
import com.quadetec.ms.sdk.interfaces.OTACallback;
import com.quadetec.ms.sdk.log.Logger;
import com.quadetec.ms.sdk.modules.BLEModule;
import com.quadetec.ms.sdk.modules.FirmwareModule;
import com.quadetec.ms.sdk.modules.OTAModule;
import com.quadetec.ms.sdk.modules.SportModule;
import com.quadetec.ms.sdk.modules.UserModule;

public class MSSDK implements DeviceEventListener, BleCallback, OTACallback {

	/**
	 * Milliseconds FirmwareSendTask sleeps after each accepted chunk, so a 300-chunk image spends
	 * at least 15 seconds in these sleeps alone.
	 */
	private static final long OTA_DELAY = 50;
	private static final String version = "1.6.0";

	/**
	 * Public static settings shared by every MSSDK instance; no code in this class reads or writes
	 * them after their initial values.
	 */
	public static byte SMART_ALARM_1ST_REPEAT = 0;
	public static byte SMART_ALARM_2ND_REPEAT = 0;
	public static byte SMART_ALARM_3RD_REPEAT = 0;

	public static int SMART_ALARM_1ST_HOUR = 0;
	public static int SMART_ALARM_1ST_MINUTE = 0;

	public static int SMART_ALARM_2ND_HOUR = 0;
	public static int SMART_ALARM_2ND_MINUTE = 0;

	public static int SMART_ALARM_3RD_HOUR = 0;
	public static int SMART_ALARM_3RD_MINUTE = 0;

	public static boolean SMART_ALARM_1ST_ENABLE = false;
	public static boolean SMART_ALARM_2ND_ENABLE = false;
	public static boolean SMART_ALARM_3RD_ENABLE = false;

	public static boolean NOTIFICATION_BATTERY = false;

	public static boolean Device_Vibrate = true;
	public static int Device_Sedentary_Minutes = 60;
	public static boolean Device_Sedentary_Notify = false;
	public static boolean Device_Lost_Protect = false;

	public static int Profile_Gender = 0;
	public static int Profile_Posture = 0;
	public static int Profile_Age = 20;
	public static int Profile_Height = 165;// cm
	public static int Profile_Weight = 55;// kg
	public static int Profile_Unit = 0;
	public static int Profile_Target_Steps = 8000;

	public static int Display_Distance = 1;
	public static int Display_Step = 1;
	public static int Display_Lift = 1;
	public static int Display_Rotate = 1;
	public static int Display_Time_Format = 1;
	public static int Display_Calorie = 1;
	public static int Display_Battery = 1;
	public static int Display_Heart_Rate = 1;
	public static int Display_Blood_Pressure = 1;
	public static int Display_LANGUAGE = 1;

	// the bucket that holds the firmware files
	public static String OSS_ENDPOINT = "YOUR_OSS_ENDPOINT";
	public static String OSS_BUCKET = "YOUR_OSS_BUCKET";
	public static String OSS_ACCESS_KEY_ID = "YOUR_OSS_ACCESS_KEY_ID";
	public static String OSS_ACCESS_KEY_SECRET = "YOUR_OSS_ACCESS_KEY_SECRET";

	private DeviceGattManager bleConnection;
	private MSCallbacks mCallback;

	private Context mContext;

	private BLEModule mBLE;
	private UserModule mUser;
	private SportModule mSport;

	private FirmwareTransfer ota;
	private OTAModule mOTA;

	private FirmwareModule mFirmware;

	/**
	 * The connection's callback is set to this before any module exists. Every module except
	 * SportModule gets the same connection, and OTAModule gets the same FirmwareTransfer that
	 * FirmwareSendTask reads, so the firmware loaded through OTAModule is what gets sent.
	 */
	public MSSDK(Context context) {

		Log.d("MSSDK", "sdk version: " + version);
		mContext = context;
		bleConnection = new DeviceGattManager(mContext);
		bleConnection.callback = this;
		ota = new FirmwareTransfer();

		mBLE = new BLEModule(bleConnection);
		mUser = new UserModule(bleConnection);
		mSport = new SportModule();
		mOTA = new OTAModule(bleConnection, ota, mContext);
		mOTA.setCallback(this);
		mFirmware = new FirmwareModule(bleConnection);
		mFirmware.setCallback(this);

	}

	/**
	 * Must be called before any event arrives: every forwarding method dereferences mCallback
	 * without a null check, so an earlier event throws NullPointerException.
	 */
	public void setMSCallbacks(MSCallbacks callback) {
		mCallback = callback;
	}

	public void setDebugEnable(boolean enable) {
		Logger.setDebugEnable(enable);
	}

	public BLEModule getBLEModule() {
		return mBLE;
	}

	public UserModule getUserModule() {
		return mUser;
	}

	public SportModule getSportModule() {
		return mSport;
	}

	public OTAModule getOTAModule() {
		return mOTA;
	}

	public FirmwareModule getFirmwareModule() {
		return mFirmware;
	}

	@Override
	public void doConnectionStateChanged(int newState) {
		// Logs the SDK version on every connection state change as well as on construction.
		Log.d("MSSDK", "sdk version: " + version);
		mCallback.onConnectionStateChanged(newState);
	}

	@Override
	public void doServicesDiscovered(int status, boolean regist) {
		mCallback.onServicesDiscovered(status, regist);
	}

	@Override
	public void doDeviceScanned(BluetoothDevice device) {
		mCallback.onDeviceScanned(device);
	}

	@Override
	public void doRSSIRead(int RSSI) {
		mCallback.onRSSIRead(RSSI);
	}

	@Override
	public void doFirmwareVersionRead(String version, boolean hasOTA,
			boolean hasHeartRate, boolean hasBloodPressure) {
		mCallback.onFirmwareVersionRead(version, hasOTA, hasHeartRate,
				hasBloodPressure);
	}

	@Override
	public void doBatteryRead(int level, int state) {
		mCallback.onBatteryRead(level, state);
	}

	@Override
	public void doStateAndStepsChanged(int state, int steps) {
		mCallback.onStateAndStepsChanged(state, steps);
		
	}
	
	@Override
	public void doSelfieChanged() {
		mCallback.onSelfieChanged();
		
	}

	@Override
	public void doSedentaryChanged() {
		mCallback.onSedentaryChanged();
	}

	@Override
	public void doHeartRateChanged(int heartRate) {
		mCallback.onHeartRateChanged(heartRate);
	}

	@Override
	public void doBloodPressureChanged(int contraction, int relaxation) {
		mCallback.onBloodPressureChanged(contraction, relaxation);
	}
	
	@Override
	public void doBloodOxygen(int bloodOxygen) {
		mCallback.onBloodOxygen(bloodOxygen);
	}

	
	@Override
	public void doSyncHistories(String data, int year, int month, long time) {
		mCallback.onSyncHistories(data, year, month, time);
	}

	@Override
	public void doSyncCurrentState(String data, int year, int month, long time,
			int state) {

		mCallback.onSyncCurrentState(data, year, month, time, state);
	}

	@Override
	public void doSyncEnd() {
		mCallback.onSyncEnd();
	}

	@Override
	public void doHrSyncHistories(String data, int year, long time) {
		mCallback.onHrSyncHistories(data, year, time);
	}

	@Override
	public void doBpSyncHistories(String data, int year, int month, long time) {
		mCallback.onBpSyncHistories(data, year, month, time);
	}
	
	@Override
	public void doBloodOxygenHistories(String data, int year, long time) {
		mCallback.onBloodOxygenHistories(data, year, time);
		
	}

	@Override
	public void doHrBpSyncEnd() {
		mCallback.onHrBpSyncEnd();

		// setTime is called on the shared connection only after the app has received
		// onHrBpSyncEnd.
		bleConnection.setTime();
	}

	@Override
	public void onStartSync() {
		mCallback.onStartSync();
	}

	@Override
	public void doOTAStart() {
		mCallback.onOTAStart();

		// Blocks the calling thread for one second after onOTAStart is delivered and before the
		// send task starts.
		SystemClock.sleep(1000);
		new FirmwareSendTask().execute();
	}

	/**
	 * Sends the loaded firmware on a worker thread: one packet per chunk, then an end packet. ota
	 * is closed on every exit path, so its counters and data are reset afterwards.
	 */
	public final class FirmwareSendTask extends AsyncTask<Void, Void, Void> {

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Void doInBackground(final Void... params) {
			// i only counts iterations; the packet index is ota.chunksSent, which tracks i only
			// when the transfer starts from zero, as close() leaves it.
			for (int i = 0; i < ota.chunkCount; i++) {
				// A rejected chunk closes the transfer and returns at once, so no end packet is
				// sent.
				if (!bleConnection.startOta(ota.buildPacket(ota.chunksSent))) {
					ota.close();
					return null;
				} else {
					ota.chunksSent++;
					SystemClock.sleep(OTA_DELAY);
					publishProgress();
				}
			}

			// end-of-transfer packet: command, last chunk index and its complement
			byte[] endPacket = new byte[6];
			endPacket[0] = 2;
			// -1 stores the byte 0xFF.
			endPacket[1] = -1;
			// Subtraction binds tighter than >> and &, so these bytes split chunkCount - 1 into
			// its low and high byte. With 300 chunks the last index is 299 = 0x012B, which gives
			// 0x2B and 0x01 here and the complements 0xD4 and 0xFE below.
			endPacket[2] = (byte) (ota.chunkCount - 1 & 0xff);
			endPacket[3] = (byte) (ota.chunkCount - 1 >> 8 & 0xff);
			endPacket[4] = (byte) (endPacket[2] ^ 0xff);
			endPacket[5] = (byte) (endPacket[3] ^ 0xff);
			// If the GATT handle, the OTA service or the OTA characteristic is missing, no end
			// packet is written, but ota is still closed below.
			if (bleConnection.gatt != null) {
				BluetoothGattService service = bleConnection.gatt
						.getService(BleUuids.OTA_SERVICE);
				if (service != null) {
					BluetoothGattCharacteristic characteristic = service
							.getCharacteristic(BleUuids.OTA_CHARACTERISTIC);
					if (characteristic != null) {
						if (Logger.debugEnabled) {
							Log.i("MSSDK", "endOTA()");
						}
						characteristic.setValue(endPacket);
						// otaState is set to 3 before the write is issued.
						bleConnection.otaState = 3;
						bleConnection.gatt.writeCharacteristic(characteristic);
					}
				}
			}
			ota.close();
			return null;
		}

		// can use UI thread here
		@Override
		protected void onProgressUpdate(final Void... values) {
			super.onProgressUpdate(values);
		}

		// can use UI thread here
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		// can use UI thread here
		@Override
		protected void onCancelled(final Void result) {
			super.onCancelled(result);
		}

	}

	@Override
	public void doOTAProcess() {
		// Reports progress only when chunksSent is a multiple of ten, including zero, as a
		// fraction of chunkCount. For example, 150 of 300 gives 0.5. A chunkCount of 0 makes 0f/0
		// yield NaN.
		if (ota.chunksSent % 10 == 0)
			mCallback.onOTAProcess((float) ota.chunksSent / ota.chunkCount);
	}

	@Override
	public void doOTAEnd() {
		mCallback.onOTAEnd();
	}

	@Override
	public void _doOTASearched(boolean b) {
		// Only a failed search is forwarded, as onOTAChecked(false); a successful search gives no
		// app callback here.
		if (!b)
			mCallback.onOTAChecked(false);
	}

	@Override
	public void _doOTAChecked(boolean b) {
		mCallback.onOTAChecked(b);
	}

	@Override
	public void _doWeRunConnected(boolean b, String json) {
		mCallback.onWeRunConnected(b, json);
	}

	@Override
	public void _doOTADownloaded(boolean b) {
		mCallback.onOTADownloaded(b);
	}

	@Override
	public void doVastAlarmNameSet(boolean b) {
		mCallback.onVastAlarmNameSet(b);
	}

	@Override
	public void doVastAlarmTimeSet(boolean b) {
		mCallback.onVastAlarmTimeSet(b);
	}

	@Override
	public void doMedicineSet(boolean b) {
		mCallback.onMedicineSet(b);
	}

	/**
	 * Returns the same fixed string that is logged on construction and on connection changes.
	 */
	public String getSDKVersion() {
		return version;
	}

}
