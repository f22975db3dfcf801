/*
 * Asks a server whether a firmware update exists for one serial number, downloads the announced
 * file into the public Downloads/DLDATA folder, and can post status changes back. Calls must run
 * in order: checkIfFotaAvailable stores fotaFileName and fotaFileSize from a successful reply, and
 * downloadFota then requests exactly that file and size. Results reach the caller only through
 * FotaCallbacks: availability from the Volley check, progress and completion from the Downloader
 * task. Both constructors build the check URL from the serial number and the default API key,
 * which later requests reuse.
 */
package com.cydelia.smartconnect.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONException;
import org.json.JSONObject;

public class FOTAHelper {
    public Context context;
    public FotaCallbacks fotaCallbacks;

    public RequestQueue requestQueue;

    public final String TAG = "FOTA Helper";
    /**
     * The base endpoint can be overridden by the smartconnect.fota.url system property; every
     * request path is built from it.
     */
    public String baseUrl = System.getProperty("smartconnect.fota.url", "https://vision.example/webapi/FOTA");
    public String fotaUrl;
    /**
     * Default API key read at construction; it is sent as token in the check URL, the status
     * update and the download body.
     */
    public String apiCache;

    /**
     * Set by a successful availability check and read by the download; before that the name is
     * null and the size 0.
     */
    public String fotaFileName;
    public long fotaFileSize;

    public interface FotaCallbacks {
        void fotaDownloadComplete(String msg, boolean isSuccess);

        void fotaAvailability(boolean status, String msg);

        void onProgress(int progress);
    }

    /**
     * Check URL is base/fileToDownLoad with serialNo and token query parameters, both escaped by
     * Uri.Builder.
     */
    public FOTAHelper(Context context, FotaCallbacks fotaCallbacks, String serialNo) {
        this.context = context;
        this.fotaCallbacks = fotaCallbacks;
        apiCache = SmartConnectApp.getDefaultApiKey();
        Uri.Builder builtUri = Uri.parse(baseUrl).buildUpon()
                .appendPath("fileToDownLoad")
                .appendQueryParameter("serialNo", serialNo)
                .appendQueryParameter("token", apiCache);
        fotaUrl = builtUri.build().toString();
    }

    /**
     * Leaves fotaCallbacks null, so this form fits updateServer, whose PUT ignores its reply; the
     * availability check and the download report through the callbacks.
     */
    public FOTAHelper(Context context, String serialNo) {
        this.context = context;
        apiCache = SmartConnectApp.getDefaultApiKey();
        Uri.Builder builtUri = Uri.parse(baseUrl).buildUpon()
                .appendPath("fileToDownLoad")
                .appendQueryParameter("serialNo", serialNo)
                .appendQueryParameter("token", apiCache);
        fotaUrl = builtUri.build().toString();
    }

    /**
     * Creates the Volley queue on first request and reuses it for later requests from this
     * instance.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    private void postData(String url) {

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String status = response.getString("status");
                            // A success reply must contain data.FOTA_parameters with fileName and
                            // fileSize; a missing key throws JSONException, which is only logged,
                            // so no callback fires.
                            if (status.equals("success")) {
                                JSONObject data = response.getJSONObject("data");
                                JSONObject fotaParams = data.getJSONObject("FOTA_parameters");
                                fotaFileName = fotaParams.getString("fileName");
                                fotaFileSize = fotaParams.getLong("fileSize");
                                fotaCallbacks.fotaAvailability(
                                        true,
                                        fotaFileName);
                            } else {
                                fotaCallbacks.fotaAvailability(
                                        false,
                                        "Your device is running the latest firmware");
                                String msg = response.getString("error");
                            }
                        } catch (JSONException e) {
                            FileLog.e(TAG, "JSONException", e);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Without an HTTP response the fixed no-internet text is reported.
                        if (error.networkResponse == null) {
                            fotaCallbacks.fotaAvailability(
                                    false,
                                    "Internet connection not detected");
                        } else {
                            String result = "FOTA failure code: " + String.valueOf(error.networkResponse.statusCode);

                            // Appends err.message from the body decoded with the header charset;
                            // if the body lacks that JSON shape, only the status code is reported.
                            try {
                                result += "FOTA failure message: " + ((JSONObject) (new JSONObject(
                                        new String(error.networkResponse.data, HttpHeaderParser
                                                .parseCharset(error.networkResponse.headers)))
                                ).get("err")).getString("message");
                            } catch (Exception e) {
                                FileLog.e(TAG, "Exception in postData", e);
                            }
                            fotaCallbacks.fotaAvailability(false, result);
                        }
                    }
                });
        getRequestQueue().add(jsObjRequest);
    }

    private void putData(String url, JSONObject data) {

        // Sends the JSON body by PUT; both listeners are empty, so callers learn nothing of the
        // outcome.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(com.android.volley.Request.Method.PUT, url, data,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        getRequestQueue().add(jsObjRequest);
    }

    public void checkIfFotaAvailable() {
        postData(fotaUrl);
    }

    /**
     * Sends appCode, serial, token and the new status as JSON to base/updateStatus; JSONException
     * can come only from building the body.
     */
    public void updateServer(String serial, String newStatus) throws JSONException {
        JSONObject dataToSend = new JSONObject();
        dataToSend.put("appCode", "BLEAP");
        dataToSend.put("serialNo", serial);
        dataToSend.put("token", apiCache);
        dataToSend.put("newStatus", newStatus);
        putData(baseUrl + "/updateStatus", dataToSend);
    }

    /**
     * AsyncTask that runs downloadFota off the UI thread, turns published byte counts into
     * percentages and reports the result back on the UI thread.
     */
    public class Downloader extends AsyncTask<Void, Long, String> {

        public void handleWrites(BufferedSink bufferedSink, Source source) throws IOException {
            // Progress is published when the total first passes lastPublished, which then rises by
            // 3000 per publish: with 2048-byte reads, totals 2048, 4096 and 8192 publish while
            // 6144 does not.
            long totalBytesRead = 0, lastPublished = 1000;
            long bytesRead = 0;

            while (bytesRead != -1) {
                // Reads up to 2048 bytes straight into the sink's buffer; read returns -1 at end
                // of stream, which ends the loop, and the caller's close writes the buffer out to
                // the file.
                bytesRead = source.read(bufferedSink.buffer(), 2048);
                totalBytesRead += bytesRead;
                if (totalBytesRead > lastPublished) {
                    lastPublished += 3000;
                    publishProgress(totalBytesRead);
                }
            }
        }

        public String downloadFota() throws IOException, JSONException {
            MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

            // Asks for the whole file in one chunk, from offset 0 with the size stored by the
            // availability check.
            JSONObject contentJson = new JSONObject();

            contentJson.put("appCode", "BLEAP");
            contentJson.put("fileName", fotaFileName);
            contentJson.put("offset", 0);
            contentJson.put("sizeInBytes", fotaFileSize);
            contentJson.put("token", apiCache);

            String postUrl = baseUrl + "/binaryChunk";

            RequestBody body = RequestBody.create(MEDIA_TYPE, contentJson.toString());
            Request request = new Request.Builder()
                    .url(postUrl)
                    .post(body)
                    .build();

            // execute blocks until the reply arrives, so this must stay on the background thread
            // of doInBackground.
            OkHttpClient okHttp = new OkHttpClient();
            okhttp3.Response response = okHttp.newCall(request).execute();

            int responseCode = response.code();
            // Any code other than 200 becomes an error string, which onPostExecute reports as
            // failure.
            if (responseCode != 200)
                return "Server returned error code: " + String.valueOf(response.code())
                        + "\nError Message: " + response.message();

            File downloadDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/DLDATA/");
            downloadDir.mkdirs();
            File outputFile = new File(downloadDir, fotaFileName);
            // The canonical path check refuses a server-supplied file name that would resolve
            // outside DLDATA, such as one containing ../.
            String downloadDirPath = downloadDir.getCanonicalPath() + File.separator;
            if (!outputFile.getCanonicalPath().startsWith(downloadDirPath))
                return "Invalid firmware file name: " + fotaFileName;

            try {
                BufferedSink bufferedSink = Okio.buffer(Okio.sink(outputFile));
                handleWrites(bufferedSink, Objects.requireNonNull(response.body()).source());
                bufferedSink.close();
            } catch (IOException e) {
                e.getMessage();
                e.printStackTrace();
                // Write failures return the exception message; the null returned below is the only
                // success signal.
                return e.getMessage();
            }

            return null;
        }

        @Override
        public String doInBackground(Void... params) {
            try {
                return downloadFota();
            } catch (IOException e) {
                e.printStackTrace();
                return e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                return e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                return e.getMessage();
            }
        }

        @Override
        public void onPostExecute(String result) {
            // A null result reports success with the stored file name; any other string is passed
            // on as the failure message.
            if (result == null) {
                fotaCallbacks
                        .fotaDownloadComplete(fotaFileName, true);
            } else {
                fotaCallbacks
                        .fotaDownloadComplete(result, false);
            }
        }

        @Override
        public void onProgressUpdate(Long... values) {
            // Percent of fotaFileSize read so far: 4096 of 8192 bytes gives 50.
            fotaCallbacks.onProgress((int) (((float) values[0] / fotaFileSize) * 100 ));
        }
    }

    public void downloadFota() {
        // Each call creates a new task, since an AsyncTask instance can be executed only once.
        new Downloader().execute();
    }
}
