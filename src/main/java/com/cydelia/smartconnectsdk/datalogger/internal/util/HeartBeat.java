/*
 * Sends a heartbeat log to a server as a JSON POST through Volley. sendHeartbeatMessage reads the
 * next due time from the default SharedPreferences and calls prepareAndPostData when a send is
 * forced or due. prepareAndPostData gathers phone and device fields, together with the shared
 * static token, into one JSON object and hands it to postData. When the body answers with status
 * 200, the response listener stores now plus one day as the next due time. Any other outcome
 * leaves the stored time as it was, so the next unforced call sends again.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cydelia.smartconnectsdk.datalogger.model.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeat {
    public final String TAG = HeartBeat.class.getCanonicalName();
    public Context context;
    public RequestQueue requestQueue;
    public SharedPreferences sharedPreferences;
    /**
     * Preference key under which the next due time is kept as epoch milliseconds.
     */
    public final String NEXT_HEARTBEAT_MESSAGE_TIME_KEY = "nextHeartBeatMessageTime";

    /**
     * Multiplied by 1000 this gives 86,400,000 ms, which still fits in an int before it is added
     * to the current time as a long.
     */
    public final int oneDayInSeconds = 24 * 60 * 60;

    public HeartBeat(Context context) {
        this.context = context;
    }

    /**
     * Creates the Volley queue on first use; this instance's later posts reuse it.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    private void postData(String requestURL, JSONObject jsonObject) {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST, requestURL, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        FileLog.d(TAG, "Response:" + response.toString());

                        try {
                            // Success is read from the status field of the JSON body. A missing
                            // status field, or a missing err object on the else branch, throws
                            // JSONException, which is logged below.
                            if (response.getInt("status") == 200) {
                                // Schedules the next heartbeat one day after the reply arrives.
                                // For example, a reply at 1,000,000 ms stores 87,400,000.
                                // sharedPreferences is valid here because sendHeartbeatMessage
                                // assigns it before posting.
                                long nextHeartBeatMessageTime = (new Date()).getTime() + oneDayInSeconds * 1000;
                                sharedPreferences.edit().putLong(NEXT_HEARTBEAT_MESSAGE_TIME_KEY, nextHeartBeatMessageTime).apply();
                                FileLog.d(TAG, "Heart-beat success. Next heart-beat time is " + (new Date(nextHeartBeatMessageTime)).toString());

                            } else {
                                String msg = ((JSONObject) response.get("err")).getString("message");
                                FileLog.d(TAG, "Heart-beat failure message: " + msg);
                            }
                        } catch (final JSONException e) {
                            FileLog.e(TAG, "JSONException", e);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                //This code is executed if there is an error.
                if (error.networkResponse == null) {
                    FileLog.d(TAG, "Heart-beat network response null. Failure message: " + error.getMessage());
                } else {
                    FileLog.d(TAG, "Heart-beat failure code: " + error.networkResponse.statusCode);

                    try {
                        // Decodes the error body using the charset named in its headers, then
                        // reads err.message. Any parse problem, such as a body that is not JSON,
                        // is caught and logged.
                        String msg = ((JSONObject) new JSONObject(new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers))).get("err")).getString("message");
                        FileLog.d(TAG, "Heart-beat failure message: " + msg);
                    } catch (Exception e) {
                        FileLog.e(TAG, "Exception in postData", e);
                    }
                }
            }
        });
        getRequestQueue().add(jsonObjectRequest);

    }

    public static DeviceInfo mDeviceInfo;
    public static String apiCache;

    /**
     * The token is static, so every HeartBeat instance shares one value. It is read when the
     * payload is built, so it must be set before that.
     */
    public static void setApiCache(String apiCache) {
        HeartBeat.apiCache = apiCache;
    }

    private void prepareAndPostData(DeviceInfo deviceInfo, long currentTime) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Formats the send time as date, time and a numeric zone offset.
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

        HashMap<String, Object> mobileInfo = new HashMap<>();
        mobileInfo.put("Brand", Build.BRAND);
        mobileInfo.put("Manufacturer", Build.MANUFACTURER);
        mobileInfo.put("Model", Build.MODEL);
        mobileInfo.put("Serial", Build.SERIAL);
        mobileInfo.put("Platform", "Android");
        mobileInfo.put("From", "sdk");
        mobileInfo.put("OSVersion", Build.VERSION.RELEASE);
        mobileInfo.put("OSApiLevel", String.valueOf(Build.VERSION.SDK_INT));
        mobileInfo.put("CountryCode", telManager.getNetworkCountryIso());
        mobileInfo.put("AppName", context.getPackageName());
        mobileInfo.put("SdkVersion", "1.9");
        mobileInfo.put("Date", isoDateFormat.format(currentTime));

        //Use DeviceInfo data class for device details

        HashMap<String, Object> deviceDetail = new HashMap<>();

        // A non-null deviceInfo fills the Device block and marks the event Connect. With null,
        // every device field is NA and the event is the background wake-up.
        if (deviceInfo != null) {

            deviceDetail.put("ProductInfo", deviceInfo.productInfo);
            deviceDetail.put("IMEI", deviceInfo.IMEI);
            // serialNumber is a long, so it is sent as its decimal string; an unset DeviceInfo
            // gives "-1".
            deviceDetail.put("SerialNumber", String.valueOf(deviceInfo.serialNumber));
            deviceDetail.put("FirmwareVersion", deviceInfo.firmwareVersion);
            deviceDetail.put("ConfigVersion", deviceInfo.configVersion);
            deviceDetail.put("IccID", deviceInfo.iccID);
            deviceDetail.put("UdpProtocolVersion", deviceInfo.udpProtocolVersion);
            deviceDetail.put("Vin", deviceInfo.vin);
            mobileInfo.put("Event", "Connect");
        } else {
            deviceDetail.put("ProductInfo", "NA");
            deviceDetail.put("IMEI", "NA");
            deviceDetail.put("SerialNumber", "NA");
            deviceDetail.put("FirmwareVersion", "NA");
            deviceDetail.put("ConfigVersion", "NA");
            deviceDetail.put("IccID", "NA");
            deviceDetail.put("UdpProtocolVersion", "NA");
            deviceDetail.put("Vin", "NA");
            mobileInfo.put("Event", "App woke up in background");
        }

        JSONObject jsonObj = new JSONObject();
        JSONObject details = new JSONObject();
        try {
            details.put("Mobile", new JSONObject(mobileInfo));
            details.put("Device", new JSONObject(deviceDetail));

            jsonObj.put("token", apiCache);
            jsonObj.put("appCode", "smartconnect");
            jsonObj.put("logType", "heartBeat");
            jsonObj.put("details", details);

        } catch (JSONException e) {
            // On JSONException only the trace is printed; the object is posted as far as it was
            // built.
            e.printStackTrace();
        }

        // A smartconnect.log.url system property, when set, replaces the default endpoint.
        postData(System.getProperty("smartconnect.log.url", "https://heartbeat.example/webapi/Logger/submit_A_Log"), jsonObj);
    }

    public void sendHeartbeatMessage(DeviceInfo deviceInfo, boolean forceSendHeartbeat) {
        //1. Get the scheduled time of the next heart-beat message

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key defaults to the time read here. That value is never later than currentTime
        // below, so the very first call sends.
        long nextHeartBeatMessageTime = sharedPreferences.getLong(NEXT_HEARTBEAT_MESSAGE_TIME_KEY, (new Date()).getTime());

        //2. Get the current time
        long currentTime = (new Date()).getTime();

        //3. If forceSendHeartbeat is true, send heart-beat. If the scheduled time has been reached, send heart-beat without device details
        if (forceSendHeartbeat) {
            // A forced send ignores the schedule and uses the caller's deviceInfo. If it succeeds,
            // it still moves the due time one day ahead.
            prepareAndPostData(deviceInfo, currentTime);
        } else if (currentTime - nextHeartBeatMessageTime >= 0) {
            // A scheduled send passes null, so it carries NA device fields and the background
            // wake-up event.
            prepareAndPostData(null, currentTime);
        }
    }
}
