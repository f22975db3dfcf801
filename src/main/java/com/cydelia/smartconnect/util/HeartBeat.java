/*
 * Reports a phone and device status event to a logging endpoint each time sendHeartbeatMessage is
 * called. It takes the device details held in the static mDeviceInfo of the SDK HeartBeat class,
 * adds phone, OS and app details plus the event kind, wraps them in one JSON body with the default
 * API key, and posts it through a lazily created Volley queue. Nothing is returned to the caller;
 * failures only reach the file log.
 */
package com.cydelia.smartconnect.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.model.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeat {
    public Context context;
    public RequestQueue requestQueue;
    /**
     * The tag is taken from the SDK HeartBeat class name rather than this class.
     */
    public final String TAG = com.cydelia.smartconnectsdk.datalogger.internal.util.HeartBeat.class.getCanonicalName();

    public HeartBeat(Context context){
        this.context = context;
    }

    /**
     * Created on first post and reused for later posts from this instance.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    private void postData(String url, JSONObject data) {

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, data,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The reply carries its own status field: 200 needs no action, any
                            // other value logs err.message, and a reply lacking these keys is
                            // logged as a JSONException.
                            int status = response.getInt("status");
                            if (status == 200) {
                            } else {
                                String msg = ((JSONObject) response.get("err")).getString("message");
                                FileLog.e(TAG, msg);
                            }
                        } catch (JSONException e) {
                            FileLog.e(TAG,"JSONException", e);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // With no HTTP response Volley's own error message is logged; otherwise
                        // the status code is logged, plus err.message when the body parses as that
                        // JSON.
                        if (error.networkResponse == null) {
                            String result = "Heart-beat network response null. Failure message: "
                                    + error.getMessage();
                            FileLog.e(TAG, result);
                        } else {
                            String result = "Heart-beat failure code: " + String.valueOf(error.networkResponse.statusCode);

                            try {
                                result += "Heart-beat failure message: " + ((JSONObject) (new JSONObject(
                                        new String(error.networkResponse.data, HttpHeaderParser
                                                .parseCharset(error.networkResponse.headers)))
                                ).get("err")).getString("message");
                            } catch (Exception e) {
                                FileLog.e(TAG,"Exception in postData", e);
                            }
                            FileLog.e(TAG, result);
                        }
                    }
                });
        getRequestQueue().add(jsObjRequest);
    }

    private void prepareAndPostData(DeviceInfo deviceInfo, boolean userDisconnectGiven) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The pattern includes the numeric zone offset, such as +0200, in the device's default
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

        Map<String, String> mobile = new HashMap<>();
        mobile.put("Brand", Build.BRAND);
        mobile.put("Manufacturer", Build.MANUFACTURER);
        mobile.put("Model", Build.MODEL);
        mobile.put("Serial", Build.SERIAL);
        mobile.put("Platform", "Android");
        mobile.put("From", "app");

        mobile.put("OSVersion", Build.VERSION.RELEASE);
        mobile.put("OSApiLevel", String.valueOf(Build.VERSION.SDK_INT));

        // The network country code may be empty when no mobile network is registered.
        mobile.put("CountryCode", manager.getNetworkCountryIso());
        mobile.put("AppName", context.getPackageName());
        // App and SDK versions are fixed strings rather than read from the package.
        mobile.put("AppVersion", "1.9");
        mobile.put("SdkVersion", "1.9");
        Date currentTime = new Date();
        mobile.put("Date", format.format(currentTime.getTime()));
        mobile.put("Event", userDisconnectGiven ? "User Disconnect" : "Connection Lost");

        Map<String, String> deviceData = new HashMap<>();
        // Without device info from the SDK every device field is sent as "NA", so the payload
        // keeps the same keys either way.
        if (deviceInfo != null) {
            deviceData.put("ProductInfo", deviceInfo.productInfo);
            deviceData.put("IMEI", deviceInfo.IMEI);
            deviceData.put("SerialNumber", String.valueOf(deviceInfo.serialNumber));
            deviceData.put("FirmwareVersion", deviceInfo.firmwareVersion);
            deviceData.put("ConfigVersion", deviceInfo.configVersion);
            deviceData.put("IccID", deviceInfo.iccID);
            deviceData.put("UdpProtocolVersion", deviceInfo.udpProtocolVersion);
            deviceData.put("Vin", deviceInfo.vin);
        } else {
            deviceData.put("ProductInfo", "NA");
            deviceData.put("IMEI", "NA");
            deviceData.put("SerialNumber", "NA");
            deviceData.put("FirmwareVersion", "NA");
            deviceData.put("ConfigVersion", "NA");
            deviceData.put("IccID", "NA");
            deviceData.put("UdpProtocolVersion", "NA");
            deviceData.put("Vin", "NA");
        }
        JSONObject postData = new JSONObject();
        JSONObject postDataDetails = new JSONObject();
        // Body shape is token, appCode, logType and details, where details holds the Mobile and
        // Device objects; a JSONException here is only printed and the partly built body is still
        // posted.
        try {
            postDataDetails.put("Mobile", new JSONObject(mobile));
            postDataDetails.put("Device", new JSONObject(deviceData));
            postData.put("token", SmartConnectApp.getDefaultApiKey());
            postData.put("appCode", "smartconnect");
            postData.put("logType", "heartBeat");
            postData.put("details", postDataDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The endpoint comes from the smartconnect.log.url system property when set, else the
        // built-in address.
        postData(System.getProperty("smartconnect.log.url", "https://vision.example/webapi/Logger/submit_A_Log"), postData);
    }

    public void sendHeartbeatMessage(boolean userDisconnectGiven) {
        // Reads the SDK's shared device info at call time, so it reflects whatever the SDK last
        // stored there.
        prepareAndPostData(com.cydelia.smartconnectsdk.datalogger.internal.util.HeartBeat.mDeviceInfo, userDisconnectGiven);
    }
}
