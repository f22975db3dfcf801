/*
 * The start, not a test: runs the app under Robolectric, its host here, as Android does. It starts the
 * licence, log and back-office stand-ins, lets Robolectric create SmartConnectApp, grants the permissions a user
 * grants, waits for the licence answer, turns Bluetooth on, puts a data logger (the DataLoggerDevice stand-in) in
 * range, launches the launcher activity from the launcher intent, runs the main looper and prints the texts on the
 * screen. Run it with the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydelia.smartconnect.GatewayCallbackImpl;
import com.cydelia.smartconnect.SmartConnectApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = SmartConnectApp.class)
public class StartApp {
    static LicenceServer licence;
    static LogServer logs;
    static BackOfficeServer backOffice;

    @BeforeClass
    public static void startServers() throws Exception {
        licence = new LicenceServer();
        logs = new LogServer();
        backOffice = new BackOfficeServer();
    }

    @AfterClass
    public static void stopServers() throws Exception {
        licence.stop();
        logs.stop();
        backOffice.stop();
    }

    /** The phone the app runs on: it has Bluetooth LE, and the user grants the permissions the app asks for. */
    public static Application phone(boolean grantPermissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (grantPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return app;
    }

    /** Runs the main looper, its clock in step with real time, so that delayed tasks and answers from other threads are delivered. */
    public static void runLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Launches the activity that the launcher intent of the app names, as the launcher does. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Application app) throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts shown: those of the activity, then those of the dialog on top, if one shows. */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application app = phone(true);
        for (int i = 0; i < 250 && GatewayCallbackImpl.authResult == 0; i++) {
            runLooper(20);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51").putInRange();
        Activity activity = launch(app);
        runLooper(500);
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : screenTexts(activity)) {
            System.out.println(text);
        }
    }
}
