/*
 * STAND-IN: the Bluetooth LE fitness watch. A watch is a device and is not rebuilt here; this plain
 * stand-in lets the project's code run under Robolectric. It is built on Robolectric's Bluetooth
 * shadows: it takes over each BluetoothGatt that DeviceGattManager's connectGatt makes, shows the
 * watch's services, answers later on the main looper (as a phone does), and reacts to the commands
 * DeviceGattManager writes as the watch does. Its data comes from a profile file (stubs/watch.json).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quadetec.ms.sdk.ble.BleUuids;
import com.quadetec.ms.sdk.util.ByteUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Watch extends BluetoothGattCallback {

	/** how long an answer takes to come back over the air */
	static final long LATENCY_MS = 20;
	static final long ADVERTISING_INTERVAL_MS = 500;

	private static final int ACTIVITY_RECORDS_PER_PAGE = 3;
	private static final int SENSOR_RECORDS_PER_PAGE = 2;

	private final JSONObject profile;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	private final Set<UUID> notifying = new HashSet<UUID>();

	private BluetoothGatt gatt;
	private BluetoothGattCallback phone;
	private boolean connected;
	private boolean inRange = true;
	private boolean eventsScheduled;
	private Runnable measurement;

	/** every command the phone wrote on the command characteristic, in order */
	public final List<byte[]> commands = new ArrayList<byte[]>();
	/** the watch's clock as the phone last set it: {year % 100, month, day, hour, minute, second} */
	public byte[] time;
	/** the texts and callers' names the watch showed */
	public final List<String> shown = new ArrayList<String>();
	/** alarm names by alarm number */
	public final Map<Integer, String> alarmNames = new HashMap<Integer, String>();
	/** the medicine reminder schedule, as the last complete set of packets gave it */
	public byte[] medicine;
	/** the firmware the watch installed over the air */
	public byte[] installed;
	private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
	private boolean uploadFailed;
	private int uploadSize;
	private final StringBuilder text = new StringBuilder();
	private final ByteArrayOutputStream schedule = new ByteArrayOutputStream();

	public static JSONObject profile(String path) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
	}

	/** switches the phone's Bluetooth on and puts the watch in its range */
	public static Watch place(Context context, JSONObject profile) throws JSONException {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		return new Watch(adapter, profile);
	}

	private Watch(BluetoothAdapter adapter, JSONObject profile) throws JSONException {
		this.adapter = adapter;
		this.profile = profile;
		device = adapter.getRemoteDevice(profile.getString("address"));
		shadowOf(device).setName(profile.getString("name"));
		shadowOf(device).setGattConnectionInterceptor(this::attach);

		BluetoothGattService cc00 = new BluetoothGattService(BleUuids.MAIN_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		cc00.addCharacteristic(characteristic(BleUuids.UUID_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE));
		cc00.addCharacteristic(characteristic(BleUuids.UUID_CHAR_REALTIME, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		cc00.addCharacteristic(characteristic(BleUuids.UUID_CHAR_SYNC_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		cc00.addCharacteristic(characteristic(BleUuids.UUID_CHAR_BATTERY,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		cc00.addCharacteristic(characteristic(BleUuids.UUID_CHAR_FIRMWARE_VERSION, BluetoothGattCharacteristic.PROPERTY_READ));
		cc00.getCharacteristic(BleUuids.UUID_CHAR_FIRMWARE_VERSION).setValue(bytes(profile.getJSONArray("firmware")));
		cc00.getCharacteristic(BleUuids.UUID_CHAR_BATTERY).setValue(battery(profile.getJSONObject("battery")));
		services.add(cc00);
		services.add(new BluetoothGattService(BleUuids.WERUN_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY));
		if (profile.optString("ota").equals("telink")) {
			BluetoothGattService ota = new BluetoothGattService(BleUuids.OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			ota.addCharacteristic(characteristic(BleUuids.OTA_CHARACTERISTIC,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
			services.add(ota);
		} else if (profile.optString("ota").equals("fd00")) {
			BluetoothGattService ota = new BluetoothGattService(BleUuids.UUID_SERV_DFUTRANSPORT, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			ota.addCharacteristic(characteristic(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
			ota.addCharacteristic(characteristic(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE2, BluetoothGattCharacteristic.PROPERTY_WRITE));
			services.add(ota);
		}
		main.postDelayed(advertising, ADVERTISING_INTERVAL_MS);
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			characteristic.addDescriptor(new BluetoothGattDescriptor(BleUuids.CLIENT_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		return characteristic;
	}

	/** a new link from the phone: stand between the gatt and the phone's callback, and accept it */
	private void attach(BluetoothGatt newGatt) {
		gatt = newGatt;
		phone = shadowOf(newGatt).getGattCallback();
		shadowOf(newGatt).setGattCallback(this);
		for (BluetoothGattService service : services) {
			shadowOf(newGatt).addDiscoverableService(service);
		}
		shadowOf(newGatt).setRssi(profile.optInt("rssi", -60));
		notifying.clear();
		main.postDelayed(() -> {
			if (inRange && gatt == newGatt) {
				connected = true;
				newGatt.connect();
			}
		}, LATENCY_MS);
		if (!eventsScheduled) {
			eventsScheduled = true;
			scheduleEvents();
		}
	}

	// the realtime steps, battery levels and the walk out of range that the profile gives, in ms
	// after the first connection
	private void scheduleEvents() {
		JSONArray steps = profile.optJSONArray("realtimeSteps");
		for (int i = 0; steps != null && i < steps.length(); i++) {
			JSONObject step = steps.optJSONObject(i);
			byte[] value = ByteUtils.concat(new byte[] { 0, 0, (byte) step.optInt("state") }, le(step.optInt("steps"), 4));
			main.postDelayed(() -> notify(BleUuids.UUID_CHAR_REALTIME, value), step.optLong("atMs"));
		}
		JSONArray levels = profile.optJSONArray("batteryNotifications");
		for (int i = 0; levels != null && i < levels.length(); i++) {
			JSONObject level = levels.optJSONObject(i);
			main.postDelayed(() -> notify(BleUuids.UUID_CHAR_BATTERY, battery(level)), level.optLong("atMs"));
		}
		long walkAway = profile.optLong("walkAwayAfterMs");
		if (walkAway > 0) {
			main.postDelayed(this::walkAway, walkAway);
			main.postDelayed(this::comeBack, walkAway + profile.optLong("awayForMs"));
		}
	}

	/** the watch leaves the phone's range: the link drops unasked */
	public void walkAway() {
		inRange = false;
		if (connected) {
			connected = false;
			shadowOf(gatt).notifyDisconnection(device.getAddress());
		}
	}

	public void comeBack() {
		inRange = true;
	}

	// while it is in range and not connected, the watch advertises to every LE scan that runs
	private final Runnable advertising = new Runnable() {
		@Override
		public void run() {
			if (inRange && !connected) {
				for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
						shadowOf(adapter).getLeScanCallbacks())) {
					// Every scan gets the same signal strength, the profile's rssi or -60, whereas
					// a real device's reading varies from one advertisement to the next.
					scan.onLeScan(device, profile.optInt("rssi", -60), new byte[0]);
				}
			}
			main.postDelayed(this, ADVERTISING_INTERVAL_MS);
		}
	};

	private void later(Runnable answer) {
		main.postDelayed(answer, LATENCY_MS);
	}

	// --- what the phone's gatt calls: each answer reaches the phone later ---

	@Override
	public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
		if (newState == BluetoothGatt.STATE_DISCONNECTED) {
			connected = false;
		}
		later(() -> phone.onConnectionStateChange(g, status, newState));
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt g, int status) {
		later(() -> phone.onServicesDiscovered(g, status));
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
		later(() -> phone.onReadRemoteRssi(g, rssi, status));
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
		later(() -> phone.onCharacteristicRead(g, characteristic, status));
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
		UUID uuid = descriptor.getCharacteristic().getUuid();
		if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			notifying.add(uuid);
		} else {
			notifying.remove(uuid);
		}
		later(() -> phone.onDescriptorWrite(g, descriptor, status));
		if (uuid.equals(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE)) {
			// the FD00 transport starts with the watch's version
			notify(uuid, ByteUtils.concat(new byte[] { 0, 0x01 }, bytes(profile.optJSONArray("fd00Version"))));
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
		byte[] value = characteristic.getValue().clone();
		UUID uuid = characteristic.getUuid();
		CountDownLatch answered = new CountDownLatch(1);
		later(() -> {
			characteristic.setValue(value);
			phone.onCharacteristicWrite(g, characteristic, status);
			answered.countDown();
		});
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// a write from another thread (the SDK's firmware sender) returns once its answer has
			// come: the time the sender waits between its writes is time enough on the air
			try {
				answered.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (uuid.equals(BleUuids.UUID_CHAR)) {
			commands.add(value);
		}
		main.postDelayed(() -> written(uuid, value), 2 * LATENCY_MS);
	}

	/** a notification from the watch, when the phone has switched it on */
	void notify(UUID uuid, byte[] value) {
		if (!connected || !notifying.contains(uuid)) {
			return;
		}
		BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
		later(() -> {
			characteristic.setValue(value);
			phone.onCharacteristicChanged(gatt, characteristic);
		});
	}

	private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
		for (BluetoothGattService service : services) {
			if (service.getCharacteristic(uuid) != null) {
				return service.getCharacteristic(uuid);
			}
		}
		return null;
	}

	// --- the watch's protocol on the command characteristic ---

	private void written(UUID uuid, byte[] value) {
		if (uuid.equals(BleUuids.UUID_CHAR)) {
			command(value);
		} else if (uuid.equals(BleUuids.OTA_CHARACTERISTIC)) {
			telink(value);
		} else if (uuid.equals(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE) && value[0] == 0x02) {
			upload.reset();
			uploadSize = (value[1] & 0xFF) | (value[2] & 0xFF) << 8 | (value[3] & 0xFF) << 16 | (value[4] & 0xFF) << 24;
		} else if (uuid.equals(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE) && value[0] == 0x03) {
			install(Arrays.copyOf(upload.toByteArray(), uploadSize));
		} else if (uuid.equals(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE2)) {
			upload.write(value, 0, value.length);
			if (upload.size() >= uploadSize) {
				notify(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE, new byte[] { 0, 0x02, 0x55 });
			}
		}
	}

	// Telink-style OTA: {01 FF} starts; [index low, high, 16 bytes, CRC-16 low, high] a chunk, each
	// checked; {02 FF index ~index} ends, and installs what came when all of it was good
	private void telink(byte[] value) {
		if (value.length == 2 && value[0] == 0x01) {
			upload.reset();
			uploadFailed = false;
		} else if (value.length == 20) {
			int index = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
			int crc = (value[18] & 0xFF) | (value[19] & 0xFF) << 8;
			uploadFailed |= index * 16 != upload.size() || crc != crc16(value, 18);
			upload.write(value, 2, 16);
		} else if (value.length == 6 && value[0] == 0x02) {
			int last = (value[2] & 0xFF) | (value[3] & 0xFF) << 8;
			if (!uploadFailed && (last + 1) * 16 == upload.size() && (byte) (value[2] ^ value[4]) == -1 && (byte) (value[3] ^ value[5]) == -1) {
				install(upload.toByteArray());
			}
		}
	}

	// CRC-16, polynomial 0xA001 (reflected), initial value 0xFFFF
	static int crc16(byte[] data, int length) {
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}

	/** the new firmware is installed, and the watch restarts: the link drops and it comes back */
	private void install(byte[] firmware) {
		installed = firmware;
		walkAway();
		main.postDelayed(this::comeBack, 3000);
	}

	private void command(byte[] value) {
		if (value.length < 2) {
			return;
		}
		int family = value[0] & 0xFF;
		int code = value[1] & 0xFF;
		if (family == 0xF4) {
			sync(code, value.length >= 4 ? (value[2] & 0xFF) | (value[3] & 0xFF) << 8 : 0);
		} else if (family == 0x04 && code == 0x00 && value.length == 8) {
			time = Arrays.copyOfRange(value, 2, 8);
		} else if (family == 0xF3 && value.length >= 3) {
			measure(code, value[2] != 0);
		} else if (family == 0xF2 && value.length == 3 + (value[2] & 0xFF)) {
			shown.add(new String(value, 3, value.length - 3, StandardCharsets.UTF_8)); // the caller's name
		} else if (family == 0xF2 && value.length == 20) {
			text(value);
		} else if (family == 0xF1 && code == 0x03 && value.length >= 4 && value[2] == 0x1C) {
			alarmNames.put(value[3] & 0xFF, new String(value, 4, value.length - 4, StandardCharsets.UTF_16LE).replace("\0", ""));
			if (profile.optBoolean("acknowledgeAlarmNames", true)) {
				notify(BleUuids.UUID_CHAR_REALTIME, new byte[] { (byte) 0xF1, 0x03, 0x1C });
			}
		} else if (family == 0xF1 && code == 0x05 && value.length == 20) {
			medicinePacket(value);
		}
	}

	// F2, app type, length in characters, sequence, then 8 characters as UTF-16LE a packet
	private void text(byte[] value) {
		int length = value[2] & 0xFF;
		int sequence = value[3] & 0xFF;
		if (sequence == 0) {
			text.setLength(0);
		}
		int characters = Math.min(8, length - 8 * sequence);
		text.append(new String(value, 4, 2 * characters, StandardCharsets.UTF_16LE));
		if (8 * sequence + characters == length) {
			shown.add(text.toString());
		}
	}

	// F1 05, packet count, index, then 16 bytes of the schedule a packet; confirmed at the last one
	private void medicinePacket(byte[] value) {
		if (value[3] == 0) {
			schedule.reset();
		}
		schedule.write(value, 4, 16);
		if ((value[3] & 0xFF) == (value[2] & 0xFF) - 1) {
			medicine = schedule.toByteArray();
			notify(BleUuids.UUID_CHAR_REALTIME, new byte[] { (byte) 0xF1, 0x05, 0x01 });
		}
	}

	private void sync(int code, int sequence) {
		try {
			switch (code) {
			case 0x00: // when the last sync was
				notify(BleUuids.UUID_CHAR_REALTIME, ByteUtils.concat(new byte[] { (byte) 0xF4, 0x01 }, date(profile.getString("lastSync"))));
				break;
			case 0x01: // the activity history from its first page
				activityPage(0);
				break;
			case 0x02: // a page acknowledged: the next one, or the current state
				if ((sequence + 1) * ACTIVITY_RECORDS_PER_PAGE < profile.getJSONArray("activity").length()) {
					activityPage(sequence + 1);
				} else {
					JSONObject current = profile.getJSONObject("current");
					notify(BleUuids.UUID_CHAR_REALTIME, ByteUtils.concat(ByteUtils.concat(new byte[] { (byte) 0xF4, 0x03, (byte) current.getInt("activity"), 0, 0 },
							le(current.getInt("steps"), 2)), date(current.getString("time"))));
				}
				break;
			case 0x04: // when the sensor history starts
				notify(BleUuids.UUID_CHAR_REALTIME, ByteUtils.concat(new byte[] { (byte) 0xF4, 0x05 }, date(profile.getString("sensorStart"))));
				break;
			case 0x05:
				sensorPage(0);
				break;
			case 0x06:
				if ((sequence + 1) * SENSOR_RECORDS_PER_PAGE < profile.getJSONArray("sensors").length()) {
					sensorPage(sequence + 1);
				} else {
					notify(BleUuids.UUID_CHAR_REALTIME, new byte[] { (byte) 0xF4, 0x07 });
				}
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			throw new IllegalStateException("watch profile: " + e.getMessage(), e);
		}
	}

	// F4 02, sequence, count, then {activity, minutes since the last sync, steps} a record
	private void activityPage(int sequence) throws JSONException {
		notify(BleUuids.UUID_CHAR_REALTIME, page(0x02, sequence, profile.getJSONArray("activity"), ACTIVITY_RECORDS_PER_PAGE,
				record -> ByteUtils.concat(ByteUtils.concat(new byte[] { (byte) record.getInt(0) }, le(record.getInt(1), 2)), le(record.getInt(2), 2))));
	}

	// F4 06, sequence, count, then {seconds since the sensor start, value, type} a record
	private void sensorPage(int sequence) throws JSONException {
		notify(BleUuids.UUID_CHAR_REALTIME, page(0x06, sequence, profile.getJSONArray("sensors"), SENSOR_RECORDS_PER_PAGE,
				record -> ByteUtils.concat(le(record.getInt(0), 4), new byte[] { (byte) record.getInt(1), (byte) record.getInt(2) })));
	}

	private interface Record {
		byte[] encode(JSONArray record) throws JSONException;
	}

	private static byte[] page(int code, int sequence, JSONArray records, int perPage, Record encoder) throws JSONException {
		int from = sequence * perPage;
		int count = Math.max(0, Math.min(perPage, records.length() - from));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xF4);
		out.write(code);
		out.write(le(sequence, 2), 0, 2);
		out.write(count);
		for (int i = from; i < from + count; i++) {
			byte[] record = encoder.encode(records.getJSONArray(i));
			out.write(record, 0, record.length);
		}
		return out.toByteArray();
	}

	// heart rate: the word 0x0020 with the value at byte 10; blood pressure: F3 14 high low
	private void measure(int code, boolean start) {
		main.removeCallbacks(measurement);
		measurement = null;
		if (!start) {
			return;
		}
		if (code == 0x0A) {
			byte[] value = new byte[11];
			value[0] = 0x20;
			value[10] = (byte) profile.optInt("heartRate");
			measurement = () -> notify(BleUuids.UUID_CHAR_REALTIME, value);
		} else if (code == 0x14) {
			JSONArray pressure = profile.optJSONArray("bloodPressure");
			measurement = () -> notify(BleUuids.UUID_CHAR_REALTIME,
					new byte[] { (byte) 0xF3, 0x14, (byte) pressure.optInt(0), (byte) pressure.optInt(1) });
		}
		if (measurement != null) {
			main.postDelayed(measurement, profile.optLong("measureMs", 3000));
		}
	}

	// --- bytes ---

	/** level at byte 0, charging state at byte 7 */
	static byte[] battery(JSONObject level) {
		return new byte[] { (byte) level.optInt("level"), 0, 0, 0, 0, 0, 0, (byte) level.optInt("state") };
	}

	/** "yyyy-MM-dd HH:mm:ss" as the watch sends it: year % 100, month, day, hour, minute, second */
	static byte[] date(String text) {
		String[] parts = text.split("[- :]");
		byte[] date = new byte[6];
		for (int i = 0; i < 6; i++) {
			date[i] = (byte) (Integer.parseInt(parts[i]) % (i == 0 ? 100 : 256));
		}
		return date;
	}

	static byte[] le(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (value >> (8 * i));
		}
		return bytes;
	}

	static byte[] bytes(JSONArray values) {
		byte[] bytes = new byte[values.length()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) values.optInt(i);
		}
		return bytes;
	}
}
