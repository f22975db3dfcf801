/*
 * Polls a web routing service every five seconds for the speed limit at the device's GPS position,
 * and reports changes through ISpeedLimitChangeCallback. getInstance checks authentication and
 * then builds one shared instance. startListening sends a request and starts a Handler loop; the
 * loop's runnable requests again while speed is above 2 and then reposts itself. Each Volley
 * response is parsed, rounded and passed through the zero-handling rules. The callback fires only
 * when the result differs from currentSpeedLimit, which is then updated, and stopListening clears
 * the Handler queue to end the loop.
 */
package com.cydelia.smartconnectsdk.speedlimit;

import app.logging.LogHelper;

import android.content.Context;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;
import com.cydelia.smartconnectsdk.gps.GPSInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeedLimitInterface {
    /**
     * Interface for the SpeedLimit component of the SDK
     * <p>
     * Note onSpeedLimitChange will be called only on speed limit changed.
     */
    public static final String TAG = SpeedLimitInterface.class.getName();
    public ISpeedLimitChangeCallback iSpeedLimitChangeCallback;
    public RequestQueue requestQueue;
    public static SpeedLimitInterface speedLimitInterface;
    public GPSInterface gpsInterface;
    public Context context;
    /**
     * Milliseconds between reschedules of speedLimitRequestRunnable.
     */
    public final int POLLING_FREQUENCY = 5 * 1000;
    /**
     * Can be overridden by the smartconnect.speedlimit.url system property; getHereUrl appends
     * "waypoint=" directly, so an override must end where a query parameter can follow.
     */
    public final String baseUrl = System.getProperty("smartconnect.speedlimit.url", "https://route.api.here.com/routing/7.2/getlinkinfo.json?");
    public final String DEFAULT_APP_ID = "YOUR_HERE_APP_ID";
    public final String DEFAULT_APP_CODE = "YOUR_HERE_APP_CODE";
    public String appId;
    public String appCode;

    /**
     * -1 means no limit has been reported yet, and it is what the first change passes as
     * oldSpeedLimit.
     */
    public Integer currentSpeedLimit = -1;
    public Handler handler;
    public boolean isListening = false;
    public JsonObjectRequest jsonObjReq;
    /**
     * Set after one zero reading was replaced by the current limit, so a zero right after it falls
     * back to 25; a non-zero reading clears it.
     */
    public boolean lastSpeedLimitZero = false;

    /**
     * Handler() with no arguments binds to the calling thread's Looper, so construction must run
     * on a thread that has one; polling then runs on that thread.
     */
    public SpeedLimitInterface(Context context, ISpeedLimitChangeCallback iSpeedLimitChangeCallback, GPSInterface gpsInterface, String app_id, String app_code){
        VolleyLog.DEBUG = true;
        this.context = context;
        this.iSpeedLimitChangeCallback = iSpeedLimitChangeCallback;
        this.gpsInterface = gpsInterface;
        // The passed credentials are used; a missing one falls back to its default.
        if (app_id == null || app_id.isEmpty()) {
            app_id = DEFAULT_APP_ID;
        }
        if (app_code == null || app_code.isEmpty()) {
            app_code = DEFAULT_APP_CODE;
        }
        this.appId = app_id;
        this.appCode = app_code;
        this.handler = new Handler();
    }

    /**
     * Produces, for example, baseUrl + "waypoint=12.5,-3.25&app_id=ID&app_code=CODE", using the
     * GPS position read at call time.
     */
    private String getHereUrl(){
        return LogHelper.newLogBuilder(baseUrl + "waypoint=")
                .append(gpsInterface.getLatitude())
                .append(",")
                .append(gpsInterface.getLongitude())
                .append("&app_id=")
                .append(appId)
                .append("&app_code=")
                .append(appCode)
            .toString();
    }


    /**
     * Authentication is checked on every call, but the arguments are validated and used only on
     * the first successful call; later calls return the existing instance and ignore what they
     * pass.
     */
    public static SpeedLimitInterface getInstance(Context context,ISpeedLimitChangeCallback iSpeedLimitChangeCallback, GPSInterface gpsInterface, String app_id, String app_code) throws SdkNotAuthenticatedException, IllegalArgumentException {
        /*
        Validate Authentication
         */
        if (!AuthInterface.isAuthenticationValid(context)) {
            throw AuthInterface.getLastKnownValidationException();
        }
        if (speedLimitInterface == null) {
            if(gpsInterface == null || iSpeedLimitChangeCallback == null){
                throw new IllegalArgumentException("Argument passed is null or invalid");
            }
            speedLimitInterface = new SpeedLimitInterface(context,iSpeedLimitChangeCallback, gpsInterface, app_id, app_code);
        }
        return speedLimitInterface;
    }

    /**
     * Created on the first request and reused for all later ones.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    private Integer getSpeedLimitFromHereJsonResponse(JSONObject response) throws JSONException {
        // Only the first element of response.link is read; a missing key or an empty array throws
        // JSONException, which handleSpeedLimitResponse logs without changing any state.
        JSONObject link = (JSONObject) response.getJSONObject("response").getJSONArray("link").get(0);
        double speedLimit = link.getDouble("speedLimit");
        // Example: speedLimit 13.4 gives 13.4 * 2.23 = 29.882, which rounds to 30.
        return (int) Math.round(speedLimit * 2.23);
    }

    private void handleSpeedLimitResponse(final JSONObject response){
        try {
            Integer newSpeedLimit = getSpeedLimitFromHereJsonResponse(response);
            // A zero that arrives before any limit is known becomes 25; with currentSpeedLimit at
            // 40, the readings 0, 0 yield 40 and then 25.
            if (newSpeedLimit.equals(0)) {
                if (this.currentSpeedLimit.equals(-1)) {
                    newSpeedLimit = 25;
                }
                else {
                    if (lastSpeedLimitZero) {
                        newSpeedLimit = 25;
                        lastSpeedLimitZero = false;
                    }
                    else {
                        newSpeedLimit = this.currentSpeedLimit;
                        lastSpeedLimitZero = true;
                    }

                }
            } else {
                lastSpeedLimitZero = false;
            }
            if (!newSpeedLimit.equals(this.currentSpeedLimit)) {
                // The callback runs before currentSpeedLimit is updated, so it receives the prior
                // value as oldSpeedLimit.
                this.iSpeedLimitChangeCallback.onSpeedLimitChange(this.currentSpeedLimit,newSpeedLimit);
                this.currentSpeedLimit = newSpeedLimit;
            }

        } catch (JSONException e) {
            FileLog.e(TAG, "Exception:", e);
        }
    }

    private void makeRequest(final String hereUrl) {
        jsonObjReq = new JsonObjectRequest(Request.Method.GET, hereUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleSpeedLimitResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FileLog.e(TAG, LogHelper.newLogBuilder("Error: ").append(error.getMessage()).toString(), error);
            }
        });

        // Uses a 2500 ms timeout with no retries; a failed poll is only logged by the error
        // listener.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        getRequestQueue().add(jsonObjReq);
    }

    public Runnable speedLimitRequestRunnable = new Runnable() {
        @Override
        public void run() {
            // Requests are skipped while speed is 2 or less, but the loop keeps rescheduling
            // itself.
            if (gpsInterface.getSpeed() > 2) {
                makeRequest(getHereUrl());
            }
            if (handler != null) {
                handler.postDelayed(speedLimitRequestRunnable, POLLING_FREQUENCY);
            }
        }
    };

    public Integer getCurrentSpeedLimit(){
        return currentSpeedLimit;
    }

    public void startListening(){
        if (!isListening) {
            isListening = true;
            makeRequest(getHereUrl());
            // run() also starts the repeating loop; if speed is above 2, it issues its own request
            // right after the one above.
            speedLimitRequestRunnable.run();
        }
    }

    public void stopListening(){
        if (isListening) {
            isListening = false;
            // Removes every pending callback and message on this Handler, which ends the
            // self-rescheduling loop.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
