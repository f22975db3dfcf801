/*
 * Stand-in for Google Play services' activity recognition, the part that delivers its results (Play services itself
 * can't run here): as Play services does for the updates that ActivityRecognitionManager requests, it starts
 * ActivityRecognizedService with an intent that carries a real ActivityRecognitionResult (play-services-location)
 * under the extra that ActivityRecognitionResult.hasResult and extractResult read.
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cydelia.smartconnectsdk.datalogger.internal.processor.ActivityRecognitionManager.ActivityRecognizedService;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.robolectric.Robolectric;

public class PlayServicesActivityRecognition {
    static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    /** Delivers one result: the activity (a DetectedActivity type, e.g. IN_VEHICLE) and its confidence in percent. */
    public static void deliver(Context context, int activity, int confidence) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(activity, confidence),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        Intent intent = new Intent(context, ActivityRecognizedService.class).putExtra(EXTRA_ACTIVITY_RESULT, result);
        Robolectric.buildService(ActivityRecognizedService.class, intent).create().startCommand(0, 1);
    }
}
