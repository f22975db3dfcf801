package com.cydelia.smartconnectsdk.datalogger.internal.processor;

import app.logging.LogHelper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cydelia.smartconnectsdk.datalogger.AutoConnectApp;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.connection.ConnectionManager;
import com.cydelia.smartconnectsdk.datalogger.internal.dao.SharedPreferencesDao;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;

/**
 * Decides when to scan for and reconnect to the favorite datalogger while the app is in the
 * background.
 */
public class AutoConnectManager {
    /**
     * Together with NOTIFICATION_TAG this identifies the notification, so cancelNotification must
     * use the same pair.
     */
    public static final int NOTIFICATION_ID = 777;
    public final static String TAG = AutoConnectManager.class.getName();
    public static AutoConnectManager autoConnectManager;
    public Context context;
    public Handler handler;
    /**
     * Set true when a background scan starts and cleared when the notification is posted.
     */
    public boolean autoConnectMode = false;
    /**
     * Prevents queuing more than one delayed scan while a connection is in progress.
     */
    public boolean isWaitingToScan = false;
    public DataLoggerInterface dataloggerInterface;

    public String NOTIFICATION_TAG = "Auto Connect";


    public AutoConnectManager(Context context) {
        this.context = context.getApplicationContext();
        // Delayed scans run on the main thread.
        handler = new Handler(context.getMainLooper());
        FileLog.initialize(context);
    }

    public static AutoConnectManager getInstance(Context context) {
        if (autoConnectManager == null) {
            autoConnectManager = new AutoConnectManager(context);
        }

        return autoConnectManager;
    }

    /**
     * This method is called before scanning for Dataloggers.
     *
     * @return
     */
    private boolean initialize() {

        // Scanning is skipped unless both a favorite name and a favorite address are stored.
        SharedPreferencesDao sharedPreferencesDao = new SharedPreferencesDao(context);

        /* If no Favorite Datalogger, then just return */
        if (sharedPreferencesDao.getFavoriteDeviceName() == null || sharedPreferencesDao.getFavoriteDeviceAddress() == null) {
            FileLog.writeToFileDataTransfer("No Favorite Device. Don't Scan");
            return false;
        }

        // The casts assume the application context implements AutoConnectApp; a failure here or in
        // the app callbacks aborts the attempt.
        try {
            /* Enable Bluetooth */
            ((AutoConnectApp) context).getBluetoothInterface().enableBluetooth();

            /* Create DataLoggerInterface from App and Initialize Auto Connect Manager*/
            dataloggerInterface = ((AutoConnectApp) context).getDataLoggerInterface();
        } catch (Exception exception) {
            FileLog.e("AutoConnectManager", "Failed to Initialize AutoConnect Manager", exception);
            FileLog.e(TAG, "Exception", exception);
            return false;
        }

        return true;
    }

    /**
     * This method Scans the dataloggers and sets autoConnectMode to true
     */
    private void scanForDataloggers() {
        // Flags are updated before the scan starts so a concurrent call sees the new state.
        autoConnectMode = true;
        isWaitingToScan = false;

        FileLog.writeToFileDataTransfer("Scanning for Dataloggers");

        /* Disconnect any existing connections */
        dataloggerInterface.disconnect();

        /* Initiate DataLogger Scan */
        dataloggerInterface.scanForDataLoggers(true);
    }

    /**
     * Shows toast
     *
     * @param context
     * @param text
     */
    public static void showToast(final Context context, final String text) {
        // Posting to the main looper lets this be called from any thread, including the
        // IntentService worker.
        new Handler(context.getApplicationContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * This method is called when an auto connect attempt should be made.
     * <p/>
     * First, it initializes Auto Connect Manager. It then checks for current DataLogger connection status. If it is disconnected,
     * a scan for Dataloggers is immediately initiated. Else if it is not already connected, then wait for 5 seconds for
     * previous operations to get completed and then initiate Dataloggerscan
     */
    public void ScanForDataloggersAndConnect() {
        /* Auto Connect should not work if app is in foreground */
        if (((AutoConnectApp) context).isAppInForeground()) {
            FileLog.writeToFileDataTransfer("App is in Foreground. Don't do anything");
            return;
        }

        if (!initialize()) {
            return;
        }

        // Status 0 means disconnected, so the scan starts at once; 6 counts as connected, and any
        // other value waits 5 seconds for the pending operation before checking again.
        if (DataLoggerInterface.getConnectionStatus() == DataLoggerInterface.STATE_DISCONNECTED) {
            FileLog.writeToFileDataTransfer("Datalogger Disconnected. Scan Right Away");
            scanForDataloggers();
        } else if (DataLoggerInterface.getConnectionStatus() != DataLoggerInterface.STATE_CONNECTED) {
            if (!isWaitingToScan) {
                isWaitingToScan = true;
                /* Wait 5 seconds and then check the state, if it is not connected, then scan, else don't do anything */
                /* Remove any existing */
                handler.removeCallbacksAndMessages(null);
                // Any earlier callbacks were removed just before, so at most one delayed check is
                // pending.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The status is read again after the delay because the connection may have
                        // finished meanwhile.
                        if (DataLoggerInterface.getConnectionStatus() != DataLoggerInterface.STATE_CONNECTED) {
                            scanForDataloggers();
                        } else {
                            isWaitingToScan = false;
                            FileLog.writeToFileDataTransfer("Not Scanning. Connected Now");
                        }
                    }
                }, 5000);

                FileLog.writeToFileDataTransfer("Datalogger Not Connected." + DataLoggerInterface.getConnectionStatus() + "Scan after 5 seconds");
            } else {
                FileLog.writeToFileDataTransfer(LogHelper.newLogBuilder("Datalogger Not Connected.").append(DataLoggerInterface.getConnectionStatus()).append("Already Waiting to Scan").toString());
            }
        } else {
            FileLog.writeToFileDataTransfer("Not Scanning. Already Connected");
        }
    }

    /**
     * Adds notification to the Task Bar
     */
    public void addNotification() {

        // Posting the notification ends auto-connect mode.
        autoConnectMode = false;

        AutoConnectApp app = (AutoConnectApp) context;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_TAG)
                .setSmallIcon(app.getNotificationIcon())
                .setContentTitle(app.getNotificationTitle())
                .setContentText(app.getNotificationText())
                .setAutoCancel(true)
                .setColor(Color.BLACK).
                        setChannelId(NOTIFICATION_TAG);

        // Passes the currently connected device so the app can build the notification's target.
        PendingIntent pendingIntent = app.getNotificationPendingIntent(ConnectionManager.currentlyConnectedDeviceName, ConnectionManager.currentlyConnectedDeviceAddress);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        if (notificationManager != null) {
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created only if missing, since its settings cannot be changed
                // after creation.
                NotificationChannel channel = notificationManager.getNotificationChannel(NOTIFICATION_TAG);
                if (channel == null) {
                    channel = new NotificationChannel(NOTIFICATION_TAG, NOTIFICATION_TAG, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Removes the notification from the taskbar
     */
    public void cancelNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Has no null check, unlike addNotification.
        mNotifyMgr.cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
    }

    public boolean isAutoConnectMode() {
        return autoConnectMode;
    }

}
