/*
 * Resolves trouble codes to descriptions over HTTP via Volley, reporting every outcome through the
 * callback. getDTCMeaning caches results for one VIN at a time, replaying hits on the main thread
 * and sending misses to makeRequest, whose listeners parse with jsonParser and cache only results
 * that carry a description.
 */
package com.cydelia.smartconnectsdk.dtc.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.dtc.IDTCDecoderCallback;
import com.cydelia.smartconnectsdk.dtc.model.DTCInfo;
import com.cydelia.smartconnectsdk.nhtsa.internal.CustomJsonObjectRequest;

import hugo.weaving.DebugLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DTCDecoder {

    public static final String TAG = DTCDecoder.class.getName();
    /**
     * Taken from the smartconnect.dtc.url system property when set; the VIN and code are appended
     * with no separator before the VIN, so the value must end with a slash.
     */
    public final String baseUrl =
            System.getProperty("smartconnect.dtc.url", "http://dtc-decoder.example:8888/api/Decoder/");
    /**
     * Built lazily by getRequestQueue unless the second constructor injects one.
     */
    public RequestQueue requestQueue;
    public HashMap<String, DTCInfo> dtcCacheMap = new HashMap<>();
    public String currentlyRequestedVIN = "";
    public IDTCDecoderCallback dtcCallback;
    public DTCInfo dtcInfo;
    public Context context;
    public JsonObjectRequest jsonObjReq;

    public DTCDecoder(Context context, IDTCDecoderCallback dtcCallback) {
        this.context = context;
        this.dtcCallback = dtcCallback;
        // VolleyLog.DEBUG is static, so this enables Volley debug logging for the whole process.
        VolleyLog.DEBUG = true;
    }

    @DebugLog
    private void makeRequest(final String url) {

        jsonObjReq = new CustomJsonObjectRequest(Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dtcInfo = jsonParser(response);
                if (dtcInfo.description != null) {
                    dtcCacheMap.put(dtcInfo.dtcCode, dtcInfo);
                }
                dtcCallback.onDtcDecoded(dtcInfo);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                FileLog.e(TAG, "Error: " + error.getMessage(), error);
                // The callback still fires, with an empty DTCInfo, when the request fails.
                dtcInfo = new DTCInfo();
                dtcCallback.onDtcDecoded(dtcInfo);
            }
        });
        getRequestQueue().add(jsonObjReq);
    }

    public void getDTCMeaning(String vin, String dtc) {
        // Codes are lower-cased before lookup and URL building, e.g. P0301 becomes p0301; a null
        // code throws NullPointerException here.
        final String lowerCaseDTC = dtc.toLowerCase();
        if (currentlyRequestedVIN.equals(vin)) {
            if (dtcCacheMap.containsKey(lowerCaseDTC)) {
                // Hits are posted to the main looper 100 ms later, so the callback never runs
                // inside this call; the map is read when the runnable runs.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        dtcCallback.onDtcDecoded(dtcCacheMap.get(lowerCaseDTC));
                    }
                }, 100);
            } else {
                makeRequest(baseUrl + vin + "/" + lowerCaseDTC);

            }
        } else {
            currentlyRequestedVIN = vin;
            // Switching VIN empties the cache; responses still in flight for the old VIN can store
            // into this new map.
            dtcCacheMap = new HashMap<>();
            makeRequest(baseUrl + vin + "/" + lowerCaseDTC);
        }
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

    /**
     * Fills a fresh DTCInfo from Dtc.DtcCode, Dtc.CodeDescription and the Dtc.FailedComponent
     * string array; a missing or mistyped member stops parsing, logs the JSONException and returns
     * what was filled, e.g. code and description without components.
     */
    public DTCInfo jsonParser(JSONObject jsonObject) {
        dtcInfo = new DTCInfo();

        try {
            JSONObject dtcResponse = (JSONObject) jsonObject.get("Dtc");
            dtcInfo.dtcCode = dtcResponse.getString("DtcCode");
            dtcInfo.description = dtcResponse.getString("CodeDescription");
            JSONArray array = dtcResponse.getJSONArray("FailedComponent");
            for (int i = 0; i < array.length(); i++) {
                dtcInfo.failedComponents.add(array.getString(i));
            }
        } catch (JSONException e) {
            FileLog.e(TAG, "onResponse: " + e);
        }
        return dtcInfo;
    }

    /**
     * Lets a queue, cache, VIN and last result be supplied directly; currentlyRequestedVIN must be
     * non-null because getDTCMeaning calls equals on it.
     */
    public DTCDecoder(Context context, RequestQueue requestQueue, String currentlyRequestedVIN,
            HashMap<String, DTCInfo> dtcCacheMap, IDTCDecoderCallback dtcCallback,
            DTCInfo dtcInfo) {
        this.context = context;
        this.requestQueue = requestQueue;
        this.currentlyRequestedVIN = currentlyRequestedVIN;
        this.dtcCacheMap = dtcCacheMap;
        this.dtcCallback = dtcCallback;
        this.dtcInfo = dtcInfo;
    }
}
