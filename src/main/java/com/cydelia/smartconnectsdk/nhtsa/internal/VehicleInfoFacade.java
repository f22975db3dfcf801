/*
 * Looks up the make, model and model year for a VIN from the NHTSA VIN-decoding web service
 * through Volley, and delivers a VehicleInfo to one INHTSACallback. getVehicleInfo either issues a
 * new GET request or, when the VIN matches the last one looked up, replays the stored vehicleInfo
 * after a short delay. makeRequest sends the request on a lazily created queue. Its listeners
 * store the parsed or empty result in vehicleInfo before calling back, so vehicleInfo and
 * currentlyRequestedVIN are the state shared across calls.
 */
package com.cydelia.smartconnectsdk.nhtsa.internal;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.nhtsa.INHTSACallback;
import com.cydelia.smartconnectsdk.nhtsa.model.VehicleInfo;

import hugo.weaving.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class which Communicates with https://vpic.nhtsa.dot.gov for getting the vehicle information.
 */
public class VehicleInfoFacade {
    public static final String TAG = VehicleInfoFacade.class.getSimpleName();
    public JsonObjectRequest jsonObjReq;
    public RequestQueue requestQueue;
    /**
     * Last result delivered; it is replayed when the same VIN is requested again.
     */
    public VehicleInfo vehicleInfo;

    public final String baseUrl = System.getProperty("smartconnect.vin.url", "https://vpic.nhtsa.dot.gov/api/vehicles/decodevin/");
    /**
     * VIN of the most recent request, recorded before the response arrives.
     */
    public String currentlyRequestedVIN = "";
    public Context context;
    public INHTSACallback inhtsaCallback;

    /**
     * Accepts a ready queue, a starting VIN and a request; vehicleInfo stays null until a response
     * is handled.
     */
    public VehicleInfoFacade(
            Context context, RequestQueue requestQueue, String currentlyRequestedVIN, INHTSACallback inhtsaCallback, JsonObjectRequest jsonObjReq) {
        this.context = context;
        this.requestQueue = requestQueue;
        this.currentlyRequestedVIN = currentlyRequestedVIN;
        this.inhtsaCallback = inhtsaCallback;
        this.jsonObjReq = jsonObjReq;
    }

    public VehicleInfoFacade(Context context, INHTSACallback inhtsaCallback) {
        this.context = context;
        this.inhtsaCallback = inhtsaCallback;
        // Sets Volley's global static debug flag, so verbose logging applies to every Volley queue
        // in the process.
        VolleyLog.DEBUG = true;
    }

    public RequestQueue getRequestQueue() {
        // Created on first use from the stored context and reused for all later requests.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public void getVehicleInfo(String vin) {
        // The VIN is remembered before the response comes back, with no result stored for it
        // yet, and forgotten when the request fails. A repeat while the lookup runs, or of a
        // failed VIN, therefore makes a new request.
        if (!currentlyRequestedVIN.equals(vin) || vehicleInfo == null) {
            currentlyRequestedVIN = vin;
            vehicleInfo = null;
            makeRequest(baseUrl + vin + "?format=json");
        } else {
            // Same VIN as before: return the last result
            final VehicleInfo lastVehicleInfo = vehicleInfo;
            Handler handler = new Handler();
            // The no-argument Handler binds to the calling thread's Looper, so this branch must
            // run on a thread that has one. The callback fires 100 ms later with the result
            // stored for this VIN.
            handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            inhtsaCallback.onVehicleInfoReceived(lastVehicleInfo);
                        }
                    },
                    100);
        }
    }

    /**
     * The Method which should be called with the Url to get the VehicleInfo Json Object
     *
     * @param url the NHTSA Server's Url with its VIN appended
     */
    @DebugLog
    private void makeRequest(String url) {
        // Parsing happens in CustomJsonObjectRequest.parseNetworkResponse; the listeners below run
        // on Volley's delivery thread, which is the main thread by default.
        jsonObjReq =
                new CustomJsonObjectRequest(
                        Request.Method.GET,
                        url,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // make a model object out of the response
                                vehicleInfo = parseJson(response);

                                // return the response using the callback
                                inhtsaCallback.onVehicleInfoReceived(vehicleInfo);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                FileLog.e(TAG, "Error: " + error.getMessage(), error);
                                // Errors still produce a callback, with an empty VehicleInfo, so
                                // the caller hears back once per request; the VIN is forgotten,
                                // so a repeat is asked again.
                                currentlyRequestedVIN = "";
                                vehicleInfo = new VehicleInfo();
                                inhtsaCallback.onVehicleInfoReceived(vehicleInfo);
                            }
                        });

        getRequestQueue().add(jsonObjReq);
    }

    /**
     * The method which would parse the data from the server and get the relevant information.
     *
     * @param response the Object with Json as String which is sent from the server
     * @return VehicleInfo Object the model class object for getting the VehicleInfo
     */
    public VehicleInfo parseJson(JSONObject response) {
        // Fields not found in the results keep the defaults of a fresh VehicleInfo.
        VehicleInfo vo = new VehicleInfo();

        try {
            JSONArray nhtsaJsonArray = response.getJSONArray("Results");
            int noOfFound = 0;
            for (int i = 0, size = nhtsaJsonArray.length(); i < size; i++) {
                JSONObject objectInArray = (JSONObject) nhtsaJsonArray.get(i);
                // Each entry names one decoded variable, and only three are read. Example: entries
                // for Make, then Model Year, then Model fill all three fields, and the loop stops
                // after the third, skipping the rest of the list.
                switch (objectInArray.getString("Variable")) {
                    case "Model Year":
                        vo.year = objectInArray.getInt("Value");
                        noOfFound++;
                        break;
                    case "Make":
                        vo.make = objectInArray.getString("Value");
                        noOfFound++;
                        break;
                    case "Model":
                        vo.model = objectInArray.getString("Value");
                        noOfFound++;
                        break;
                    default:
                        break;
                }
                if (noOfFound == 3) {
                    break;
                }
            }
        } catch (JSONException e) {
            // A missing Results array, a non-object entry or a non-numeric Model Year stops
            // parsing; fields filled before the error are kept and returned.
            FileLog.e(TAG, "getVehicleInfo failed", e);
        }
        return vo;
    }
}
