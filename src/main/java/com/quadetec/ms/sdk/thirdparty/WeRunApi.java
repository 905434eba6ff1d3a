/*
 * Registers the connected watch with the WeChat device service through three chained asynchronous
 * HTTP calls over OkHttp. register fetches an access token, whose success triggers a QR code
 * request that yields a device id and ticket, whose success triggers a device authorization POST.
 * Token, id and ticket are kept in fields so each later step can read them. Every failure, whether
 * a network error, a missing field or a nonzero error code, ends the chain with
 * doWeRunConnected(false, ""), and only full success passes true and the ticket. setCallback must
 * be called before register, because each outcome calls mWCallback directly.
 */
package com.quadetec.ms.sdk.thirdparty;

import com.quadetec.ms.sdk.ble.DeviceGattManager;
import com.quadetec.ms.sdk.interfaces.WeRunCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WeRunApi {

    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
    private static final String WX_PRODUCT_ID = "39010";

    // The server the three requests go to.
    public static String WX_HOST = "https://api.weixin.qq.com";

    /**
     * Receives the single outcome of a register chain, called from OkHttp's background thread
     * rather than the caller's thread.
     */
    private WeRunCallback mWCallback;
    private String wxToken = "";
    private String wxId = "";
    /**
     * Public so the ticket can be read after a successful chain; it is set from the QR response
     * even when that response has no device id.
     */
    public String qrticket = "";
    private OkHttpClient client;

    public WeRunApi() {
        client = new OkHttpClient();
    }

    public void setCallback(WeRunCallback callback) {
        this.mWCallback = callback;
    }

    /**
     * Returns at once, with the result coming later through the callback; calling it again starts
     * a new chain that overwrites the same fields.
     */
    public void register() {
        requestWXToken();
    }

    private void requestWXToken() {
        String tokenUrl = WX_HOST+"/cgi-bin/token?grant_type=client_credential&appid="+WX_APP_ID+"&secret="+WX_APP_SECRET;

        Request request = new Request.Builder()
                .url(tokenUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                mWCallback.doWeRunConnected(false,"");
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // Any JSON error or missing key makes getWXTokenByJson return an empty string,
                // which ends the chain below.
                String json = response.body().string();
                wxToken = getWXTokenByJson(json);

                if (!wxToken.equals("")) {
                    requestWXId();
                } else {
                    mWCallback.doWeRunConnected(false,"");
                }
            }
        });
    }

    private void requestWXId() {
        String wxIdUrl = WX_HOST+"/device/getqrcode?access_token="+wxToken+"&product_id="+WX_PRODUCT_ID;

        Request request = new Request.Builder()
                .url(wxIdUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                mWCallback.doWeRunConnected(false,"");
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                wxId = getWXIdByJson(json);
                qrticket = getQRTicket(json);
                if (!wxId.equals("")) {
                    postDevAttributes();
                } else {
                    mWCallback.doWeRunConnected(false,"");
                }
            }
        });
    }

    private void postDevAttributes() {
        // The address is read when this third step runs, not when register was called; an empty
        // address ends the chain without sending a request.
        String address = DeviceGattManager.deviceAddress;
        if (address.equals("")) {
            mWCallback.doWeRunConnected(false,"");
            return;
        }
        // Colons are stripped, so AA:BB:CC:DD:EE:FF is sent as AABBCCDDEEFF.
        address = address.replace(":","");
        String postUrl = WX_HOST+"/device/authorize_device?access_token="+wxToken;
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // Builds one device entry by string concatenation, inserting the id from the previous step
        // and the stripped address; the other field values are fixed.
        String jsonStr = "{\"device_num\":\"1\",\"device_list\":[{\"id\":\""+wxId+"\",\"mac\":\""+address+"\",\"connect_protocol\":\"3\",\"auth_key\":\"\",\"close_strategy\":\"1\",\"conn_strategy\":\"1\",\"crypt_method\":\"0\",\"auth_ver\":\"0\",\"manu_mac_pos\":\"-1\",\"ser_mac_pos\":\"-2\",\"ble_simple_protocol\": \"1\"}],\"op_type\":\"1\"}";

        RequestBody body = RequestBody.create(JSON,jsonStr);

        Request request = new Request.Builder()
                .url(postUrl)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                mWCallback.doWeRunConnected(false,"");
            }

            @Override public void onResponse(Call call, okhttp3.Response response) throws IOException {
                String resp = response.body().string();
                String errcode = getErrorCode(resp);
                // Only an error code of exactly "0" counts as success; a parse failure yields ""
                // and is treated as failure.
                if (errcode.equals("0")) {
                    mWCallback.doWeRunConnected(true,qrticket);
                } else {
                    mWCallback.doWeRunConnected(false,"");
                }
            }
        });
    }

    /**
     * These helpers return an empty string on any parse failure or missing key, and callers use
     * that empty value as the failure signal.
     */
    private String getWXTokenByJson(String json) {
        try {
            JSONObject jsonObject =  new JSONObject(json);
            return jsonObject.getString("access_token");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    private String getWXIdByJson(String json) {
        try {
            JSONObject jsonObject =  new JSONObject(json);
            return jsonObject.getString("deviceid");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Removes every backslash left after JSON parsing, so a ticket value ab\cd becomes abcd.
     */
    private String getQRTicket(String json) {
        try {
            JSONObject jsonObject =  new JSONObject(json);
            String qr = jsonObject.getString("qrticket");
            qr = qr.replace("\\", "");
            return qr;
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads errcode from the first entry of the resp array; a missing array, an empty array or a
     * missing field throws and gives "".
     */
    private String getErrorCode(String json) {
        try {
            JSONObject jsonObject =  new JSONObject(json);

            return jsonObject.getJSONArray("resp").getJSONObject(0).getString("errcode");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
