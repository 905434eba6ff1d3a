/*
 * Scans for, connects to and talks with a Bluetooth LE wearable through one BluetoothGatt, turning
 * its GATT callbacks into calls on a BleCallback. Public methods build byte commands, record the
 * awaited step in pendingOp and write them. onCharacteristicWrite, onCharacteristicChanged and
 * onDescriptorWrite then read pendingOp and a set of ready flags to pick the next write.
 * Notification setup runs as a chain: battery, realtime, sync, then the sync request. Activity and
 * sensor history exchanges are moved on by Handler runnables that poll every 100 ms. Multi-packet
 * jobs keep their packets in lists and send one per acknowledgement, and firmware transfer uses
 * separate services.
 */
package com.quadetec.ms.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;

import com.quadetec.ms.sdk.MSSDK;
import com.quadetec.ms.sdk.log.Logger;
import com.quadetec.ms.sdk.interfaces.BleCallback;
import com.quadetec.ms.sdk.util.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Serves both as the GATT callback handed to connectGatt and as the LeScanCallback handed to
 * startLeScan. Every radio event for this manager therefore arrives at the overridden methods
 * below, on threads chosen by the Bluetooth stack, which need not be the thread the Handlers below
 * were built on.
 */
public final class DeviceGattManager extends BluetoothGattCallback implements BluetoothAdapter.LeScanCallback
{
    /**
     * Values of pendingOp. GATT_NONE means no command is in flight; every multi-packet job and the
     * write-queue replay check for it before starting. GATT_READY is set while the
     * firmware-version read is pending.
     */
    public final static int GATT_NONE = 0;
    public final static int GATT_READY = 1;

    /**
     * pendingOp codes for the activity-sync writes. onCharacteristicWrite maps UUID_CHAR_SYNC_REQ
     * to exchangeReady, UUID_CHAR_EXT_GET to getReady and UUID_CHAR_SYNC_COMP to timeReady, and
     * UUID_CHAR_EXT_COMP ends the exchange. UUID_CHAR_EXT_REQ is only set by the non-legacy sync
     * request and has no case in that switch.
     */
    public final static int UUID_CHAR_EXT_COMP = 1223;
    public final static int UUID_CHAR_EXT_REQ = 121;
    public final static int UUID_CHAR_EXT_GET = 1221;
    public final static int UUID_CHAR_SYNC_REQ = 122;
    public final static int UUID_CHAR_SYNC_COMP = 1222;

    /**
     * pendingOp codes for the three notification-descriptor writes. onDescriptorWrite only moves
     * the chain on when the finished descriptor's characteristic and this code agree.
     */
    public final static int CLIENT_CONFIG_DESCRIPTOR_BATTERY = 9;
    public final static int CLIENT_CONFIG_DESCRIPTOR_REALTIME = 10;
    public final static int CLIENT_CONFIG_DESCRIPTOR_SYNC = 11;

    /**
     * pendingOp after setTime. Its write completion simply returns pendingOp to GATT_NONE, which
     * lets queued writes be replayed.
     */
    public final static int SYNC_SET = 14;

    /**
     * pendingOp codes for the sensor-history exchange, used in this order: HR_SYNC_START for the
     * {0xF4, 0x04} start write, BP_SYNC_END for the {0xF4, 0x05} request, BO_SYNC_END for the
     * {0xF4, 0x06} acknowledgement and HR_SYNC_END for the closing {0xF4, 0x07}.
     */
    public final static int HR_SYNC_END = 134;
    public final static int BO_SYNC_END = 133;
    public final static int BP_SYNC_END = 132;
    public final static int HR_SYNC_START = 131;

    /**
     * pendingOp while textPacket is being written, one packet per write completion.
     */
    public final static int TEXT_PUSH = 41;

    /**
     * pendingOp codes for an alarm-packet job. onCharacteristicWrite checks the written header for
     * type 28 under VAST_ALARM_NAME_SET, or for type 29 under VAST_ALARM_TIME_SET, before
     * scheduling vastAlarmRunnable.
     */
    public final static int VAST_ALARM_NAME_SET = 51;
    public final static int VAST_ALARM_TIME_SET = 52;

    /**
     * pendingOp while medicineArray is being sent packet by packet.
     */
    public final static int ALERT_ON_OFF = 53;

    /**
     * pendingOp after setVibrate. Its write completion starts the notification chain through
     * setBatteryNotification(true).
     */
    public final static int VIBRATOR = 3;

    /**
     * Value of the id argument that makes writeCallerName treat the name as a phone number and
     * look it up in the contacts.
     */
    public final static int TYPE_INCOMING_CALL = 1;

    /**
     * Mirror of the last BluetoothProfile state passed to the callback; it is set only in
     * onConnectionStateChange.
     */
    public int connectionState = 0;

    /**
     * Single slot naming the command whose completion is awaited. Callbacks branch on it, so if a
     * second command starts before the first completes, the code is overwritten and the first
     * completion is handled as if it belonged to the second.
     */
    public int pendingOp = 0;

    /**
     * Nonzero while a firmware transfer is under way: requestSync, writeCharacteristicOrQueue and
     * every sync send helper act only while it is 0. startOta sets 2, onCharacteristicWrite
     * reports 1, 2 and 3 as OTA start, progress and end, and onConnectionStateChange returns it to
     * 0.
     */
    public int otaState = 0;

    /**
     * Set by onServicesDiscovered: TYPE_MXD when the OTA service is met first, TYPE_DFU when the
     * DFU transport service is, otherwise GATT_NONE.
     */
    public int serviceType = 0;

    public final static int TYPE_MXD = 1;
    public final static int TYPE_DFU = 2;

    /**
     * Parses the date strings built from notification bytes, in the phone's default time zone. The
     * year arrives as one byte and gets "20" put in front of it before parsing.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private Context mContext;

    /**
     * Receiver of every event. It is called without null checks, so it must be assigned before a
     * scan or connection produces callbacks.
     */
    public BleCallback callback;

    /**
     * Becomes true once the sync-notification descriptor write completes. While it is true, each
     * read and descriptor-write completion resets pendingOp, so do write completions for codes
     * outside the sync and packet-job list, and the ends of a sync skip setTime.
     */
    private boolean syncEnabled = false;

    /**
     * Chooses the requestSync payload. It is true after each connection change and is recomputed
     * by the firmware read, where a second version part above 73 in hex keeps it true.
     */
    private boolean legacyProtocol = true;

    /**
     * Capability bits 0 to 3 of byte 15 of the firmware-version characteristic, in the order MHRV,
     * HR, Invis, BP. isSupportInvis decides whether a sensor-history exchange follows the activity
     * sync.
     */
    private boolean isSupportMHRV = false;

    private boolean isSupportHR = false;

    private boolean isSupportBP = false;

    private boolean isSupportInvis = false;

    /**
     * Set when the battery descriptor write completes. Once it is true,
     * setBatteryNotification(true) skips the battery step and starts at the realtime step.
     */
    private boolean periodicSensorNotificationEnabled = false;

    /**
     * Set when the sync-notification descriptor write completes. requestSync writes the sync
     * command only when this flag and realtimeNotificationEnabled are both true.
     */
    private boolean syncNotificationEnabled = false;

    /**
     * Set when the realtime descriptor write completes. setRealtimeNotification then goes straight
     * to the sync step.
     */
    private boolean realtimeNotificationEnabled = false;

    private BluetoothManager bluetoothManager;

    /**
     * Obtained once in the constructor. connect and scanStarter use it to check whether Bluetooth
     * is on.
     */
    public BluetoothAdapter adapter;

    /**
     * Address that onLeScan connects to while scanning is true; other devices seen during that
     * time are ignored.
     */
    public String targetAddress = "";

    /**
     * True while scanStarter's scan cycle runs. It switches onLeScan from reporting devices to
     * connecting to targetAddress.
     */
    public boolean scanning = false;

    /**
     * Static, so shared by every instance. It is filled from the device after service discovery
     * and cleared on each connection change.
     */
    public static String deviceAddress = "";

    /**
     * Static and shared. onCharacteristicRead sets it, isSupportedVersion checks it through
     * setIncomingOn, and a connection change clears it.
     */
    public static String firmwareVersion = "";

    /**
     * Epoch milliseconds at which the device's activity history starts. History offsets are
     * minutes added to it, and 0 means no base time is known.
     */
    private long lastSyncTime = 0;

    /**
     * Activity-sync handshake flags. Each is set by onCharacteristicWrite when the matching
     * command write completes, cleared by the send helper just before it writes, and polled by a
     * runnable that decides when the next command may go out.
     */
    private boolean exchangeReady = false;

    private boolean getReady = false;

    private boolean timeReady = false;

    private boolean completeReady = false;

    /**
     * Set by the opcode 0x02 history notification. It makes currentStateRunnable wait on timeReady
     * rather than getReady.
     */
    private boolean syncCompleted = false;

    /**
     * Record total from the last opcode 0x02 notification; it is echoed back as the count in the
     * history acknowledgement.
     */
    private int totalSyncArray = 0;

    /**
     * Epoch milliseconds at which the sensor history starts. Record times are seconds added to it,
     * and while it is 0, sensor records are dropped.
     */
    private long sensorSyncTime = 0;

    /**
     * Sensor-sync counterparts of the activity flags. They are set when the HR_SYNC_START,
     * BP_SYNC_END and BO_SYNC_END writes complete, respectively, and are polled by bpRunnable,
     * bloodOxygenRunnable and hrRunnable.
     */
    private boolean sensorExchangeReady = false;

    private boolean sensorGetReady = false;

    private boolean sensorTimeReady = false;

    private boolean sensorCompleteReady = false;

    /**
     * Set by the opcode 0x06 notification. It makes hrRunnable wait on sensorTimeReady instead of
     * sensorGetReady.
     */
    private boolean boSyncComplete = false;

    /**
     * Record total from the last opcode 0x06 notification; it is sent back in the sensor
     * acknowledgement.
     */
    private int totalBoSyncedArray = 0;

    /**
     * Packets of the current text push. Each holds 0xF2, a type byte, the full text length, the
     * packet index, then the encoded text bytes, zero-padded to at least 16.
     */
    private ArrayList<byte[]> textPacket = new ArrayList<byte[]>();

    /**
     * Number of packets in textPacket when the push started; textIndex counts completed writes
     * toward it.
     */
    private int totalTextArray = 0;

    private int textIndex = 0;

    private int tempCode = -1;

    private String tempText = null;

    /**
     * Alarm packets waiting to be sent, written one at a time by vastAlarmRunnable as the device
     * acknowledges each one.
     */
    public ArrayList<byte[]> vastAlarmArray = new ArrayList<byte[]>();

    public int totalVastAlarmArray = 0;

    private int vastAlarmIndex = 0;

    /**
     * Set when the device notifies an 0xF1 acknowledgement of type 28 or 29. vastAlarmRunnable
     * moves to the next packet only while it is set, and clears it after each move.
     */
    private boolean isWriteVastAlarmIssue = false;

    /**
     * Counts 10 ms waits for that acknowledgement. It is not reset between packets, so the whole
     * job gets at most 500 waits, about 5 seconds.
     */
    private int checkVastAlarmIssueCounter = 0;

    /**
     * Medicine schedule packets of 20 bytes each, moved through by medicineRunnable.
     */
    private ArrayList<byte[]> medicineArray = new ArrayList<byte[]>();

    private int totalMedicineArray = 0;

    private int medicineArrayIndex = 0;

    /**
     * Set to true when a medicine job starts and kept until the job is cleared, so
     * medicineRunnable advances on every qualifying write completion.
     */
    private boolean isWriteMedicineIssue = false;

    private int medicineReceiver = 0;

    /**
     * Set by requestSync and reset by connect. onDescriptorWrite calls requestSync at the end of
     * the notification chain only while it is false.
     */
    private boolean writing = false;

    /**
     * Current connection. connect assigns it asynchronously, and onConnectionStateChange closes
     * and nulls it on any change that is not a successful connect.
     */
    public BluetoothGatt gatt;

    /**
     * Body bytes written so far over the DFU transport; compared with otaSize to pick the next
     * chunk or to send the checksum.
     */
    public int dataSent;

    /**
     * Body size taken from the firmware header and written by the OtaHeader constructor.
     */
    public int otaSize;

    /**
     * Firmware image for the DFU transport. It must hold the image with its 16-byte header before
     * isFileValid runs, and it is replaced by the body alone once the size command is
     * acknowledged.
     */
    public byte[] ota;

    /**
     * Writes that gatt.writeCharacteristic refused, stored as maps keyed "service", "characteris"
     * and "value". onCharacteristicWrite replays the oldest one after any completion that leaves
     * pendingOp at GATT_NONE.
     */
    private ArrayList<HashMap<String, Object>> writeQueue = new ArrayList<HashMap<String, Object>>();

    /**
     * Device version from the DFU transport notification. Together with headerInfo it feeds
     * isFileValid and sendVersionInfo.
     */
    private VersionInfo versionInfo;

    private OtaHeader headerInfo;


    /**
     * Every Handler field is built with new Handler() during construction, so the object must be
     * created on a thread that has a Looper. All polling runnables then run on that looper.
     */
    public DeviceGattManager(Context context)
    {
        this.mContext = context;

        if(Logger.debugEnabled)
        {
            Log.i("", "initBluetooth()");
        }

        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
    }

    /**
     * Does nothing when the adapter is off. Otherwise the connect is posted to the main looper, so
     * gatt is still unset when this returns, and the outcome arrives in onConnectionStateChange.
     */
    public final void connect(final BluetoothDevice device)
    {
        if(adapter.isEnabled())
        {
            if(Logger.debugEnabled)
            {
                Log.i("", "connect() - address = " + device.getAddress());
            }

            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public final void run()
                {
                    // Cleared so that the notification chain of the new connection may issue
                    // requestSync again.
                    writing = false;
                    gatt = device.connectGatt(mContext, false, DeviceGattManager.this);
                }
            });
        }
    }

    /**
     * Returns null until the posted connectGatt has run, and again after a disconnect has nulled
     * gatt.
     */
    public final BluetoothDevice getConnectedDevice()
    {
        if(this.gatt == null)
        {
            return null;
        }
        else
        {
            if(Logger.debugEnabled)
            {
                Log.i("", "getConnectedDevice() - address : " + gatt.getDevice().getAddress());
            }

            return gatt.getDevice();
        }
    }

    public final void stopScan()
    {
        if(Logger.debugEnabled)
        {
            Log.i("", "stopScan()");
        }

        if(adapter != null)
        {
            adapter.stopLeScan(this);
        }
    }

    /**
     * True when no device is connected or its name is null. False only for a connected device
     * reporting an empty name, which setIncomingOn answers with an empty command.
     */
    public final boolean deviceContainsName()
    {
        if(this.getConnectedDevice() != null)
        {
            if(this.getConnectedDevice().getName() != null && this.getConnectedDevice().getName().equals(""))
            {
                return false;
            }
        }

        return true;
    }

    public static boolean isSupportedVersion(String version)
    {
        if(version.equals(""))
        {
            return false;
        }
        else
        {
            String[] component = version.split("\\.");
            if(component.length != 4)
            {
                return false;
            }
            else
            {
                return Integer.parseInt(component[1], 16) >= 80;
            }
        }
    }

    /**
     * First link of the notification chain. When enable is true and battery notifications are
     * already on, it jumps to setRealtimeNotification and returns true whatever that returns.
     * Otherwise it writes the battery descriptor, and onDescriptorWrite continues with the
     * realtime and sync descriptors and finally requestSync.
     */
    public final boolean setBatteryNotification(boolean enable)
    {
        if(this.gatt == null)
        {
            return false;
        }
        else
        {
            if(periodicSensorNotificationEnabled && enable)
            {
                setRealtimeNotification();
            }
            else
            {
                BluetoothGattService gattService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
                if(gattService == null)
                {
                    return false;
                }
                else
                {
                    BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(BleUuids.UUID_CHAR_BATTERY);
                    if(characteristic == null)
                    {
                        return false;
                    }
                    else
                    {
                        if(Logger.debugEnabled)
                        {
                            Log.i("", "setBatteryNotification() - " + String.valueOf(enable));
                        }

                        // Set before the write so onDescriptorWrite can tell this descriptor's
                        // completion apart from the other two.
                        pendingOp = CLIENT_CONFIG_DESCRIPTOR_BATTERY;

                        // setCharacteristicNotification only turns on local delivery; the
                        // descriptor write below is what asks the peripheral to send
                        // notifications.
                        this.gatt.setCharacteristicNotification(characteristic, enable);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG);

                        if(descriptor == null)
                        {
                            return false;
                        }
                        else
                        {
                            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                            return this.gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }

            // Reached only after the realtime jump, so its true reflects nothing about that call's
            // outcome.
            return true;
        }
    }

    /**
     * Second link of the chain. If realtime notifications are already on, it moves straight to the
     * sync descriptor and returns true regardless. Otherwise its completion in onDescriptorWrite
     * calls setSyncNotification.
     */
    private boolean setRealtimeNotification()
    {
        if(this.gatt == null)
        {
            return false;
        }
        else
        {
            if(this.realtimeNotificationEnabled)
            {
                setSyncNotification();
            }
            else
            {
                BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
                if(bluetoothService == null)
                {
                    return false;
                }
                else
                {
                    BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR_REALTIME);
                    if(characteristic == null)
                    {
                        return false;
                    }
                    else
                    {
                        if(Logger.debugEnabled)
                        {
                            Log.i("", "setRealtimeNotification() - true");
                        }

                        pendingOp = CLIENT_CONFIG_DESCRIPTOR_REALTIME;

                        this.gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG);

                        if(descriptor == null)
                        {
                            return false;
                        }
                        else
                        {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                            return this.gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Last descriptor link. When already enabled it returns true with no descriptor write, so no
     * onDescriptorWrite follows and requestSync is not triggered from here.
     */
    private boolean setSyncNotification()
    {
        if(this.gatt == null)
        {
            return false;
        }
        else
        {
            if(this.syncNotificationEnabled)
            {
                return true;
            }
            else
            {
                BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
                if(bluetoothService == null)
                {
                    return false;
                }
                else
                {
                    BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR_SYNC_NOTIFY);
                    if(characteristic == null)
                    {
                        return false;
                    }
                    else
                    {
                        if(Logger.debugEnabled)
                        {
                            Log.i("", "setSyncNotification() - true");
                        }

                        pendingOp = CLIENT_CONFIG_DESCRIPTOR_SYNC;

                        this.gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG);

                        if(descriptor == null)
                        {
                            return false;
                        }
                        else
                        {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                            return this.gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works through the notification chain before syncing. With realtime notifications off it only
     * starts that descriptor write; with sync notifications off it only writes that descriptor;
     * only when both are on does it write the sync command. It refuses during a firmware transfer,
     * and true means a write was accepted, not that a sync ran.
     */
    public final boolean requestSync()
    {
        if(this.gatt != null && otaState == 0)
        {
            if(!realtimeNotificationEnabled)
            {
                return setRealtimeNotification();
            }
            else if(!syncNotificationEnabled)
            {
                return setSyncNotification();
            }
            else
            {
                BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
                if(bluetoothService == null)
                {
                    return false;
                }
                else
                {
                    BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);
                    if(characteristic == null)
                    {
                        return false;
                    }
                    else
                    {
                        if(Logger.debugEnabled)
                        {
                            Log.i("", "requestSync()");
                        }

                        // Legacy devices get {0xF4, 0x00} with pendingOp UUID_CHAR_SYNC_REQ, whose
                        // completion sets exchangeReady for syncStartRunnable. Others get an empty
                        // value under UUID_CHAR_EXT_REQ, a code that onCharacteristicWrite's
                        // switch has no case for.
                        if(legacyProtocol)
                        {
                            characteristic.setValue(new byte[]{(byte) 244, 0});
                            pendingOp = UUID_CHAR_SYNC_REQ;
                        }
                        else
                        {
                            characteristic.setValue(new byte[]{});
                            pendingOp = UUID_CHAR_EXT_REQ;
                        }

                        // Stops onDescriptorWrite from issuing another sync request on this
                        // connection.
                        writing = true;

                        return this.gatt.writeCharacteristic(characteristic);
                    }
                }
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Cancels the activity pollers before clearing their flags, so a poll already posted cannot
     * send the next command of an abandoned exchange.
     */
    private void clearSyncVariables()
    {
        syncStartHandler.removeCallbacks(syncStartRunnable);
        historyHandler.removeCallbacks(historyRunnable);
        currentStateHandler.removeCallbacks(currentStateRunnable);
        exchangeReady = false;
        getReady = false;
        timeReady = false;
        completeReady = false;
        syncCompleted = false;
        totalSyncArray = 0;
    }

    /**
     * Sensor-sync counterpart of clearSyncVariables; it also cancels its three pollers first.
     */
    private void clearSensorSyncVariables()
    {
        bpHandler.removeCallbacks(bpRunnable);
        bloodOxygenHandler.removeCallbacks(bloodOxygenRunnable);
        hrHandler.removeCallbacks(hrRunnable);
        sensorExchangeReady = false;
        sensorGetReady = false;
        sensorTimeReady = false;
        sensorCompleteReady = false;
        boSyncComplete = false;
        totalBoSyncedArray = 0;
    }

    /**
     * Writes to any service and characteristic. When the stack refuses the write, the value is
     * queued and the method still returns true. False therefore means only no connection, a
     * firmware transfer in progress, or a missing service or characteristic. Queued values are
     * resent from onCharacteristicWrite, one per completion, once pendingOp is GATT_NONE, and a
     * refused resend is queued again at the end.
     */
    public final boolean writeCharacteristicOrQueue(BluetoothGatt gatt, UUID serv, UUID char_id, byte[] b)
    {
        if(gatt != null && otaState == 0)
        {
            BluetoothGattService bluetoothService = gatt.getService(serv);
            if(bluetoothService == null)
            {
                return false;
            }
            else
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(char_id);
                if(characteristic == null)
                {
                    return false;
                }
                else
                {
                    characteristic.setValue(b);
                    if(!gatt.writeCharacteristic(characteristic))
                    {
                        // These keys must match the ones the replay in onCharacteristicWrite reads
                        // back.
                        HashMap<String, Object> dict = new HashMap<String, Object>();
                        dict.put("service", serv);
                        dict.put("characteris", char_id);
                        dict.put("value", b);
                        writeQueue.add(dict);
                    }

                    return true;
                }
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * The enable argument only appears in the log; the device always gets an empty value. Setting
     * VIBRATOR makes the write completion call setBatteryNotification(true), which is how
     * readBatteryLevel's result leads into the notification chain.
     */
    public final boolean setVibrate(boolean enable)
    {
        if(Logger.debugEnabled)
        {
            Log.i("", "setVibrate() - " + String.valueOf(enable));
        }

        boolean result = writeCharacteristicOrQueue(this.gatt, BleUuids.MAIN_SERVICE_UUID, BleUuids.UUID_CHAR, new byte[]{});

        if(result)
        {
            pendingOp = VIBRATOR;
        }

        return result;
    }

    /**
     * Builds one packet per map entry, {0xF1, 3, 28, number} followed by the name bytes, and sends
     * the first; vastAlarmRunnable sends the rest as the device acknowledges each one. Each entry
     * needs an Integer under "vast_alarm_number" and a String under "vast_alarm_name", or the
     * casts or the length call throw. Any earlier alarm job is discarded first.
     */
    public final boolean setVastAlarmName(ArrayList<HashMap<String, Object>> alarmMap)
    {
        clearVastAlarmVariables();
        int j;

        if(this.gatt == null)
        {
            return false;
        }
        else
        {
            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService == null)
            {
                return false;
            }
            else
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);
                if(characteristic == null)
                {
                    return false;
                }
                else
                {
                    for(j = 0; j < alarmMap.size(); j++)
                    {
                        int number = ((Integer) alarmMap.get(j).get("vast_alarm_number")).intValue();
                        String string = (String) alarmMap.get(j).get("vast_alarm_name");

                        // An empty name leaves frame2 as 16 zero bytes, so the packet is 20 bytes.
                        byte[] upperFrames = new byte[]{(byte) 241, 3, 28}, frame1 = new byte[]{(byte) number}, frame2 = new byte[16];

                        if(string.length() != 0)
                        {
                            try
                            {
                                frame2 = string.getBytes("Unicode");
                            }
                            catch(UnsupportedEncodingException e)
                            {
                                if(Logger.debugEnabled)
                                {
                                    Log.i("", "setSingleVastAlarmName() - cannot parsing String \"name\" to Unicode.");
                                }

                                return false;
                            }

                            frame2 = ByteUtils.swapBytePairs(frame2);
                            // The encoded bytes, minus the first two, become the name field. It is
                            // zero-padded to 16 bytes when shorter and not cut when longer, so a
                            // long name gives a packet over 20 bytes.
                            frame2 = Arrays.copyOfRange(frame2, 2, frame2.length);

                            if(frame2.length < 16)
                            {
                                byte[] padding = new byte[16 - frame2.length];
                                frame2 = ByteUtils.concat(frame2, padding);
                            }
                        }

                        upperFrames = ByteUtils.concat(upperFrames, frame1);

                        byte[] writeValue = ByteUtils.concat(upperFrames, frame2);

                        // This value is overwritten on each pass; the bytes actually sent are the
                        // stored packets, passed to writeCharacteristic.
                        characteristic.setValue(writeValue);
                        vastAlarmArray.add(writeValue);
                    }

                    // Starts only when no other command is pending and at least one packet was
                    // built. Otherwise, as for an empty list, the packets are discarded and false
                    // is returned.
                    if(pendingOp == 0 && vastAlarmArray.size() != 0)
                    {
                        totalVastAlarmArray = vastAlarmArray.size();
                        pendingOp = VAST_ALARM_NAME_SET;

                        return writeCharacteristic(BleUuids.UUID_CHAR, vastAlarmArray.get(0));
                    }
                    else
                    {
                        clearVastAlarmVariables();

                        return false;
                    }
                }
            }
        }
    }

    /**
     * Created at construction, so vastAlarmRunnable runs on the constructing thread's looper.
     */
    private Handler vastAlarmHandler = new Handler();

    /**
     * Moves the alarm job forward. onCharacteristicWrite posts it 10 ms after each packet write
     * whose header matches, and it waits in 10 ms steps until onCharacteristicChanged sets
     * isWriteVastAlarmIssue. Then it writes the next packet or, after the last one, reports
     * success; running out of 500 waits reports failure.
     */
    private Runnable vastAlarmRunnable = new Runnable()
    {
        public final void run()
        {
            // Captured before pendingOp is reset, so the callback still learns which kind of job
            // finished.
            int tempPendingOp = pendingOp;

            if(isWriteVastAlarmIssue)
            {
                vastAlarmHandler.removeCallbacks(vastAlarmRunnable);
                vastAlarmIndex++;
                isWriteVastAlarmIssue = false;

                // Example: two entries give totalVastAlarmArray 2. The second acknowledgement
                // raises the index to 2, which ends the job.
                if(vastAlarmIndex == totalVastAlarmArray)
                {
                    clearVastAlarmVariables();
                    pendingOp = GATT_NONE;

                    if(tempPendingOp == VAST_ALARM_NAME_SET)
                    {
                        callback.doVastAlarmNameSet(true);
                    }
                    else if(tempPendingOp == VAST_ALARM_TIME_SET)
                    {
                        callback.doVastAlarmTimeSet(true);
                    }
                }
                else
                {
                    // Skips the write if the list was emptied while this runnable waited.
                    if(vastAlarmArray.size() > vastAlarmIndex)
                    {
                        writeCharacteristic(BleUuids.UUID_CHAR, vastAlarmArray.get(vastAlarmIndex));
                    }
                }
            }
            else
            {
                vastAlarmHandler.removeCallbacks(vastAlarmRunnable);
                checkVastAlarmIssueCounter++;

                if(checkVastAlarmIssueCounter >= 500)
                {
                    clearVastAlarmVariables();
                    pendingOp = GATT_NONE;

                    if(tempPendingOp == VAST_ALARM_NAME_SET)
                    {
                        callback.doVastAlarmNameSet(false);
                    }
                    else if(tempPendingOp == VAST_ALARM_TIME_SET)
                    {
                        callback.doVastAlarmTimeSet(false);
                    }
                }
                else
                {
                    vastAlarmHandler.postDelayed(vastAlarmRunnable, 10);
                }
            }
        }
    };

    /**
     * Writes {4, 0, year mod 2000, month, day, hour, minute, second} taken from the phone clock.
     * Calendar.MONTH counts from 0, so 1 is added. It is called at the end of each sync when
     * syncEnabled is false.
     */
    public final boolean setTime()
    {
        if(Logger.debugEnabled)
        {
            Log.i("", "setTime() - " + System.currentTimeMillis());
        }

        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(System.currentTimeMillis());

        byte[] timeOffset = new byte[]{4, 0, (byte) (calendar.get(Calendar.YEAR) % 2000), (byte) (calendar.get(Calendar.MONTH) + 1), (byte) (calendar.get(Calendar.DAY_OF_MONTH)), (byte) (calendar.get(Calendar.HOUR_OF_DAY)), (byte) (calendar.get(Calendar.MINUTE)), (byte) (calendar.get(Calendar.SECOND))};

        boolean result = writeCharacteristicOrQueue(this.gatt, BleUuids.MAIN_SERVICE_UUID, BleUuids.UUID_CHAR, timeOffset);

        if(result)
        {
            // Set only when the write was accepted or queued; the completion returns pendingOp to
            // GATT_NONE.
            pendingOp = SYNC_SET;
        }

        return result;
    }

    /**
     * Chooses the incoming-call format. A device with an empty name gets an empty command.
     * Firmware that passes isSupportedVersion gets multi-packet text through writeContactName.
     * Anything else gets a single packet from writeCallerName.
     */
    public final boolean setIncomingOn(String name, int id)
    {
        if(gatt == null)
        {
            return false;
        }
        else
        {
            if(Logger.debugEnabled)
            {
                Log.i("", "setIncomingOn()");
            }

            if(!deviceContainsName())
            {
                return sendEmptyCommand(gatt);
            }
            else
            {
                if(isSupportedVersion(firmwareVersion))
                {
                    return writeContactName(name, id);
                }
                else
                {
                    return writeCallerName(gatt, name, id);
                }
            }
        }
    }

    /**
     * Splits the schedule into 16-byte chunks, each wrapped as {0xF1, 5, packet count, packet
     * index, 16 data bytes} with unused data bytes left as 0xFF. It then sends the first packet;
     * medicineRunnable sends the others.
     */
    public final boolean setMedicineRemind(byte[] schedule)
    {
        if(gatt == null)
        {
            return false;
        }
        else
        {
            if(Logger.debugEnabled)
            {
                Log.i("", "setMedicineRemind");
            }

            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService == null)
            {
                return false;
            }
            else
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);
                if(characteristic == null)
                {
                    return false;
                }
                else
                {
                    // Ceiling of length / 16. A 40-byte schedule gives (39 / 16) + 1 = 3 packets,
                    // carrying bytes 0-15, 16-31 and 32-39, with the last padded by eight 0xFF. An
                    // empty schedule gives (-1 / 16) + 1 = 1 packet of pure 0xFF, since Java
                    // division truncates toward zero.
                    byte preTotalIndex = (byte) (((schedule.length - 1) / 16) + 1);
                    byte preCurrentIndex = 0;

                    for(int i = 0; i < preTotalIndex; i++)
                    {
                        byte[] packet = new byte[20];

                        for(int k = 0; k < 20; k++)
                        {
                            packet[k] = (byte) 255;
                        }

                        packet[0] = (byte) 241;
                        packet[1] = (byte) 5;
                        packet[2] = preTotalIndex;
                        packet[3] = preCurrentIndex;

                        if((i * 16) + 16 > schedule.length)
                        {
                            System.arraycopy(schedule, i * 16, packet, 4, schedule.length - (i * 16));
                        }
                        else
                        {
                            System.arraycopy(schedule, i * 16, packet, 4, 16);
                        }

                        medicineArray.add(packet);
                        preCurrentIndex = (byte) (preCurrentIndex + 1);
                    }

                    // Runs only when nothing else is pending; otherwise the new packets are
                    // dropped and false is returned.
                    if(pendingOp == GATT_NONE && medicineArray.size() != 0)
                    {
                        totalMedicineArray = medicineArray.size();
                        pendingOp = ALERT_ON_OFF;
                        // Set up front so medicineRunnable advances on each accepted write
                        // completion without waiting for a device notification.
                        isWriteMedicineIssue = true;

                        return writeCharacteristic(BleUuids.UUID_CHAR, medicineArray.get(0));
                    }
                    else
                    {
                        clearMedicineVariables();

                        return false;
                    }
                }
            }
        }
    }

    /**
     * Writes an empty value to the main characteristic. It is the fallback whenever a caller name
     * cannot be built.
     */
    private static boolean sendEmptyCommand(BluetoothGatt gatt)
    {
        if(gatt == null)
        {
            return false;
        }
        else
        {
            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService == null)
            {
                return false;
            }
            else
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);

                if(characteristic == null)
                {
                    return false;
                }
                else
                {
                    characteristic.setValue(new byte[]{});

                    return gatt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * Sends {0xF2, 1, length, body}, where body starts as name.getBytes() in the platform default
     * charset. For TYPE_INCOMING_CALL the name is taken as a phone number and looked up in the
     * contacts. On the first number match, ignoring spaces, the contact's display name replaces it
     * if every byte passes the check below. A null name returns false.
     */
    private boolean writeCallerName(BluetoothGatt gatt, String name, int id)
    {
        if(name == null)
        {
            return false;
        }
        else
        {
            byte[] preCommand = new byte[]{(byte) 242};
            byte[] packetType = new byte[]{(byte) 0x01};
            byte[] length = new byte[]{(byte) name.length()};
            byte[] body = name.getBytes();

            if(id == TYPE_INCOMING_CALL)
            {
                Cursor phones = null;
                try
                {
                    // Querying contacts throws SecurityException without contact permission. That
                    // case, a null column value and a closed cursor are all answered with an empty
                    // command by the catches below.
                    phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

                    if(phones != null)
                    {
                        phones.moveToFirst();

                        if(phones.getCount() > 0)
                        {
                            for(int i = 0; i < phones.getCount(); i++)
                            {
                                String string = phones.getString(phones.getColumnIndex("display_name"));
                                String stringTwo = phones.getString(phones.getColumnIndex("data1")).replace(" ", "");

                                string = string.trim();

                                if(name.equals(stringTwo))
                                {
                                    boolean flag = true;
                                    int maxLength = 0;
                                    List<Byte> tempBytes = new ArrayList<Byte>();

                                    try
                                    {
                                        byte[] temp = string.getBytes("");

                                        // Bytes below 0x80 are copied one by one while maxLength
                                        // is at most 16. A byte with the top bit set must be
                                        // followed by another such byte, and their big-endian
                                        // value must lie in 0xB0A1..0xF7FE; such pairs are copied
                                        // while maxLength is at most 15 and skipped after that.
                                        // Anything else abandons the display name. Either way the
                                        // body stays at 17 bytes or fewer.
                                        for(int j = 0; j < temp.length; j++)
                                        {
                                            byte compareOne = (byte) ((temp[j] >> 7) & 0x1);

                                            if(compareOne == 1)
                                            {
                                                j++;

                                                byte compareTwo = (byte) ((temp[j] >> 7) & 0x1);

                                                if(compareTwo == 1)
                                                {
                                                    byte[] compareStringArr = Arrays.copyOfRange(temp, j - 1, j + 1);
                                                    // Example: bytes 0xB0 then 0xA1 give (0xB0 << 8) +
                                                    // 0xA1 = 0xB0A1, the lowest value accepted.
                                                    int compareIntValue = (compareStringArr[1] & 0xFF) + ((compareStringArr[0] & 0xFF) << 8);

                                                    if(0xB0A1 <= compareIntValue && compareIntValue <= 0xf7fe)
                                                    {
                                                        if(maxLength <= 15)
                                                        {
                                                            maxLength += 2;
                                                            tempBytes.add(temp[j - 1]);
                                                            tempBytes.add(temp[j]);
                                                        }

                                                        continue;
                                                    }
                                                    else
                                                    {
                                                        tempBytes.clear();
                                                    }
                                                }
                                                else
                                                {
                                                    tempBytes.clear();
                                                }

                                                // unsupported character: keep the original number
                                                flag = false;
                                                maxLength = 0;
                                                break;
                                            }

                                            if(maxLength <= 16)
                                            {
                                                maxLength += 1;
                                                tempBytes.add(temp[j]);
                                            }
                                        }
                                    }
                                    catch(UnsupportedEncodingException e)
                                    {
                                        return sendEmptyCommand(this.gatt);
                                    }

                                    // Only a display name whose bytes all passed replaces body and
                                    // length; otherwise the original number bytes are sent.
                                    if(flag)
                                    {
                                        body = new byte[maxLength];

                                        for(int k = 0; k < maxLength; k++)
                                        {
                                            body[k] = tempBytes.get(k);
                                        }

                                        length = new byte[]{(byte) maxLength};
                                    }

                                    // Stops at the first contact whose number matches, so
                                    // duplicates later in the cursor are never looked at.
                                    break;
                                }

                                phones.moveToNext();
                            }
                        }
                    }
                }
                catch(NullPointerException e)
                {
                    return sendEmptyCommand(this.gatt);
                }
                catch(SecurityException e)
                {
                    return sendEmptyCommand(this.gatt);
                }
                catch(IllegalStateException e)
                {
                    return sendEmptyCommand(this.gatt);
                }
                finally
                {
                    // Closes the cursor on every path, including the early returns from the
                    // catches.
                    if(phones != null)
                    {
                        phones.close();
                    }
                }
            }

            // Example: a 3-byte body gives the 6-byte packet {0xF2, 0x01, 3, b0, b1, b2}.
            byte[] packet = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(preCommand, packetType), length), body);

            if(gatt == null)
            {
                return false;
            }
            else
            {
                BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
                if(bluetoothService == null)
                {
                    return false;
                }
                else
                {
                    BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);
                    if(characteristic == null)
                    {
                        return false;
                    }
                    else
                    {
                        characteristic.setValue(packet);
                        return gatt.writeCharacteristic(characteristic);
                    }
                }
            }
        }
    }

    /**
     * Sends a caller name as packets {0xF2, 3, char count, index, encoded bytes}, eight chars per
     * packet. The given name is cut to 48 chars, which is at most six packets. If a contact's
     * number equals it, it is then replaced by that contact's non-empty display name, which is not
     * cut. id 0 keeps the given name. If the contact query throws SecurityException or
     * NullPointerException, the given name is packed the same way instead.
     */
    private boolean writeContactName(String name, int id)
    {
        int length = name.length();

        if(length > 8 * 6)
        {
            name = name.substring(0, 8 * 6);
            length = name.length();
        }
        // Discards any earlier text push; pendingOp is left as it is.
        clearTextVariables();

        byte[] preCommand = new byte[]{(byte) 242};
        byte[] packetType = new byte[]{(byte) 3};
        byte[] stringLength = new byte[]{(byte) length};
        byte[] preIndex = new byte[1];
        byte[] body = new byte[]{};

        if(name.equals(""))
        {
            return false;
        }
        else
        {
            Cursor phones = null;
            try
            {
                phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                String contactName = name;

                if(phones != null && phones.getCount() > 0)
                {
                    phones.moveToFirst();

                    for(int i = 0; i < phones.getCount(); i++)
                    {
                        String name_temp = phones.getString(phones.getColumnIndex("display_name"));
                        String phoneNumber = phones.getString(phones.getColumnIndex("data1")).replace(" ", "");

                        name_temp = name_temp.trim();

                        if(name.equals(phoneNumber))
                        {
                            if(name_temp.equals(""))
                            {
                                break;
                            }
                            else
                            {
                                contactName = name_temp;
                                break;
                            }
                        }

                        phones.moveToNext();
                    }
                }

                if(id == 0)
                {
                    contactName = name;
                }

                // The count byte carries the full length in every packet, not the per-packet
                // length; for example, 19 chars put 19 in each of the three packets.
                stringLength[0] = (byte) contactName.length();

                int count = 0;
                int total = contactName.length();

                // Chunks of eight chars. For 19 chars the loop yields 0-8, 8-16 and then 16-19,
                // because 19 % 8 = 3 gives the end index 16 + 3.
                while(8 * count < total)
                {
                    int sIndex = 8 * count;
                    int eIndex = 8 * count + 8;
                    String tempContact;


                    if(eIndex > total)
                    {
                        tempContact = contactName.substring(sIndex, total % 8 + sIndex);
                    }
                    else
                    {
                        tempContact = contactName.substring(sIndex, eIndex);
                    }

                    try
                    {
                        // After ByteUtils.swapBytePairs, the first two bytes are dropped, and a
                        // short result is zero-padded to 16 bytes.
                        body = tempContact.getBytes("Unicode");
                        body = ByteUtils.swapBytePairs(body);
                        body = Arrays.copyOfRange(body, 2, body.length);

                        if(body.length < 16)
                        {
                            byte[] padding = new byte[16 - body.length];
                            body = ByteUtils.concat(body, padding);
                        }
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        return false;
                    }

                    byte[] packet = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(preCommand, packetType), stringLength), preIndex), body);

                    textPacket.add(packet);
                    preIndex[0] = (byte) (preIndex[0] + 1);

                    count++;
                }
            }
            catch(SecurityException e)
            {
                // Without contact permission, the given name is packed exactly as in the lookup
                // path.
                e.printStackTrace();

                stringLength[0] = (byte) name.length();

                int count = 0;
                int total = name.length();

                while(8 * count < total)
                {
                    int sIndex = 8 * count;
                    int eIndex = 8 * count + 8;
                    String tempContact;


                    if(eIndex > total)
                    {
                        tempContact = name.substring(sIndex, total % 8 + sIndex);
                    }
                    else
                    {
                        tempContact = name.substring(sIndex, eIndex);
                    }

                    try
                    {
                        body = tempContact.getBytes("Unicode");
                        body = ByteUtils.swapBytePairs(body);
                        body = Arrays.copyOfRange(body, 2, body.length);

                        if(body.length < 16)
                        {
                            byte[] padding = new byte[16 - body.length];
                            body = ByteUtils.concat(body, padding);
                        }
                    }
                    catch(UnsupportedEncodingException ex)
                    {
                        ex.printStackTrace();
                        return false;
                    }

                    byte[] packet = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(preCommand, packetType), stringLength), preIndex), body);

                    textPacket.add(packet);
                    preIndex[0] = (byte) (preIndex[0] + 1);

                    count++;
                }
            }
            catch(NullPointerException e)
            {
                // A null display name or number in the cursor ends up here, and the given name is
                // packed instead.
                e.printStackTrace();

                stringLength[0] = (byte) name.length();

                int count = 0;
                int total = name.length();

                while(8 * count < total)
                {
                    int sIndex = 8 * count;
                    int eIndex = 8 * count + 8;
                    String tempContact;


                    if(eIndex > total)
                    {
                        tempContact = name.substring(sIndex, total % 8 + sIndex);
                    }
                    else
                    {
                        tempContact = name.substring(sIndex, eIndex);
                    }

                    try
                    {
                        body = tempContact.getBytes("Unicode");
                        body = ByteUtils.swapBytePairs(body);
                        body = Arrays.copyOfRange(body, 2, body.length);

                        if(body.length < 16)
                        {
                            byte[] padding = new byte[16 - body.length];
                            body = ByteUtils.concat(body, padding);
                        }
                    }
                    catch(UnsupportedEncodingException ex)
                    {
                        ex.printStackTrace();
                        return false;
                    }

                    byte[] packet = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(preCommand, packetType), stringLength), preIndex), body);

                    textPacket.add(packet);
                    preIndex[0] = (byte) (preIndex[0] + 1);

                    count++;
                }
            }
            finally
            {
                if(phones != null)
                {
                    phones.close();
                }
            }
        }

        // Sends only the first packet; each later one is written from onCharacteristicWrite as the
        // previous write completes. If another command is pending, the packets are dropped.
        if(pendingOp == GATT_NONE)
        {
            pendingOp = TEXT_PUSH;
            totalTextArray = textPacket.size();
            textIndex = 0;

            return writeCharacteristic(BleUuids.UUID_CHAR, textPacket.get(textIndex));
        }
        else
        {
            clearTextVariables();

            return false;
        }
    }

    /**
     * Packs msg like writeContactName, with the low byte of messager as the type byte, and starts
     * sending it. Example: a 20-char message gives three packets with indices 0, 1 and 2, each
     * carrying 20 in the length byte; the last holds 4 chars and is zero-padded to 16 bytes if
     * shorter. Messages over 48 chars are cut, and an empty one builds no packets and returns
     * false.
     */
    public final boolean sendPushNotification(int messager, String msg)
    {
        int length = msg.length();

        if(length > 8 * 6)
        {
            msg = msg.substring(0, 8 * 6);
            length = msg.length();
        }

        clearTextVariables();

        byte[] packetStart = new byte[]{(byte) 242};
        byte[] appType = new byte[]{((byte) (messager & 0xff))};
        byte[] stringLength = new byte[]{(byte) length};
        byte[] packetSequence = new byte[1];
        byte[] body = new byte[]{};

        int count = 0;
        int total = msg.length();

        while(8 * count < total)
        {
            int sIndex = 8 * count;
            int eIndex = 8 * count + 8;

            String tempMSG;
            if(eIndex > total)
            {
                tempMSG = msg.substring(sIndex, total % 8 + sIndex);
            }
            else
            {
                tempMSG = msg.substring(sIndex, eIndex);
            }

            try
            {
                body = tempMSG.getBytes("Unicode");
                body = ByteUtils.swapBytePairs(body);
                body = Arrays.copyOfRange(body, 2, body.length);

                if(body.length < 16)
                {
                    byte[] padding = new byte[16 - body.length];
                    body = ByteUtils.concat(body, padding);
                }
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
                return false;
            }

            byte[] result = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(packetStart, appType), stringLength), packetSequence), body);

            textPacket.add(result);
            packetSequence[0] = (byte) (packetSequence[0] + 1);
            count++;
        }

        if(pendingOp == GATT_NONE && textPacket.size() != 0)
        {
            pendingOp = TEXT_PUSH;
            totalTextArray = textPacket.size();
            textIndex = 0;
            Log.i("UUID", "notifyPush");
            // A refused first write discards the built packets and returns false.
            if(!writeCharacteristic(BleUuids.UUID_CHAR, textPacket.get(textIndex)))
            {
                clearTextVariables();
                return false;
            }

            return true;
        }
        else
        {
            clearTextVariables();
            return false;
        }
    }

    /**
     * Leaves pendingOp alone; callers that end a text job reset it themselves.
     */
    public final void clearTextVariables()
    {
        textPacket.clear();
        totalTextArray = 0;
        textIndex = 0;
    }

    /**
     * Also cancels a pending vastAlarmRunnable, so clearing in the middle of a job stops further
     * alarm writes.
     */
    public final void clearVastAlarmVariables()
    {
        vastAlarmHandler.removeCallbacks(vastAlarmRunnable);
        vastAlarmArray.clear();

        totalVastAlarmArray = 0;
        vastAlarmIndex = 0;
        isWriteVastAlarmIssue = false;
        checkVastAlarmIssueCounter = 0;
    }

    /**
     * Also cancels a pending medicineRunnable before the packets and counters are reset.
     */
    private void clearMedicineVariables()
    {
        medicineHandler.removeCallbacks(medicineRunnable);
        medicineArray.clear();
        medicineArrayIndex = 0;
        totalMedicineArray = 0;
        medicineReceiver = 0;
        isWriteMedicineIssue = false;
    }

    /**
     * First DFU step. It writes {0x01, model id low, high, hardware, software, build id low, high,
     * build hardware, build software}, taking the model and build ids from the file header and the
     * other four from the device's versionInfo. Both must already be parsed, so it is only called
     * after isFileValid.
     */
    private void sendVersionInfo()
    {
        BluetoothGattService bluetoothService;
        BluetoothGattCharacteristic characteristic;
        byte[] packet;

        if(gatt == null)
        {
            return;
        }
        bluetoothService = gatt.getService(BleUuids.UUID_SERV_DFUTRANSPORT);

        if(bluetoothService == null)
        {
            return;
        }
        characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE);

        if(characteristic == null)
        {
            return;
        }
        packet = new byte[]{(byte) 0x01, (byte) headerInfo.modelId, (byte) (headerInfo.modelId >> 8), (byte) versionInfo.hardwareVersion, (byte) versionInfo.softwareVersion, (byte) headerInfo.buildId, (byte) (headerInfo.buildId >> 8), (byte) versionInfo.buildHardware, (byte) versionInfo.buildSoftware};

        Log.i("AAAAA", "sendMxdVersionInfo()");

        characteristic.setValue(packet);
        this.gatt.writeCharacteristic(characteristic);
    }

    /**
     * Writes one firmware chunk to the second DFU characteristic; its completion in
     * onCharacteristicWrite sends the next chunk.
     */
    private void sendFilePacket(byte[] packet)
    {
        BluetoothGattService bluetoothService;
        BluetoothGattCharacteristic characteristic;
        if(gatt == null)
        {
            return;
        }
        bluetoothService = gatt.getService(BleUuids.UUID_SERV_DFUTRANSPORT);

        if(bluetoothService == null)
        {
            return;
        }
        characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE2);

        if(characteristic == null)
        {
            return;
        }

        characteristic.setValue(packet);

        this.gatt.writeCharacteristic(characteristic);
    }

    /**
     * Final DFU step: {0x03} followed by the four checksum bytes from the header. Its completion
     * resets the transfer state and reports doOTAEnd.
     */
    private void sendChecksum()
    {
        BluetoothGattService bluetoothService;
        BluetoothGattCharacteristic characteristic;
        byte[] packet;

        if(gatt == null)
        {
            return;
        }
        bluetoothService = gatt.getService(BleUuids.UUID_SERV_DFUTRANSPORT);
        if(bluetoothService == null)
        {
            return;
        }
        characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE);

        if(characteristic == null)
        {
            return;
        }
        packet = concatBytes(new byte[]{(byte) 0x03}, headerInfo.checksum);

        Log.i("AAAAA", "");

        characteristic.setValue(packet);
        this.gatt.writeCharacteristic(characteristic);
    }

    /**
     * Reads the first 16 bytes of ota as the header, which also sets otaSize, then compares it
     * with the device's versionInfo. A nonzero header hardware version must equal the device's. A
     * nonzero header software version equal to the device's rejects the file. The header build id
     * must be nonzero and either equal the device's, or come with build hardware and software
     * matching the device's hardware and software versions. ota must not be null.
     */
    private boolean isFileValid()
    {
        byte[] headerBytes = Arrays.copyOfRange(ota, 0, 16);

        headerInfo = new OtaHeader(headerBytes);

        // Hardware Version Chk
        if(headerInfo.hardwareVersion != 0 && headerInfo.hardwareVersion != versionInfo.hardwareVersion)
        {
            return false;
        }

        // Software Version Chk
        if(headerInfo.softwareVersion != 0 && headerInfo.softwareVersion == versionInfo.softwareVersion)
        {
            return false;
        }

        return headerInfo.buildId != 0 && (headerInfo.buildId == versionInfo.buildId || (headerInfo.buildHardware == versionInfo.hardwareVersion && headerInfo.buildSoftware == versionInfo.softwareVersion));
    }

    /**
     * Parses eight bytes: model id little-endian from bytes 0-1, hardware at byte 2, software at
     * byte 3, build id little-endian from bytes 4-5, build hardware at 6 and build software at 7.
     * Example: bytes 0x34, 0x12 give model id 0x1234. The single-byte fields are sign-extended, so
     * values of 0x80 and above become negative ints.
     */
    public static class VersionInfo
    {
        int modelId;
        int hardwareVersion;
        int softwareVersion;
        int buildId;
        int buildHardware;
        int buildSoftware;

        public VersionInfo(byte[] ver)
        {
            modelId = ((ver[1] & 0xFF) << 8) | (ver[0] & 0xFF);
            hardwareVersion = ver[2];
            softwareVersion = ver[3];
            buildId = ((ver[5] & 0xFF) << 8) | (ver[4] & 0xFF);
            buildHardware = ver[6];
            buildSoftware = ver[7];
        }
    }

    /**
     * Non-static, so constructing one writes the enclosing manager's otaSize. Bytes 8-11 hold the
     * little-endian body size and bytes 12-15 the checksum. A header shorter than 16 bytes leaves
     * size, sizeBytes and checksum unset, and one shorter than 8 throws in the superclass.
     */
    public final class OtaHeader extends VersionInfo
    {
        // version = 8 bytes,  total = 16 bytes

        int size;
        byte[] sizeBytes;
        byte[] checksum;

        public OtaHeader(byte[] header)
        {
            super(header);
            if(header.length < 16)
            {
                return;
            }

            sizeBytes = Arrays.copyOfRange(header, 8, 12);
            checksum = Arrays.copyOfRange(header, 12, 16);

            // Example: size bytes 0x00, 0x10, 0x00, 0x00 give 0x1000 = 4096.
            size = ((sizeBytes[3] & 0xFF) << 24) | ((sizeBytes[2] & 0xFF) << 16) | ((sizeBytes[1] & 0xFF) << 8) | (sizeBytes[0] & 0xFF);
            otaSize = size;
        }
    }

    /**
     * Uses only the first byte of a; with a = {0x02} and four size bytes, the result is 5 bytes
     * long.
     */
    private static byte[] concatBytes(byte[] a, byte[] b)
    {
        int newLength = 1 + b.length;
        byte[] bytes = new byte[newLength];

        System.arraycopy(a, 0, bytes, 0, 1);
        System.arraycopy(b, 0, bytes, 1, b.length);

        return bytes;
    }

    /**
     * Writes the whole file in one write to the OTA characteristic and sets otaState to 2, so the
     * completion reports doOTAProcess. otaState stays 2 until the next connection change, which
     * blocks syncs and queued writes until then. A NullPointerException on this path gives false.
     */
    public final boolean startOta(byte[] fileBytes)
    {
        try
        {
            if(gatt == null)
            {
                return false;
            }
            else
            {
                BluetoothGattService bluetoothService = gatt.getService(BleUuids.OTA_SERVICE);
                if(bluetoothService == null)
                {
                    return false;
                }
                else
                {
                    BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.OTA_CHARACTERISTIC);
                    if(characteristic == null)
                    {
                        return false;
                    }
                    else
                    {
                        if(Logger.debugEnabled)
                        {
                            Log.i("", "processOTA()");
                        }

                        characteristic.setValue(fileBytes);
                        otaState = 2;
                        return gatt.writeCharacteristic(characteristic);
                    }
                }
            }
        }
        catch(NullPointerException e)
        {
            return false;
        }
    }

    /**
     * Sets pendingOp to GATT_READY and reads the firmware characteristic 50 ms later on the main
     * looper. True means the read was scheduled, not performed, and the result is handled in
     * onCharacteristicRead.
     */
    public final boolean readFirmwareVersion()
    {
        if(gatt == null)
        {
            return false;
        }
        else
        {
            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService == null)
            {
                return false;
            }
            else
            {
                final BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR_FIRMWARE_VERSION);
                if(characteristic == null)
                {
                    return false;
                }
                else
                {
                    if(Logger.debugEnabled)
                    {
                        Log.i("", "readFirmwareVersion()");
                    }

                    pendingOp = GATT_READY;

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            gatt.readCharacteristic(characteristic);
                        }
                    }, 50);

                    return true;
                }
            }
        }
    }

    /**
     * pendingOp 2 marks a battery read. If it is still 2 when the result arrives,
     * onCharacteristicRead calls setVibrate, which in turn starts the notification chain.
     */
    public final boolean readBatteryLevel()
    {
        if(gatt == null)
        {
            return false;
        }
        else
        {
            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService == null)
            {
                return false;
            }
            else
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR_BATTERY);
                if(characteristic == null)
                {
                    return false;
                }
                else
                {
                    if(Logger.debugEnabled)
                    {
                        Log.i("", "readBatteryLevel()");
                    }

                    pendingOp = 2;

                    return this.gatt.readCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * Writes directly to the main service, without queueing and without checking otaState. It
     * returns false when the stack refuses the write.
     */
    public final boolean writeCharacteristic(UUID id, byte[] value)
    {
        if(gatt == null)
        {
            return false;
        }
        else
        {
            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService == null)
            {
                return false;
            }
            else
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(id);
                if(characteristic == null)
                {
                    return false;
                }
                else
                {
                    characteristic.setValue(value);
                    return this.gatt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * Runs on every state change and resets the scan, sync, notification, text and alarm state
     * before looking at the result, so a fresh connection and a disconnect both start from the
     * same cleared state.
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        if(Logger.debugEnabled)
        {
            Log.i("", "onConnectionStateChanged() - status = " + status + ", newState = " + newState);
        }

        scanning = false;
        targetAddress = "";

        scanHandler.removeCallbacks(scanStarter);
        scanStopHandler.removeCallbacks(scanStopper);

        stopScan();

        syncEnabled = false;
        pendingOp = GATT_NONE;
        otaState = 0;
        deviceAddress = "";
        firmwareVersion = "";

        legacyProtocol = true;
        isSupportMHRV = false;
        isSupportHR = false;
        isSupportInvis = false;

        lastSyncTime = 0;

        sensorSyncTime = 0;

        realtimeNotificationEnabled = false;
        syncNotificationEnabled = false;

        periodicSensorNotificationEnabled = false;

        clearSyncVariables();
        clearSensorSyncVariables();
        clearTextVariables();
        clearVastAlarmVariables();

        if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
        {
            connectionState = BluetoothProfile.STATE_CONNECTED;
            callback.doConnectionStateChanged(BluetoothProfile.STATE_CONNECTED);

            // Blocks the callback thread for 1.5 seconds before service discovery starts.
            SystemClock.sleep(1500);

            gatt.discoverServices();
        }
        else
        {
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            callback.doConnectionStateChanged(BluetoothProfile.STATE_DISCONNECTED);

            // Any status other than success with STATE_CONNECTED is treated as a disconnect, which
            // closes and drops the connection.
            if(this.gatt != null)
            {
                this.gatt.close();
                this.gatt = null;
            }
        }
    }

    /**
     * On success it records the device address, classifies the firmware-update service and reports
     * whether the WERUN service exists. After a 1.5 s pause it then reads the firmware version,
     * and setup continues in onCharacteristicRead.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        if(Logger.debugEnabled)
        {
            Log.i("", "onServicesDiscovered() - status = " + status);
        }

        boolean foundInvisService = false;

        if(status == BluetoothGatt.GATT_SUCCESS)
        {
            deviceAddress = gatt.getDevice().getAddress();

            List<BluetoothGattService> services = gatt.getServices();

            if(Logger.debugEnabled)
            {
                for(int i = 0; i < services.size(); i++)
                {
                    Log.i("", "Found service: " + services.get(i).getUuid().toString());
                }
            }

            // Stops at the first service that is either the OTA or the DFU service, so list order
            // decides when both exist. With an empty service list, serviceType keeps its previous
            // value.
            for(int i = 0; i < services.size(); i++)
            {
                UUID serviceId = services.get(i).getUuid();

                if(serviceId.toString().equals(BleUuids.OTA_SERVICE.toString()))
                {
                    serviceType = TYPE_MXD;
                    break;
                }
                else if(serviceId.toString().equals(BleUuids.UUID_SERV_DFUTRANSPORT.toString()))
                {
                    serviceType = TYPE_DFU;
                    break;
                }
                else
                {
                    serviceType = GATT_NONE;
                }
            }

            for(int i = 0; i < services.size(); i++)
            {
                UUID serviceId = services.get(i).getUuid();

                // foundInvisService only says whether WERUN_SERVICE_UUID is present; it is
                // independent of the isSupportInvis capability bit.
                if(serviceId.toString().equals(BleUuids.WERUN_SERVICE_UUID.toString()))
                {
                    foundInvisService = true;
                    break;
                }
            }

            callback.doServicesDiscovered(status, foundInvisService);

            SystemClock.sleep(1500);
            readFirmwareVersion();
        }
        else
        {
            callback.doServicesDiscovered(status, false);
        }
    }

    /**
     * When syncEnabled is true, pendingOp is cleared first, so a battery read then no longer leads
     * to setVibrate.
     */
    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        if(Logger.debugEnabled)
        {
            Log.i("", "onCharacteristicRead() - status = " + status + " UUID : " + characteristic.getUuid());
        }

        if(syncEnabled)
        {
            pendingOp = GATT_NONE;
        }

        if(characteristic.getUuid().equals(BleUuids.UUID_CHAR_FIRMWARE_VERSION))
        {
            boolean supportInvis = true;

            try
            {
                // Bytes 11 to 14 hold the version parts, read in the order fourth, first, second,
                // third. A value too short for these offsets makes getIntValue return null, and
                // the unboxing throws the NullPointerException caught below, leaving
                // firmwareVersion empty.
                int num4th = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);
                int num1st = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12);
                int num2nd = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 13);
                int num3rd = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 14);

                String firmwareVersionStr = String.format("", num1st) + "." + String.format("", num2nd) + "." + String.format("", num3rd) + "." + String.format("", num4th);

                firmwareVersion = firmwareVersionStr;

                if(firmwareVersion.equals(""))
                {
                    legacyProtocol = true;
                }
                else
                {
                    // legacyProtocol becomes true when the second part read as hex exceeds 73, for
                    // example 4A (74), and false at 49 (73) or below. A wrong part count keeps it
                    // true.
                    String[] component = firmwareVersion.split("\\.");
                    if(component.length != 4)
                    {
                        legacyProtocol = true;
                    }
                    else
                    {
                        legacyProtocol = Integer.parseInt(component[1], 16) > 73;
                    }
                }

                // Example: byte 15 equal to 0x0C sets isSupportInvis and isSupportBP and clears
                // the other two flags.
                isSupportMHRV = ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15) >> 0) & 0x1) != 0;
                isSupportHR = ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15) >> 1) & 0x1) != 0;
                isSupportInvis = ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15) >> 2) & 0x1) != 0;
                isSupportBP = ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15) >> 3) & 0x1) != 0;
            }
            catch(NullPointerException e)
            {
                firmwareVersion = "";
            }

            if(Logger.debugEnabled)
            {
                Log.i("", "Firmware version - " + firmwareVersion);
            }

            // supportInvis, the callback's second argument, stays true only for a four-part
            // version whose second part is 73 or below in hex, the opposite of the legacyProtocol
            // test.
            if(firmwareVersion.equals(""))
            {
                supportInvis = false;
            }
            else
            {
                String[] component = firmwareVersion.split("\\.");
                if(component.length != 4 || Integer.parseInt(component[1], 16) > 73)
                {
                    supportInvis = false;
                }
            }

            callback.doFirmwareVersionRead(firmwareVersion, supportInvis, isSupportInvis, isSupportBP);
        }

        // Battery layout is level at byte 0 and state at byte 7; battery notifications are decoded
        // the same way.
        if(characteristic.getUuid().equals(BleUuids.UUID_CHAR_BATTERY))
        {
            int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);

            callback.doBatteryRead(level, state);

            if(pendingOp == 2)
            {
                setVibrate(MSSDK.Device_Vibrate);
            }
        }
    }


    /**
     * Every accepted write lands here whatever its status. The switch uses pendingOp to move
     * forward whichever job issued the write, then a queued write may be replayed, then the
     * firmware-transfer characteristics are handled.
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        if(Logger.debugEnabled)
        {
            Log.i("", "onCharacteristicWrite() - status = " + status + " UUID : " + characteristic.getUuid());
        }

        if(syncEnabled)
        {
            // Once syncing is enabled, completions of single commands such as VIBRATOR or SYNC_SET
            // clear pendingOp here, so the switch below sees GATT_NONE and does not act on them.
            // Only the listed multi-step codes pass through.
            if(pendingOp != UUID_CHAR_SYNC_REQ && pendingOp != UUID_CHAR_EXT_GET && pendingOp != UUID_CHAR_SYNC_COMP && pendingOp != UUID_CHAR_EXT_COMP && pendingOp != HR_SYNC_START && pendingOp != BP_SYNC_END && pendingOp != BO_SYNC_END && pendingOp != HR_SYNC_END && pendingOp != TEXT_PUSH && pendingOp != VAST_ALARM_NAME_SET && pendingOp != VAST_ALARM_TIME_SET && pendingOp != ALERT_ON_OFF)
            {
                pendingOp = GATT_NONE;
            }
        }

        if(characteristic.getUuid().equals(BleUuids.UUID_CHAR))
        {
            switch(pendingOp)
            {
                case VIBRATOR:
                {
                    setBatteryNotification(true);
                    break;
                }
                case SYNC_SET:
                {
                    pendingOp = GATT_NONE;
                    break;
                }
                case TEXT_PUSH:
                {
                    // Example with three packets: completions raise textIndex to 1 and then 2,
                    // writing packets 1 and 2, and the third completion reaches 3 and ends the
                    // job.
                    textIndex++;

                    if(textIndex == totalTextArray)
                    {
                        pendingOp = GATT_NONE;

                        clearTextVariables();

                        if(tempText != null)
                        {
                            sendPushNotification(tempCode, tempText);
                            tempText = null;
                        }
                    }
                    else
                    {
                        try
                        {
                            boolean result = writeCharacteristic(BleUuids.UUID_CHAR, textPacket.get(textIndex));
                            if(!result)
                            {
                                clearTextVariables();
                            }
                        }
                        catch(IndexOutOfBoundsException e)
                        {
                            // Reached if the packet list was emptied while this job was running;
                            // the job is abandoned and pendingOp freed.
                            pendingOp = GATT_NONE;

                            clearTextVariables();
                        }
                    }

                    break;
                }
                case UUID_CHAR_SYNC_REQ:
                {
                    exchangeReady = true;
                    break;
                }
                case VAST_ALARM_NAME_SET:
                {
                    // characteristic still holds the packet just written, so this checks that the
                    // completed write was an alarm packet with header 0xF1, 3, 28 before
                    // scheduling vastAlarmRunnable.
                    int response = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                    if(response == 0xF1)
                    {
                        int serviceID = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        int type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                        if(serviceID == 3 && type == 28)
                        {
                            vastAlarmHandler.postDelayed(vastAlarmRunnable, 10);
                        }
                    }
                    break;
                }

                case VAST_ALARM_TIME_SET:
                {
                    // Same check as for names, but for header 0xF1, 3, 29.
                    int response = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                    if(response == 0xF1)
                    {
                        int serviceID = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        int type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                        if(serviceID == 3 && type == 29)
                        {
                            vastAlarmHandler.postDelayed(vastAlarmRunnable, 10);
                        }
                    }
                    break;
                }
                case ALERT_ON_OFF:
                {
                    // Byte 1 equal to 5 marks a medicine packet. Byte 2 of such a packet is the
                    // packet count, so the success log fires only for single-packet schedules.
                    int response = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                    if(response == 0xF1)
                    {
                        int serviceID = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        int type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                        if(serviceID == 5)
                        {
                            medicineHandler.postDelayed(medicineRunnable, 10);
                        }

                        if(type == 1)
                        {
                            Log.i("Medicine Alarm", "success");
                        }
                    }
                    break;
                }
                case HR_SYNC_START:
                {
                    sensorExchangeReady = true;
                    break;
                }
                case BP_SYNC_END:
                {
                    sensorGetReady = true;
                    break;
                }
                case BO_SYNC_END:
                {
                    sensorTimeReady = true;
                    break;
                }
                // Last sensor step. It clears the sensor state and reports the end, then sets the
                // device clock unless syncEnabled, in which case it only frees pendingOp.
                case HR_SYNC_END:
                {
                    clearSensorSyncVariables();
                    callback.doHrBpSyncEnd();

                    if(!syncEnabled)
                    {
                        setTime();
                    }
                    else
                    {
                        pendingOp = GATT_NONE;
                    }
                    break;
                }
                case UUID_CHAR_EXT_GET:
                {
                    getReady = true;
                    break;
                }
                case UUID_CHAR_SYNC_COMP:
                {
                    timeReady = true;
                    break;
                }
                // The activity exchange is finished. With sensor support it writes {0xF4, 0x04},
                // whose completion sets sensorExchangeReady, and waits for the 0x05 notification.
                // Without sensor support it sets the clock or frees pendingOp and reports
                // doHrBpSyncEnd.
                case UUID_CHAR_EXT_COMP:
                {
                    clearSyncVariables();

                    if(isSupportInvis)
                    {
                        // continue with the sensor history sync
                        pendingOp = HR_SYNC_START;

                        if(gatt != null && otaState == 0)
                        {
                            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
                            if(bluetoothService != null)
                            {
                                BluetoothGattCharacteristic characteristic2 = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);
                                if(characteristic2 != null)
                                {
                                    characteristic2.setValue(new byte[]{(byte) 244, 4});
                                    gatt.writeCharacteristic(characteristic2);
                                }
                            }
                        }

                        break;
                    }

                    if(!syncEnabled)
                    {
                        setTime();
                    }
                    else
                    {
                        pendingOp = GATT_NONE;
                    }
                    callback.doHrBpSyncEnd();
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        // Replays one queued write only when no job is pending, so queued values never land
        // between a multi-packet job's packets.
        if(pendingOp == GATT_NONE && writeQueue.size() != 0)
        {
            HashMap<String, Object> dict = writeQueue.get(0);
            this.writeCharacteristicOrQueue(this.gatt, (UUID) dict.get("service"), (UUID) dict.get("characteris"), (byte[]) dict.get("value"));
            writeQueue.remove(dict);
        }

        // Reports progress of startOta's single write according to otaState.
        if(characteristic.getUuid().equals(BleUuids.OTA_CHARACTERISTIC))
        {
            if(otaState == 1)
            {
                callback.doOTAStart();
            }
            else if(otaState == 2)
            {
                callback.doOTAProcess();
            }
            else if(otaState == 3)
            {
                callback.doOTAEnd();
            }
        }
        else if(characteristic.getUuid().equals(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE))
        {
            // DFU transport writes are told apart by their command byte. 0x01, the version info,
            // is answered with the size command {0x02, four size bytes}. 0x02 leads to stripping
            // the 16-byte header from ota and sending the first 20-byte chunk. 0x03, the checksum,
            // resets the transfer and reports doOTAEnd.
            if(characteristic.getValue()[0] == (byte) 0x01)
            {
                if(this.gatt == null)
                {
                    return;
                }
                else
                {
                    BluetoothGattService bluetoothService = this.gatt.getService(BleUuids.UUID_SERV_DFUTRANSPORT);
                    if(bluetoothService == null)
                    {
                        return;
                    }
                    else
                    {
                        BluetoothGattCharacteristic characteristic2 = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE);
                        if(characteristic2 == null)
                        {
                            return;
                        }
                        else
                        {
                            byte[] packet = concatBytes(new byte[]{0x02}, headerInfo.sizeBytes);

                            Log.i("AAAAA", "sendMxdCodeSize()");

                            characteristic2.setValue(packet);
                            this.gatt.writeCharacteristic(characteristic2);
                        }
                    }
                }
            }
            else if(characteristic.getValue()[0] == (byte) 0x02)
            {
                // With the header removed, dataSent and otaSize count body bytes only.
                ota = Arrays.copyOfRange(ota, 16, ota.length);
                dataSent = 0;
                sendFilePacket(Arrays.copyOfRange(ota, 0, 20));
            }
            else if(characteristic.getValue()[0] == (byte) 0x03)
            {
                dataSent = 0;
                otaSize = 0;
                ota = null;

                packetReady = false;
                descriptorReady = false;
                versionInfo = null;
                headerInfo = null;

                callback.doOTAEnd();
            }
        }
        else if(characteristic.getUuid().equals(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE2))
        {
            // Example: otaSize 45 gives chunks of 20 and 20 bytes, then 5 bytes, because 45 - 40 <
            // 20.
            int length = characteristic.getValue().length;
            dataSent += length;

            // The checksum goes out on whichever comes second. It is sent here on the last chunk's
            // completion if packetReady is already set, or by the 0x02/0x55 notification in
            // onCharacteristicChanged if all data was already sent.
            if(dataSent == otaSize)
            {
                if(packetReady)
                {
                    sendChecksum();
                }
            }
            else
            {
                if((otaSize - dataSent) < 20)
                {
                    sendFilePacket(Arrays.copyOfRange(ota, dataSent, otaSize));
                }
                else
                {
                    sendFilePacket(Arrays.copyOfRange(ota, dataSent, dataSent + 20));
                }
            }
        }
    }

    /**
     * Set by the device's 0x02/0x55 notification on the DFU transport and cleared when the
     * transfer ends.
     */
    public boolean packetReady;

    /**
     * Routes notifications by characteristic. On the realtime characteristic, byte 0 selects the
     * protocol: 0xF4 carries the sync exchange, 0xF3 sensor readings, 0xF1 acknowledgements of
     * alarm or medicine packets, and anything else a status bitfield with steps or event flags.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        if(Logger.debugEnabled)
        {
            Log.i("", "onCharacteristicChanged() - UUID : " + characteristic.getUuid());
        }

        if(characteristic.getUuid().equals(BleUuids.UUID_CHAR_REALTIME))
        {
            int packetStart = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            if(packetStart == 0xF4)
            {
                int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);

                // Start of the activity exchange; bytes 2 to 7 give the time the history begins.
                // In every case syncStartRunnable is posted, and it sends the history request once
                // the sync request write has completed.
                if(opCode == 0x01)
                {
                    //Sync Set
                    int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                    int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                    int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                    int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                    int minute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                    int second = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);

                    // An all-zero time means there is no history: the sync end is reported at
                    // once, and the clock is set unless syncEnabled.
                    if(year == 0x00 && month == 0x00 && day == 0x00 && hour == 0x00 && minute == 0x00 && second == 0x00)
                    {
                        lastSyncTime = 0;
                        callback.doSyncEnd();

                        if(!syncEnabled)
                        {
                            setTime();
                        }
                    }
                    else
                    {
                        // The fields are not zero-padded, and "20" is put in front of the one-byte
                        // year before dateFormat parses the string.
                        String dateTime = "20" + year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second;

                        Date syncedTime = null;
                        try
                        {
                            syncedTime = dateFormat.parse(dateTime);
                        }
                        catch(ParseException e)
                        {
                            e.printStackTrace();
                        }

                        lastSyncTime = syncedTime.getTime();
                        callback.onStartSync();
                    }

                    syncStartHandler.postDelayed(syncStartRunnable, 100);
                    return;
                }
                else if(opCode == 0x02)
                {
                    // History records: a uint16 total at byte 2, a record count at byte 4, then
                    // 5-byte records of activity id, minute offset and steps, with multi-byte
                    // values little-endian. syncCompleted switches currentStateRunnable to waiting
                    // on timeReady.
                    syncCompleted = true;

                    int totalOP = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);

                    int total = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);

                    byte[] data = characteristic.getValue();
                    // The count is clamped to the records actually present. A 20-byte value holds
                    // (20 - 5) / 5 = 3 records, so a count of 4 is cut to 3.
                    int available = (data == null || data.length < 5) ? 0 : (data.length - 5) / 5;
                    if(total > available)
                    {
                        total = available;
                    }

                    for(int i = 0; i < total; i++)
                    {
                        int base = 5 * i;

                        int actId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, base + 5);
                        int offset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, base + 6);
                        int step = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, base + 8);

                        // Activity ids 0xFF and 6 are skipped. Other records get a time of
                        // lastSyncTime plus the offset in minutes; for example, offset 90 adds
                        // 5,400,000 ms.
                        if(actId != 0xFF && actId != 6)
                        {
                            callback.doSyncHistories(this.gatt.getDevice().getAddress(), actId, step, lastSyncTime + (offset * 60 * 1000L));
                        }
                    }

                    // totalOP, not the count just read, is what the acknowledgement echoes.
                    totalSyncArray = totalOP;

                    historyHandler.postDelayed(historyRunnable, 100);
                    return;
                }
                else if(opCode == 0x03)
                {
                    // Current state: activity at byte 2, a uint16 at byte 3 that is read and
                    // discarded, steps at byte 5 and the device time at bytes 7 to 12. The last
                    // callback argument is the whole minutes between that time and the phone
                    // clock.
                    int last_acd = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3).intValue();

                    int steps = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);

                    int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
                    int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
                    int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
                    int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
                    int minute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);
                    int second = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12);

                    String date = "20" + year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second;

                    Date formattedCurrentTime = null;
                    try
                    {
                        formattedCurrentTime = dateFormat.parse(date);
                    }
                    catch(ParseException e)
                    {
                        e.printStackTrace();
                    }

                    long currentTime = (formattedCurrentTime == null) ? 0 : formattedCurrentTime.getTime();

                    if(last_acd != 0xFF && last_acd != 6)
                    {
                        callback.doSyncCurrentState(this.gatt.getDevice().getAddress(), last_acd, steps, currentTime, (int) ((System.currentTimeMillis() - currentTime) / 1000 / 60));
                    }

                    // Posts the end-request poller and reports the end of the activity history
                    // right away, before the end command is written.
                    currentStateHandler.postDelayed(currentStateRunnable, 100);
                    lastSyncTime = 0;
                    callback.doSyncEnd();
                    return;
                }
                else if(opCode == 0x05)
                {
                    // sensor history start time
                    int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                    int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                    int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                    int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                    int minute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                    int second = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);

                    // An all-zero sensor start time sets sensorSyncTime to 0, which makes every
                    // record of the following 0x06 notification be skipped.
                    if(year == 0 && month == 0 && day == 0 && hour == 0 && minute == 0 && second == 0)
                    {
                        sensorSyncTime = 0;
                    }
                    else
                    {
                        String date = "20" + year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second;

                        Date formattedCurrentTime = null;
                        try
                        {
                            formattedCurrentTime = dateFormat.parse(date);
                        }
                        catch(ParseException e)
                        {
                            e.printStackTrace();
                        }

                        sensorSyncTime = formattedCurrentTime.getTime();
                    }

                    // bpRunnable sends the sensor history request once the {0xF4, 0x04} write has
                    // completed.
                    bpHandler.postDelayed(bpRunnable, 100);
                    return;
                }
                else if(opCode == 0x06)
                {
                    // Sensor records are 6 bytes after the 5-byte header: a uint32 seconds offset,
                    // a value and a type. Type 1 is reported as blood oxygen, 0 as heart rate, and
                    // any other type as blood pressure with the type passed along. A 17-byte value
                    // holds (17 - 5) / 6 = 2 records.
                    boSyncComplete = true;
                    int totalOP = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2);
                    int total = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);

                    byte[] data = characteristic.getValue();
                    int available = (data == null || data.length < 5) ? 0 : (data.length - 5) / 6;
                    if(total > available)
                    {
                        total = available;
                    }

                    for(int i = 0; i < total; i++)
                    {
                        int base = 6 * i;

                        int time = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, base + 5);
                        int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, base + 9);
                        int type = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, base + 10);

                        if(sensorSyncTime > 0)
                        {
                            if(type == 1)
                            {
                                callback.doBloodOxygenHistories(this.gatt.getDevice().getAddress(), value, sensorSyncTime + (time * 1000L));
                            }
                            else if(type == 0)
                            {
                                callback.doHrSyncHistories(this.gatt.getDevice().getAddress(), value, sensorSyncTime + (time * 1000L));
                            }
                            else
                            {
                                callback.doBpSyncHistories(this.gatt.getDevice().getAddress(), value, type, sensorSyncTime + (time * 1000L));
                            }
                        }
                    }

                    totalBoSyncedArray = totalOP;

                    bloodOxygenHandler.postDelayed(bloodOxygenRunnable, 100);
                    return;
                }
                else if(opCode == 0x07)
                {
                    // Posts the end-request poller and resets the base time, so later sensor
                    // records need a new start notification.
                    hrHandler.postDelayed(hrRunnable, 100);
                    sensorSyncTime = 0;
                }

                return;
            }
            else if(packetStart == 0xF3)
            {
                // Live sensor values: code 0x14 carries two pressure bytes and 0x19 one
                // blood-oxygen byte; other codes are ignored.
                int sensorCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);

                if(sensorCode == 0x14)
                {
                    // blood pressure
                    int contraction = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                    int relaxation = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                    callback.doBloodPressureChanged(contraction, relaxation);
                }
                else if(sensorCode == 0x19)
                {
                    int bloodOxygen = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                    callback.doBloodOxygen(bloodOxygen);
                }

                return;
            }
            else if(packetStart == 0xF1 && (characteristic.getValue()[1] == 0x3 && (characteristic.getValue()[2] == 0x1c || characteristic.getValue()[2] == 0x1d)))
            {

                // Bytes 1 and 2 were already checked above, so the response here is always 28 or
                // 29, and either one sets the flag vastAlarmRunnable waits for.
                int response = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                if(response == 28)//Name
                {
                    isWriteVastAlarmIssue = true;
                }
                else if(response == 29)//Time
                {
                    isWriteVastAlarmIssue = true;
                }

                return;
            }
            else if(packetStart == 0xF1 && characteristic.getValue()[1] == 0x5)
            {

                // Medicine acknowledgements are only logged; medicineRunnable moves forward on
                // write completions, not on these.
                if(characteristic.getValue()[2] == 0x1)
                {
                    Log.i("", "medicine alarm true");
                }
                else
                {
                    Log.i("", "medicine alarm false");
                }

                return;
            }
            else
            {
                // Reads bytes 0-1 as a little-endian uint16 and tests bits 2, 3 and 5. Selfie wins
                // over sedentary, and heart rate needs the value to be exactly 32, bit 5 alone;
                // for example, first bytes 0x20 0x00 report the heart rate found at byte 10.
                // Otherwise byte 2 is the state and bytes 3-6 the step count, skipped for states
                // 0xFF and 6.
                int singleByte = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                byte sedentaryData = (byte) ((singleByte >> 2) & 0x1);
                byte selfieData = (byte) ((singleByte >> 3) & 0x1);
                byte heartData = (byte) ((singleByte >> 5) & 0x1);



                if(selfieData == (byte) 0x01)
                {
                    callback.doSelfieChanged();
                }
                else if(sedentaryData == (byte) 0x01)
                {
                    callback.doSedentaryChanged();//Notice vibrator
                }
                else if(heartData == (byte) 0x01 && singleByte == 32)//Heart rate data
                {
                    int heartRate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);

                    callback.doHeartRateChanged(heartRate);
                }
                else
                {
                    int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                    int step = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);

                    if(state != 0xFF && state != 6)
                    {
                        callback.doStateAndStepsChanged(state, step);
                    }
                }
            }
        }

        // Sync characteristic of the non-legacy protocol, keyed by byte 0: 1 sets the base time, 2
        // reports a history record, 3 reports the current state and 4 ends the sync. Unlike the
        // realtime path, nothing is written back from here.
        if(characteristic.getUuid().equals(BleUuids.UUID_CHAR_SYNC_NOTIFY))
        {
            int opCode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            if(opCode == 0x01)
            {
                // step 0 get time
                int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                int minute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                int second = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);

                String date = "20" + year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second;

                Date formattedCurrentTime = null;
                try
                {
                    formattedCurrentTime = dateFormat.parse(date);
                }
                catch(ParseException e)
                {
                    e.printStackTrace();
                }

                lastSyncTime = (formattedCurrentTime == null) ? 0 : formattedCurrentTime.getTime();
            }
            else if(opCode == 0x02)
            {
                //step 1
                int actId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                int active = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);

                int offset = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 7);

                // Records are dropped while no base time is known, for example when the time
                // notification could not be parsed.
                if(lastSyncTime > 0)
                {
                    if(actId != 0xFF && actId != 6)
                    {
                        callback.doSyncHistories(this.gatt.getDevice().getAddress(), actId, active, lastSyncTime + (offset * 60 * 1000L));
                    }
                }
            }
            else if(opCode == 0x03)
            {
                //step 2
                int actId = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);

                int wear = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 3);

                int year = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
                int month = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
                int day = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
                int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
                int minute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);
                int second = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12);

                int wearChange = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 13);

                String date = "20" + year + "/" + month + "/" + day + " " + hour + ":" + minute + ":" + second;

                Date formattedCurrentTime = null;
                try
                {
                    formattedCurrentTime = dateFormat.parse(date);
                }
                catch(ParseException e)
                {
                    e.printStackTrace();
                }

                long currentTime = (formattedCurrentTime == null) ? 0 : formattedCurrentTime.getTime();

                // Only states whose time is at or after the fixed cutoff of 1467302400 seconds,
                // compared in milliseconds, are reported; a failed parse gives 0 and is dropped.
                if(currentTime >= (long) 1467302400 * 1000 && actId != 0xFF && actId != 6)
                {
                    callback.doSyncCurrentState(this.gatt.getDevice().getAddress(), actId, wear, currentTime, wearChange);
                }
            }
            else if(opCode == 0x04)
            {
                // step 3
                lastSyncTime = 0;
                // Ends the sync: the base time is cleared, the end reported, and the clock set
                // unless syncEnabled.
                callback.doSyncEnd();
                if(!syncEnabled)
                {
                    setTime();
                }
            }
        }

        if(characteristic.getUuid().equals(BleUuids.UUID_CHAR_BATTERY))
        {
            int level = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);

            callback.doBatteryRead(level, state);
        }

        // DFU transport notifications, keyed by byte 1. 0x01 brings eight version bytes from bytes
        // 2 to 9. 0x02 with 0x55 in byte 2 marks the device ready for the checksum. Exceptions
        // while parsing or checking the version are swallowed, leaving the transfer where it was.
        if(characteristic.getUuid().equals(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE))
        {
            if(characteristic.getValue()[1] == (byte) 0x01)
            {
                try
                {
                    byte[] val = Arrays.copyOfRange(characteristic.getValue(), 2, 10);
                    versionInfo = new VersionInfo(val);
                    // Version info and descriptorReady can arrive in either order; whichever comes
                    // second runs the check and sends the version info.
                    if(descriptorReady)
                    {
                        if(isFileValid())
                        {
                            sendVersionInfo();
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }
            else if(characteristic.getValue()[1] == (byte) 0x02)
            {
                if(characteristic.getValue()[2] == (byte) 0x55)
                {
                    packetReady = true;

                    if(dataSent == otaSize)
                    {
                        sendChecksum();
                    }

                }
            }
        }
    }

    /**
     * Set when the DFU transport descriptor write completes; paired with versionInfo before the
     * transfer starts.
     */
    public boolean descriptorReady;

    /**
     * Descriptor completions drive the notification chain battery, realtime, sync, then
     * requestSync; each step is taken only while pendingOp still names that descriptor. Once
     * syncEnabled is true, pendingOp is cleared first, so later descriptor writes no longer chain.
     */
    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        if(Logger.debugEnabled)
        {
            Log.i("", "onDescriptorWrite() - status : " + status + " UUID : " + descriptor.getCharacteristic().getUuid());
        }

        if(syncEnabled)
        {
            pendingOp = GATT_NONE;
        }

        if(descriptor.getCharacteristic().getUuid().equals(BleUuids.UUID_CHAR_BATTERY) && pendingOp == CLIENT_CONFIG_DESCRIPTOR_BATTERY)
        {
            periodicSensorNotificationEnabled = true;

            setRealtimeNotification();
        }
        else if(descriptor.getCharacteristic().getUuid().equals(BleUuids.UUID_CHAR_REALTIME) && pendingOp == CLIENT_CONFIG_DESCRIPTOR_REALTIME)
        {
            realtimeNotificationEnabled = true;

            setSyncNotification();
        }
        else if(descriptor.getCharacteristic().getUuid().equals(BleUuids.UUID_CHAR_SYNC_NOTIFY) && pendingOp == CLIENT_CONFIG_DESCRIPTOR_SYNC)
        {
            syncEnabled = true;

            syncNotificationEnabled = true;

            // Skipped when a sync request was already issued on this connection.
            if(!writing)
            {
                requestSync();
            }
        }

        if(descriptor.getCharacteristic().getUuid().equals(BleUuids.UUID_CHAR_DFUTRANSPORT_WRITE))
        {
            descriptorReady = true;

            if(versionInfo != null)
            {
                if(isFileValid())
                {
                    sendVersionInfo();
                }
            }
        }
    }

    /**
     * Forwards the RSSI whatever the status.
     */
    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
        if(Logger.debugEnabled)
        {
            Log.i("", "onReadRemoteRssi() - status = " + status + " rssi : " + rssi);
        }

        callback.doRSSIRead(rssi);
    }

    /**
     * Only for named devices that pass the name-prefix check. During a targeted scan, only the
     * device at targetAddress is used, which ends the scan cycle and connects; outside one, every
     * such device is reported to the callback.
     */
    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        if(Logger.debugEnabled)
        {
            Log.i("", "onLeScan() - address : " + device.getAddress() + " rssi : " + rssi);
        }

        if(device != null && device.getName() != null && device.getName().startsWith(""))
        {
            if(scanning)
            {
                if(device.getAddress().equals(targetAddress))
                {
                    stopScan();
                    scanHandler.removeCallbacks(scanStarter);
                    scanStopHandler.removeCallbacks(scanStopper);
                    scanning = false;
                    connect(device);
                }
            }
            else
            {
                callback.doDeviceScanned(device);
            }
        }
    }

    // {0xF4, 0x01}: request the activity history
    private void sendSyncHistoryRequest(BluetoothGatt gatt)
    {
        if(gatt != null && otaState == 0)
        {
            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService != null)
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);
                if(characteristic != null)
                {
                    // Clearing the ready flag before writing makes the poller wait for this
                    // write's own completion, which sets getReady under UUID_CHAR_EXT_GET.
                    getReady = false;
                    pendingOp = UUID_CHAR_EXT_GET;
                    characteristic.setValue(new byte[]{(byte) 244, 1});
                    gatt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    // {0xF4, 0x02, count}: acknowledge the received activity history
    private void sendSyncHistoryAck(BluetoothGatt gatt, int count)
    {
        if(gatt != null && otaState == 0)
        {
            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService != null)
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);
                if(characteristic != null)
                {
                    // Little-endian count: 300 becomes 0x2C, 0x01. Counts above 65535 lose their
                    // upper bits. Completion under UUID_CHAR_SYNC_COMP sets timeReady.
                    byte[] countBytes = new byte[]{(byte) (count & 0xff), (byte) (count >> 8 & 0xff)};
                    timeReady = false;
                    pendingOp = UUID_CHAR_SYNC_COMP;
                    characteristic.setValue(new byte[]{(byte) 244, 2, countBytes[0], countBytes[1]});
                    gatt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    // {0xF4, 0x03}: finish the activity sync
    private void sendSyncEndRequest(BluetoothGatt gatt)
    {
        if(gatt != null && otaState == 0)
        {
            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService != null)
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);
                if(characteristic != null)
                {
                    completeReady = false;
                    // Completion under UUID_CHAR_EXT_COMP ends the activity exchange and may start
                    // the sensor one.
                    pendingOp = UUID_CHAR_EXT_COMP;
                    characteristic.setValue(new byte[]{(byte) 244, 3});
                    gatt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    // {0xF4, 0x05}: request the sensor history
    private void sendSensorHistoryRequest(BluetoothGatt gatt)
    {
        if(gatt != null && otaState == 0)
        {
            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService != null)
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);
                if(characteristic != null)
                {
                    // Completion under BP_SYNC_END sets sensorGetReady, which bloodOxygenRunnable
                    // and hrRunnable wait on.
                    sensorGetReady = false;
                    pendingOp = BP_SYNC_END;
                    characteristic.setValue(new byte[]{(byte) 244, 5});
                    gatt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    // {0xF4, 0x06, count}: acknowledge the received sensor history
    private void sendSensorHistoryAck(BluetoothGatt gatt, int count)
    {
        if(gatt != null && otaState == 0)
        {
            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService != null)
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);
                if(characteristic != null)
                {
                    // Same little-endian count as the activity acknowledgement; completion under
                    // BO_SYNC_END sets sensorTimeReady.
                    byte[] countBytes = new byte[]{(byte) (count & 0xff), (byte) (count >> 8 & 0xff)};
                    sensorTimeReady = false;
                    pendingOp = BO_SYNC_END;
                    characteristic.setValue(new byte[]{(byte) 244, 6, countBytes[0], countBytes[1]});
                    gatt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    // {0xF4, 0x07}: finish the sensor sync
    private void sendSensorEndRequest(BluetoothGatt gatt)
    {
        if(gatt != null && otaState == 0)
        {
            BluetoothGattService bluetoothService = gatt.getService(BleUuids.MAIN_SERVICE_UUID);
            if(bluetoothService != null)
            {
                BluetoothGattCharacteristic characteristic = bluetoothService.getCharacteristic(BleUuids.UUID_CHAR);
                if(characteristic != null)
                {
                    sensorCompleteReady = false;
                    // Completion under HR_SYNC_END clears the sensor state and finishes the sync.
                    pendingOp = HR_SYNC_END;
                    characteristic.setValue(new byte[]{(byte) 244, 7});
                    gatt.writeCharacteristic(characteristic);
                }
            }
        }
    }

    /**
     * Like every Handler here, created at construction, so all pollers share the constructing
     * thread's looper and run one at a time.
     */
    private Handler hrHandler = new Handler();

    private Handler bpHandler = new Handler();

    private Handler syncStartHandler = new Handler();

    private Handler historyHandler = new Handler();

    private Handler currentStateHandler = new Handler();

    private Handler bloodOxygenHandler = new Handler();

    public Handler scanHandler = new Handler();

    public Handler scanStopHandler = new Handler();

    private Handler medicineHandler = new Handler();

    /**
     * Sends the history acknowledgement. With no records it waits for getReady, otherwise for
     * timeReady, rechecking every 100 ms until the flag is set. Connection changes cancel it
     * through clearSyncVariables.
     */
    private Runnable historyRunnable = new Runnable()
    {
        public final void run()
        {
            if(totalSyncArray == 0)
            {
                if(getReady)
                {
                    historyHandler.removeCallbacks(historyRunnable);

                    getReady = false;

                    sendSyncHistoryAck(gatt, totalSyncArray);
                }
                else
                {
                    historyHandler.removeCallbacks(historyRunnable);
                    historyHandler.postDelayed(historyRunnable, 100);
                }
            }
            else
            {
                if(timeReady)
                {
                    syncStartHandler.removeCallbacks(syncStartRunnable);

                    timeReady = false;

                    sendSyncHistoryAck(gatt, totalSyncArray);
                }
                else
                {
                    historyHandler.removeCallbacks(historyRunnable);
                    historyHandler.postDelayed(historyRunnable, 100);
                }
            }
        }
    };

    /**
     * Sends the history request once the sync request's write has completed and set exchangeReady,
     * rechecking every 100 ms.
     */
    private Runnable syncStartRunnable = new Runnable()
    {

        public final void run()
        {
            if(exchangeReady)
            {
                syncStartHandler.removeCallbacks(syncStartRunnable);
                exchangeReady = false;

                sendSyncHistoryRequest(gatt);
            }
            else
            {
                syncStartHandler.removeCallbacks(syncStartRunnable);
                syncStartHandler.postDelayed(syncStartRunnable, 100);
            }
        }
    };

    /**
     * Starts an LE scan when the adapter exists and is on, and schedules scanStopper 20 seconds
     * later; otherwise it ends the cycle. Because scanStopper posts this again, scanning repeats
     * in 20-second rounds until a connection change, the target device being found, or the adapter
     * going off.
     */
    public Runnable scanStarter = new Runnable()
    {
        public void run()
        {
            if(adapter == null)
            {
                scanning = false;

                targetAddress = "";

                scanHandler.removeCallbacks(scanStarter);
                scanStopHandler.removeCallbacks(scanStopper);

                stopScan();
            }
            else if(adapter.isEnabled() == false)
            {
                scanning = false;

                targetAddress = "";

                scanHandler.removeCallbacks(scanStarter);
                scanStopHandler.removeCallbacks(scanStopper);

                stopScan();
            }
            else
            {
                scanning = true;

                adapter.startLeScan(DeviceGattManager.this);

                scanHandler.removeCallbacks(scanStarter);
                scanStopHandler.removeCallbacks(scanStopper);
                scanStopHandler.postDelayed(scanStopper, 20000);
            }
        }
    };

    /**
     * Ends one 20-second round and immediately starts the next one through scanStarter.
     */
    public Runnable scanStopper = new Runnable()
    {

        public void run()
        {
            stopScan();

            scanning = false;

            scanHandler.removeCallbacks(scanStarter);
            scanStopHandler.removeCallbacks(scanStopper);
            scanHandler.post(scanStarter);
        }
    };

    /**
     * Sends the activity end request. Before any history notification, when syncCompleted is
     * false, it waits for getReady; after one it waits for timeReady, polling every 100 ms.
     */
    private Runnable currentStateRunnable = new Runnable()
    {
        public final void run()
        {
            if(!syncCompleted)
            {
                if(getReady)
                {
                    syncStartHandler.removeCallbacks(syncStartRunnable);

                    getReady = false;

                    sendSyncEndRequest(gatt);
                }
                else
                {
                    currentStateHandler.removeCallbacks(currentStateRunnable);
                    currentStateHandler.postDelayed(currentStateRunnable, 100);
                }
            }
            else
            {
                if(timeReady)
                {
                    currentStateHandler.removeCallbacks(currentStateRunnable);

                    timeReady = false;

                    sendSyncEndRequest(gatt);
                }
                else
                {
                    currentStateHandler.removeCallbacks(currentStateRunnable);
                    currentStateHandler.postDelayed(currentStateRunnable, 100);
                }
            }
        }
    };

    /**
     * Sends the sensor acknowledgement, waiting for sensorGetReady when the record total is 0 and
     * for sensorTimeReady otherwise, polling every 100 ms.
     */
    private Runnable bloodOxygenRunnable = new Runnable()
    {
        public final void run()
        {
            if(totalBoSyncedArray == 0)
            {
                if(sensorGetReady)
                {
                    bloodOxygenHandler.removeCallbacks(bloodOxygenRunnable);

                    sensorGetReady = false;

                    sendSensorHistoryAck(gatt, totalBoSyncedArray);
                }
                else
                {
                    bloodOxygenHandler.removeCallbacks(bloodOxygenRunnable);
                    bloodOxygenHandler.postDelayed(bloodOxygenRunnable, 100);
                }
            }
            else
            {
                if(sensorTimeReady)
                {
                    bpHandler.removeCallbacks(bpRunnable);

                    sensorTimeReady = false;

                    sendSensorHistoryAck(gatt, totalBoSyncedArray);
                }
                else
                {
                    bloodOxygenHandler.removeCallbacks(bloodOxygenRunnable);
                    bloodOxygenHandler.postDelayed(bloodOxygenRunnable, 100);
                }
            }
        }
    };

    /**
     * Sends the sensor end request, waiting for sensorGetReady if no 0x06 notification came and
     * for sensorTimeReady if one did.
     */
    private Runnable hrRunnable = new Runnable()
    {
        public final void run()
        {
            if(!boSyncComplete)
            {
                if(sensorGetReady)
                {
                    bpHandler.removeCallbacks(bpRunnable);

                    sensorGetReady = false;

                    sendSensorEndRequest(gatt);
                }
                else
                {
                    hrHandler.removeCallbacks(hrRunnable);
                    hrHandler.postDelayed(hrRunnable, 100);
                }
            }
            else
            {
                if(sensorTimeReady)
                {
                    hrHandler.removeCallbacks(hrRunnable);

                    sensorTimeReady = false;

                    sendSensorEndRequest(gatt);
                }
                else
                {
                    hrHandler.removeCallbacks(hrRunnable);
                    hrHandler.postDelayed(hrRunnable, 100);
                }
            }
        }
    };

    /**
     * Sends the sensor history request once the {0xF4, 0x04} write has completed, polling every
     * 100 ms.
     */
    private Runnable bpRunnable = new Runnable()
    {
        public final void run()
        {
            if(sensorExchangeReady)
            {
                bpHandler.removeCallbacks(bpRunnable);

                sensorExchangeReady = false;

                sendSensorHistoryRequest(gatt);
            }
            else
            {
                bpHandler.removeCallbacks(bpRunnable);
                bpHandler.postDelayed(bpRunnable, 100);
            }
        }
    };

    /**
     * Posted 10 ms after each accepted medicine write. It moves to the next packet or, after the
     * last one, clears the job, frees pendingOp and reports success. Example: with three packets,
     * the third completion raises the index to 3 and ends the job.
     */
    private Runnable medicineRunnable = new Runnable()
    {
        public final void run()
        {
            // Captured before pendingOp is reset, so the success report still sees ALERT_ON_OFF.
            int tempCode = pendingOp;

            if(isWriteMedicineIssue)
            {
                medicineHandler.removeCallbacks(medicineRunnable);
                medicineArrayIndex++;

                if(medicineArrayIndex == totalMedicineArray)
                {
                    clearMedicineVariables();

                    pendingOp = GATT_NONE;

                    if(tempCode == ALERT_ON_OFF)
                    {
                        callback.doMedicineSet(true);
                    }
                }
                else
                {
                    if(medicineArray.size() > medicineArrayIndex)
                    {
                        writeCharacteristic(BleUuids.UUID_CHAR, medicineArray.get(medicineArrayIndex));
                    }

                }
            }
            else
            {
                medicineHandler.removeCallbacks(medicineRunnable);
                medicineArrayIndex++;

                if(medicineArrayIndex >= 500)
                {
                    clearMedicineVariables();

                    pendingOp = GATT_NONE;
                    callback.doMedicineSet(false);
                }
                else
                {
                    medicineHandler.postDelayed(medicineRunnable, 10);
                }
            }
        }
    };

    /**
     * Descriptor reads are ignored.
     */
    @Override
    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}
}
