/*
 * Abstract base for a back-office link: subclasses supply connect, disconnect and readData, and
 * the shared isConnected flag drives a polling loop. ReadAsyncTask calls readData about every 100
 * ms for as long as isConnected is true, so a subclass must set the flag before starting the task
 * and clear it to stop the loop.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.datahandler;

import android.os.AsyncTask;

import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;

public abstract class BackOfficeDataHandler {
    public static final String TAG = "BackOfficeDataHandler";
    /**
     * Declared volatile so that the loop in ReadAsyncTask sees a change made on another thread.
     */
    public volatile boolean isConnected;

    public abstract byte[] connectAndGetResponseBytes(String ipAddress, int port, String userName, String password);

    public abstract byte[] disconnectAndGetResponseBytes();

    public abstract void readData();

    public class ReadAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            while (isConnected) {
                try {
                    readData();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    FileLog.e(TAG, "InterruptedException", e);
                }
            }
            return null;
        }
    }

    /**
     * A response code of 0 gives "[8,5,command]" and any other code gives "[8,6,command,1,code]",
     * e.g. command 4 with code 7 gives "[8,6,4,1,7]".
     */
    public byte[] getBytesFromResponseCode(int command, int responseCode) {
        StringBuilder stringBuilder;
        if (responseCode == 0) {
            stringBuilder = new StringBuilder()
                    .append("[")
                    .append("8,5,")
                    .append(command)
                    .append("]");
        } else {
            stringBuilder = new StringBuilder()
                    .append("[")
                    .append("8,6,")
                    .append(command)
                    .append(",")
                    .append("1,")
                    .append(responseCode)
                    .append("]");
        }


        return stringBuilder.toString().getBytes();
    }
}
