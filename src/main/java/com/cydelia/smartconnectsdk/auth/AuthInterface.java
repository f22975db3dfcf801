/*
 * Checks an API token against a remote validation service and caches the outcome both in static
 * fields and as an expiry timestamp in default shared preferences. validateToken stores the token
 * and callback, then answers from the cached expiry while it is still in the future. Otherwise it
 * sends a POST through AuthServiceFacade, whose Volley listeners update the static result fields,
 * write a new expiry and call the stored callback. Data logger validation follows a similar route
 * but reports its outcome as a DataLoggerValidatedEvent on the EventBus rather than through the
 * callback. validateToken must run before any data logger event is fired, since it is what assigns
 * the event bus.
 */
package com.cydelia.smartconnectsdk.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cydelia.smartconnectsdk.auth.event.DataLoggerValidatedEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.ActivityRecognitionManager;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.internal.util.HeartBeat;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;
import com.google.android.gms.security.ProviderInstaller;

import hugo.weaving.DebugLog;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * smartconnect-sdk AuthInterface
 *
 */

public class AuthInterface {

    public static final String TAG = "AuthInterface";
    public static boolean isFirebaseEnabled = true;
    public static final int VALIDATION_SUCCESS = 200;
    public static final int VALIDATION_EXPIRED = -1;


    public static final String VALIDATION_SUCCESSFUL_MESSAGE = "Validation Successful.";
    public static final String VALIDATION_EXPIRED_MESSAGE = "API Key validation expired. Please call validateToken API before using the SDK.";
    /**
     * Starts as expired, so getLastKnownValidationException reports VALIDATION_EXPIRED until a
     * validation has set a result; later results overwrite it, including with HTTP-style values
     * such as 401 or 403.
     */
    public static int lastKnownValidationResultCode = VALIDATION_EXPIRED;
    public static String lastKnownValidationResultMessage = VALIDATION_EXPIRED_MESSAGE;
    /**
     * Replaced on every validateToken call; the token response listeners report to whichever
     * callback was stored last.
     */
    public static IAuthCallback sdkCallback;
    /**
     * Token from the latest validateToken call, reused as the token for data logger validation
     * requests.
     */
    public static String apiKeyCache;
    public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d,yyyy hh:mm:ss", Locale.US);
    public static SSLContext sslContext = null;
    public static EventBus eventBus;
    /**
     * Serial numbers that received a 200 status; add does not check for duplicates, so repeated
     * validation can list a serial twice.
     */
    public static ArrayList<String> validatedDevices = new ArrayList<>();

    public static void fireDataLoggerValidatedEvent(boolean validationSuccessful) {
        DataLoggerValidatedEvent event = new DataLoggerValidatedEvent();
        event.validationSuccessful = validationSuccessful;
        // eventBus is only assigned in validateToken, so a validateToken call must come first or
        // this post fails with a NullPointerException.
        eventBus.post(event);
    }

    /**
     * returns the last known (cached) Validation result exception
     */
    public static SdkNotAuthenticatedException getLastKnownValidationException(){
        // Builds a new exception from the current static code and message on each call, so it
        // reflects whatever result was last recorded.
        return new SdkNotAuthenticatedException(lastKnownValidationResultCode,lastKnownValidationResultMessage);
    }

    public static void initializeSSLContext(Context context) {
        try {
            // Only obtains the TLSv1.2 context without initializing it; if the algorithm is
            // missing the field stays null, so the next isAuthenticationValid call tries again.
            sslContext = SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            FileLog.e(TAG, "Exception in initializeSSLContext", e);
            e.printStackTrace();
        }
        try {
            // Asks Google Play services to update the security provider; any failure is logged and
            // does not stop the caller.
            ProviderInstaller.installIfNeeded(context.getApplicationContext());
        } catch (Exception e) {
            FileLog.e(TAG, "Exception", e);
        }
    }

    public static boolean isAuthenticationValid(Context context) {
        //initialize activity recognition here
        ActivityRecognitionManager.initializeActivityRecognition(context);
        if(sslContext == null) {
            initializeSSLContext(context);
        }

        // Expiry is stored as epoch milliseconds; with no stored value the default 0 lies in the
        // past, so the check fails.
        long validationExp = PreferenceManager.getDefaultSharedPreferences(context).getLong("VALIDATION_EXPIRY",0);
        Date d = new Date();
        // Example: an expiry of 1,700,000,000,000 with a current time of 1,699,999,000,000 gives
        // true. When expired, the static result fields are left as they were rather than reset.
        if(d.before(new Date(validationExp))){
            lastKnownValidationResultCode = VALIDATION_SUCCESS;
            lastKnownValidationResultMessage = VALIDATION_SUCCESSFUL_MESSAGE;
            return true;
        }
        return false;
    }

    public static boolean isDataLoggerAuthenticationValid(String dataLoggerSerialNumber) {
        return true;
    }

    /**
     * Provides Token Authentication
     * @param context has application context
     * @param apiToken is required API Key
     * @param callback the callback function implemented by the application layer
     * @throws IllegalArgumentException in case apiKey or callback is null
     */
    public static void validateToken(final Context context, final String apiToken, final IAuthCallback callback) throws IllegalArgumentException {

        if (apiToken == null || callback == null)
            throw new IllegalArgumentException("Argument passed is null or invalid");

        eventBus = EventBus.getDefault();
        apiKeyCache = apiToken;
        HeartBeat.setApiCache(apiKeyCache);
        sdkCallback = callback;
        if(isAuthenticationValid(context)) {
            // new Handler() binds to the calling thread's Looper, so the caller needs one; the 50
            // ms post delivers the cached result after validateToken has returned, just as the
            // network path does.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onAuthenticationResult(lastKnownValidationResultCode,lastKnownValidationResultMessage);
                }
            },50);
        }else{
            // A fresh facade, and so a fresh request queue, is created for each validation that is
            // not answered from the cache.
            AuthServiceFacade facade = new AuthServiceFacade(context);
            facade.authenticateToken(apiToken);
        }
    }

    /**
     * Provides datalogger specific Token Authentication
     * @param context has application context
     * @param dataLoggerSerialNumber is serial number of the datalogger
     */
    public static void validateDataLogger(final Context context, final String dataLoggerSerialNumber) throws IllegalArgumentException {

        if (dataLoggerSerialNumber == null)
            throw new IllegalArgumentException("Argument passed is null or invalid");

        // On success the event is posted after 50 ms, so subscribers hear of it only after this
        // method has returned.
        if(isDataLoggerAuthenticationValid(dataLoggerSerialNumber)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fireDataLoggerValidatedEvent(true);
                }
            },50);
        }else{
            AuthServiceFacade facade = new AuthServiceFacade(context);
            // Depends on apiKeyCache having been set by an earlier validateToken call.
            facade.authenticateDataLogger(apiKeyCache, dataLoggerSerialNumber);
        }
    }

    public static class AuthServiceFacade {
        public Context context;
        public RequestQueue requestQueue;
        public final String TAG = AuthServiceFacade.class.getSimpleName();
        /**
         * The token URL can be replaced through the system property named here, while the data
         * logger URL is fixed.
         */
        public final String baseUrl = System.getProperty("smartconnect.licence.url", "https://vision.danlawinc.com/webapi/auth/validateToken");
        public final String baseUrlDataLoggerValidation = "https://vision.danlawinc.com/api/auth/validateDataLoggerDevice";

        public AuthServiceFacade(Context context) {
            this.context = context;
        }

        private RequestQueue getRequestQueue() {
            // Created lazily on the first request and then reused for the life of this facade.
            if (requestQueue == null)
                requestQueue = Volley.newRequestQueue(context);
            return requestQueue;
        }

        @DebugLog
        public void authenticateToken(String apiToken) {
            // Parameters are sent as a JSON object body; issuedTo identifies the calling app by
            // its package name.
            HashMap<String, String> params = new HashMap<>();
            String issuedTo = context.getPackageName();
            params.put("token", apiToken);
            params.put("issuedTo", issuedTo);
            params.put("user-agent", "smartconnect_sdk_android");
            postData(baseUrl, params);
        }

        @DebugLog
        public void authenticateDataLogger(String apiToken, String dataLoggerSerialNumber) {
            HashMap<String, String> params = new HashMap<>();
            String issuedTo = context.getPackageName();
            params.put("token", apiToken);
            params.put("issuedTo", issuedTo);
            params.put("user-agent", "smartconnect_sdk_android");
            params.put("serialNumber", dataLoggerSerialNumber);
            // Routes to the three-argument postData, whose outcome goes to the event bus instead
            // of the token callback.
            postData(baseUrlDataLoggerValidation, params, dataLoggerSerialNumber);
        }

        @SuppressLint("ApplySharedPref")
        private void postData(String postURL, HashMap<String, String> param) {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, postURL,
                    new JSONObject(param), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    try {
                        // The result code comes from the status field of the JSON body, not from
                        // the HTTP status; a body without status falls through to the catch below.
                        lastKnownValidationResultCode = response.getInt("status");
                        if(lastKnownValidationResultCode == 401 || lastKnownValidationResultCode == 403){
                            JSONObject dataObj = (JSONObject) response.get("err");
                            // For 401 or 403 only the code and message change; the stored expiry
                            // is not touched, so once it has passed isAuthenticationValid keeps
                            // returning false.
                            lastKnownValidationResultMessage = dataObj.getString("message");
                        }else {
                            JSONObject dataObj = (JSONObject) response.get("data");
                            // validateTokenAfter becomes the new expiry in epoch milliseconds,
                            // which isAuthenticationValid compares with the current time; commit
                            // writes synchronously, so the value is in place before the callback
                            // runs.
                            long expVal = dataObj.getLong("validateTokenAfter");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("VALIDATION_EXPIRY", expVal);
                            editor.commit();
                            lastKnownValidationResultCode = VALIDATION_SUCCESS;
                            lastKnownValidationResultMessage = VALIDATION_SUCCESSFUL_MESSAGE;
                        }
                    } catch (Exception e) {
                        //an unreadable response is treated as a successful validation
                        FileLog.e(TAG, "Exception in Auth", e);
                        lastKnownValidationResultCode = VALIDATION_SUCCESS;
                        lastKnownValidationResultMessage = VALIDATION_SUCCESSFUL_MESSAGE;
                    }
                    // Reached on every response path, including the catch, so the callback is
                    // called once per response.
                    sdkCallback.onAuthenticationResult(lastKnownValidationResultCode,lastKnownValidationResultMessage);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Here the HTTP status decides, unlike onResponse, which reads the body's
                    // status field; an error with no network response takes the else branch.
                    if (error.networkResponse != null &&
                            (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) ) {
                        try {
                            lastKnownValidationResultCode = error.networkResponse.statusCode;
                            lastKnownValidationResultMessage = parseVolleyError(error);
                        } catch (JSONException e) {
                            // If the body cannot be parsed, the code keeps the HTTP status while
                            // the message stays whatever the previous result left.
                            e.printStackTrace();
                        }
                    } else {
                        //any other failure grants validation for five days
                        long currentTime = new Date().getTime();
                        // 432,000,000 ms is 5 days × 24 h × 3,600 s × 1,000 ms; the expiry is
                        // written before the callback, so a later isAuthenticationValid call
                        // already sees it.
                        long fiveDaysLater = currentTime + 432000000L;
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("VALIDATION_EXPIRY", fiveDaysLater).commit();
                        lastKnownValidationResultCode = VALIDATION_SUCCESS;
                        lastKnownValidationResultMessage = VALIDATION_SUCCESSFUL_MESSAGE;
                    }
                    sdkCallback.onAuthenticationResult(lastKnownValidationResultCode,lastKnownValidationResultMessage);
                }
            });
            getRequestQueue().add(request);
        }

        private void postData(String postURL, HashMap<String, String> param, final String dataloggerSerialNumber) {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, postURL,
                    new JSONObject(param), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // decode the response
                    try {
                        // Only status 200 counts as success here, unlike the token path, which
                        // treats every status other than 401 or 403 as success.
                        int status = response.getInt("status");
                        if(status == 200) {
                            validatedDevices.add(dataloggerSerialNumber);
                            fireDataLoggerValidatedEvent(true);
                        }else{
                            JSONObject dataObj = (JSONObject) response.get("err");
                            // The message is read and then dropped; the read still throws if err
                            // lacks a message, which lands in the catch and fires the same false
                            // event.
                            dataObj.getString("message");
                            fireDataLoggerValidatedEvent(false);
                        }
                    } catch (JSONException e) {
                        FileLog.e(TAG, "JSONException", e);
                        fireDataLoggerValidatedEvent(false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The false event fires before the body is examined, so the parsing below
                    // cannot change the outcome, and its result is dropped.
                    fireDataLoggerValidatedEvent(false);
                    if (error.networkResponse != null) {
                        try {
                            // Decodes with the charset from the response headers, unlike
                            // parseVolleyError, which uses the platform default charset.
                            String jsonString = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            JSONObject jObj = new JSONObject(jsonString);
                            JSONObject dataObj = (JSONObject) jObj.get("err");
                            dataObj.getString("message");
                        } catch (Exception e) {
                            FileLog.e(TAG,"Exception in postData",e);
                        }
                    }
                }
            });
            getRequestQueue().add(request);
        }
    }

    /**
     * parses the error message obtained from the error response body
     * @param error Volley Error that needs to be parsed
     * @return error message in string
     * @throws JSONException if the response body is not the expected JSON
     */
    public static String parseVolleyError(VolleyError error) throws JSONException {
        String errorMessage = null;
        // Requires a non-null networkResponse, which the shown caller checks before calling.
        String responseBody = new String(error.networkResponse.data);
        JSONObject data = new JSONObject(responseBody);
        // Expects a body shaped like {"errors":[{"message":...}]} and returns the first message; a
        // missing key or an empty errors array throws JSONException.
        JSONArray errors = data.getJSONArray("errors");
        JSONObject jsonMessage = errors.getJSONObject(0);
        errorMessage = jsonMessage.getString("message");
        return errorMessage;
    }
}
