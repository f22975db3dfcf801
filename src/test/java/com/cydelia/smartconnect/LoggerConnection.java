package com.cydelia.smartconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;

import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StartApp;

/** The steps a user takes to connect to a logger from MainActivity, shared by the tests of MainActivity and of the connected screens. */
public class LoggerConnection {
    /** The MainActivity and the AdvancedMode last opened, as Android drives their lifecycles. */
    static ActivityController<MainActivity> main;
    static ActivityController<AdvancedMode> advancedMode;

    /** Starts the app with Bluetooth on or off and a scan time of 5 s (the Settings' "scanFreq" 0). */
    static MainActivity start(boolean bluetoothOn) throws Exception {
        Application app = StartApp.phone(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("scanFreq", 0).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        main = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        return main.get();
    }

    /** Selects the only logger found and presses Connect. */
    static void connectToTheLoggerFound(MainActivity activity) throws InterruptedException {
        MainActivityTest.until(() -> activity.devices.size() == 1);
        activity.listView.performItemClick(activity.listView.getChildAt(0), 0, 0);
        activity.scanButton.performClick();
    }

    /** Connects to the logger in range from MainActivity and opens the AdvancedMode that MainActivity starts. */
    static AdvancedMode openAdvancedMode() throws Exception {
        MainActivity main = start(true);
        connectToTheLoggerFound(main);
        MainActivityTest.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        advancedMode = Robolectric.buildActivity(AdvancedMode.class, shadowOf(main).getNextStartedActivity()).setup();
        return advancedMode.get();
    }
}
