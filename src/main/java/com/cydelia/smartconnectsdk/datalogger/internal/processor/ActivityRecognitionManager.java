package com.cydelia.smartconnectsdk.datalogger.internal.processor;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydelia.smartconnectsdk.datalogger.AutoConnectApp;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.internal.util.HeartBeat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

public class ActivityRecognitionManager implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static ActivityRecognitionManager activityRecognitionManager;
    public static Context context;
    public final static String TAG = ActivityRecognitionManager.class.getName();
    public GoogleApiClient mApiClient;

    public ActivityRecognitionManager(Context context) {
        // The application context is kept in a static field so the service below can use it;
        // storing an activity context here would leak it.
        ActivityRecognitionManager.context = context.getApplicationContext();
        /* Initialize File Log */
        FileLog.initialize(context);

        /* Check if App implements our AutoConnectApp, If so, then allow AutoConnect Functionality, else don't allow it */
        if (ActivityRecognitionManager.context instanceof AutoConnectApp) {
            // Activity updates are only requested for apps implementing AutoConnectApp, because
            // AutoConnectManager casts the context to that type.
            FileLog.writeToFileDataTransfer("ActivityRecognition Initialized");

            mApiClient = new GoogleApiClient.Builder(ActivityRecognitionManager.context).addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

            // Connection is asynchronous; updates are requested only once onConnected runs.
            mApiClient.connect();
        } else {
            FileLog.e("ActivityRecognition", "Does not support AutoConnectApp");
        }
    }

    /**
     * Instance is a singleton and is initialized only once.
     *
     * @param context
     */
    public static void initializeActivityRecognition(Context context) {
        // Not synchronized, so two threads calling at once could each build a client and connect
        // twice.
        if (activityRecognitionManager == null) {
            activityRecognitionManager = new ActivityRecognitionManager(context);
        }
    }

    /**
     * Called when the client has connected; requests activity updates every 20 seconds.
     *
     * @param bundle
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
            /* Create an Intent and get a PendingIntent that can start the IntentService */
        Intent intent = new Intent(context, ActivityRecognizedService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent across reconnects
        // instead of registering a second one.
        PendingIntent pendingIntent = PendingIntent
                .getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            /* Request activity updates from the ActivityRecognition Client */
        ActivityRecognition.ActivityRecognitionApi
                .requestActivityUpdates(mApiClient, 20000, pendingIntent);
    }

    /**
     * Called when connection is suspended
     *
     * @param i
     */
    @Override
    public void onConnectionSuspended(int i) {
        FileLog.e("ActivityRecognition", "ActivityRecognition Connection Suspended");
    }

    /**
     * This method is called when the connection fails
     *
     * @param connectionResult
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        FileLog.e("ActivityRecognition", "ActivityRecognition Connection Failed");
    }

    /**
     * This class is instantiated by OS to handle the activity recognition results
     */
    public static class ActivityRecognizedService extends IntentService {

        public ActivityRecognizedService() {
            super("ActivityRecognizedService");
        }

        @Override
        public void onHandleIntent(@Nullable Intent intent) {

            /* Handle the activity recognition result, if the intent carries one */
            if (ActivityRecognitionResult.hasResult(intent)) {
                // Uses the static context set by the manager; if the process was restarted and the
                // manager never built, this is null.
                FileLog.initialize(context);
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                handleDetectedActivities(result.getProbableActivities());
            }
        }

        private void handleDetectedActivities(List<DetectedActivity> probableActivities) {
            // Obtained once before the loop so every detected activity shares the same singleton.
            AutoConnectManager autoConnectManager = AutoConnectManager.getInstance(context);

                /* Get the list of the probable activities associated with the current state of the device */
            for (DetectedActivity activity : probableActivities) {
                // Logs every activity type and its confidence, even those that trigger nothing.
                FileLog.writeToFileDataTransfer(activity.getType() + " " + activity.getConfidence());

                    /* Just Scan for Dataloggers when the device is in a vehicle */
                if (activity.getType() == DetectedActivity.IN_VEHICLE && activity.getConfidence() > 50) {
                    /* Send heartbeat message with Datalogger data */
                    new HeartBeat(context).sendHeartbeatMessage(null, false);

                    // The break ensures one in-vehicle result triggers at most one heartbeat and
                    // one scan per update.
                    autoConnectManager.ScanForDataloggersAndConnect();
                    break;
                }
            }
        }
    }
}
