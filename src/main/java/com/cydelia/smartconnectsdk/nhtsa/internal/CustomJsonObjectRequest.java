/*
 * Volley JSON request whose response parser always produces a cache entry with a fixed lifetime,
 * even when the server's headers would not yield one. It then decodes the body into a JSONObject.
 */
package com.cydelia.smartconnectsdk.nhtsa.internal;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonObjectRequest extends JsonObjectRequest {
    public static final String TAG = CustomJsonObjectRequest.class.getCanonicalName();

    public CustomJsonObjectRequest(
            int method,
            String url,
            JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

        try {
            // Volley returns null here when the headers forbid caching; the fallback below builds
            // the entry by hand from the Date, Last-Modified and ETag headers.
            Cache.Entry cacheEntry =
                    HttpHeaderParser.parseCacheHeaders(response);
            if (null == cacheEntry) {
                cacheEntry = new Cache.Entry();
                final Map<String, String> headers = response.headers;
                long serverDate = 0;
                long lastModified = 0;
                // Missing date headers leave both timestamps at 0.
                if (headers.get("Date") != null) {
                    serverDate = HttpHeaderParser.parseDateAsEpoch(headers.get("Date"));
                }
                if (headers.get("Last-Modified") != null) {
                    lastModified =
                            HttpHeaderParser.parseDateAsEpoch(headers.get("Last-Modified"));
                }


                cacheEntry.data = response.data;
                cacheEntry.etag = headers.get("ETag");
                cacheEntry.serverDate = serverDate;
                cacheEntry.lastModified = lastModified;
                cacheEntry.responseHeaders = headers;
            }

            // Soft and hard expiry are set to the same time
            long softExpire = System.currentTimeMillis() + 1471228928L;
            // Both TTLs are an absolute time, the current clock plus a fixed offset in
            // milliseconds, and they overwrite any expiry taken from the parsed headers.
            long ttl = softExpire;
            cacheEntry.softTtl = softExpire;
            cacheEntry.ttl = ttl;

            // The charset comes from the Content-Type header, falling back to PROTOCOL_CHARSET
            // when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

            return Response.success(new JSONObject(jsonString), cacheEntry);

        } catch (UnsupportedEncodingException e) {
            FileLog.e(TAG, "UnsupportedEncodingException", e);
            // Decoding and JSON errors are returned as ParseError, so Volley delivers them to the
            // error listener instead of the success listener.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            FileLog.e(TAG, "JSONException", je);
            return Response.error(new ParseError(je));
        }
    }
}
