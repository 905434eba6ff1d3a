/*
 * Bridges Cordova JavaScript calls to a Bluetooth LE watch through the SDKManager singleton.
 * execute picks a branch by action name: connect and disconnect, heart-rate and blood-pressure
 * tests, connection info, sync and battery requests. Most branches store the callback context in a
 * static SDKManager field and answer with a kept-open NO_RESULT, so results can arrive later
 * through that stored context rather than from execute itself. The heart-rate and blood-pressure
 * branches first check for a connected device and fail at once without one.
 */
package com.calnenex.cordova.plugins.heartbeat;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class HeartBeatBLEPlugin extends CordovaPlugin {

    private static final String TAG = "HeartBeatBLEPlugin";
    /**
     * Holds the context of the most recent execute call; it is overwritten on every call, whatever
     * the action.
     */
    private CallbackContext callback;

    public static final int REQUEST_CODE = 973539955;
    public static final String BPM_KEY = "bpm";
    public static final String SECONDS_KEY = "seconds";
    public static final String FPS_KEY = "fps";

    /**
     * Passed as true to the user module when the matching test starts on a connected device.
     */
    boolean isHR =false;
    boolean isBP =false;
    boolean isO2 =false;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        this.callback = callbackContext;
        // Runs for every action, unknown ones included, so SDKManager has the application context
        // before any branch calls SDKManager.instance().
        SDKManager.appContext = this.cordova.getActivity().getApplicationContext();

        if (action.equals("connBLE")) {

            SDKManager.callbackCC = callbackContext;
            // Reconnection is turned on before the address is stored and the connection attempt
            // starts; disconnBLE turns it off again.
            SDKManager.instance().reconnectIfDisconnected(true);
            SDKManager.instance().device_address = data.getString(0);
            SDKManager.instance().getBLE().connect(data.getString(0));

            // NO_RESULT with keepCallback leaves the JavaScript callback open, so it can still
            // receive results later through the stored context.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("disconnBLE")) {

            // disconnBLE reuses callbackCC, replacing the context kept from an earlier connBLE
            // call.
            SDKManager.callbackCC = callbackContext;
            SDKManager.instance().reconnectIfDisconnected(false);
            SDKManager.instance().getBLE().disconnect();
            SDKManager.instance().getBLE().stopReConnect();

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("getBLEHR")) {

            // The context is stored before the connection check, so it replaces the previous
            // heart-rate context even when this call ends in an error.
            SDKManager.callbackHR = callbackContext;
            if (SDKManager.instance().getBLE().getConnectedDevice() != null) {
                isHR = true;
                SDKManager.instance().getUserModule().setHeartRateTest(isHR);

                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);

            } else {
                // Without a connected device the error closes the callback at once, because
                // keepCallback is not set.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Please connect and try again");
                callbackContext.sendPluginResult(pluginResult);
            }
        } else if (action.equals("getBLEBP")) {

            SDKManager.callbackBP = callbackContext;
            if (SDKManager.instance().getBLE().getConnectedDevice() != null) {
                isBP = true;
                SDKManager.instance().getUserModule().setBloodPressureTest(isBP);

                PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            } else {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "Please connect and try again");
                callbackContext.sendPluginResult(pluginResult);
            }

        } else if (action.equals("getconnBLE")) {

            if (SDKManager.instance().getBLE().getConnectedDevice() != null) {
                String thisAddress = SDKManager.instance().getBLE().getConnectedDevice().getAddress();
                // Builds the JSON text by concatenation; for example, name W1 and address AA:BB
                // give {"type": "watch", "name":"W1", "id":"AA:BB", "state":"1"}, sent as a
                // string.
                String connInfoBLE = "{\"type\": \"watch\","+" \"name\":\""+SDKManager.instance().getBLE().getConnectedDevice().getName()+"\", \"" +
                        "id\":\""+thisAddress+"\", \"state\":\"1\"}";

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, connInfoBLE);
                callbackContext.sendPluginResult(pluginResult);
            } else {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "No connected devices");
                callbackContext.sendPluginResult(pluginResult);
            }
        } else if (action.equals("startBLESYNC")) {

            // Unlike the test actions, the sync and battery requests go to the device without
            // checking for a connection first.
            SDKManager.callbackSYNC = callbackContext;
            SDKManager.instance().getBLE().requestSync();

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else if (action.equals("getBLEFWBATT")) {

            SDKManager.callbackFWBATT = callbackContext;
            SDKManager.instance().getBLE().setBatteryNotification(true);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else {
            // Returning false tells Cordova the action is unknown, and no result is sent on the
            // context.
            return false;
        }
        return true;
    }

    /**
     * Shows a dialog that cannot be cancelled by back or outside touch; its one neutral button
     * only dismisses it.
     */
    private synchronized void alert(final String title, final String message, final String buttonLabel, final CallbackContext callbackContext) {
        new AlertDialog.Builder(cordova.getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(buttonLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
