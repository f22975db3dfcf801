/*
 * Drives MainActivity under Robolectric through scanning, selection, connection, favourite
 * auto-connect, permission refusal and the exit dialog, against DataLoggerDevice loggers put in
 * range. Each test adds loggers through logger(), starts the activity through
 * LoggerConnection.start, and waits with until(), which polls the looper. scanTimesOut() advances
 * the main looper clock by the scan time. Every logger made is taken out of range after the test.
 * until() and the static helpers are also used by the other screen tests.
 */
package com.cydelia.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.activity.MainActivity;
import com.cydelia.smartconnect.events.OBDDevicesFoundEvent;
import com.cydelia.smartconnect.model.DataLogger;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.dao.SharedPreferencesDao;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.DataLoggerDevice;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final List<DataLoggerDevice> loggers = new ArrayList<>();
    MainActivity activity;

    @After
    public void unplugLoggers() {
        loggers.forEach(DataLoggerDevice::leaveRange);
    }

    /**
     * The logger is in range as soon as it is returned, so a scan that is already running can find
     * it.
     */
    DataLoggerDevice logger(String serial, String address) {
        DataLoggerDevice logger = new DataLoggerDevice(serial, address);
        logger.putInRange();
        loggers.add(logger);
        return logger;
    }

    void start(boolean bluetoothOn) throws Exception {
        activity = LoggerConnection.start(bluetoothOn);
    }

    /**
     * Evaluates done before each of up to 250 rounds of StartApp.runLooper(20) and stops as soon
     * as it holds. The final assertTrue checks it once more, so a condition that never became true
     * fails the test. Callers pass lambdas that read live state.
     */
    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            StartApp.runLooper(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Advances the main looper clock by 5 s and runs the tasks that fall due. That is the scan
     * time LoggerConnection.start sets, so the running scan ends.
     */
    static void scanTimesOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    List<String> texts() {
        return StartApp.screenTexts(activity);
    }

    /**
     * getChildAt counts visible rows, so position matches the child index only while the list is
     * not scrolled.
     */
    void clickRow(int position) {
        activity.listView.performItemClick(activity.listView.getChildAt(position), position, position);
    }

    void connectToTheLoggerFound() throws InterruptedException {
        LoggerConnection.connectToTheLoggerFound(activity);
    }

    @Test
    public void refusedPermissionsEndInTheExitDialog() throws Exception {
        activity = (MainActivity) StartApp.launch(StartApp.phone(false));
        // Lists are compared, so the launch must have requested exactly REQUIRED_SDK_PERMISSIONS,
        // in the same order.
        assertEquals(Arrays.asList(MainActivity.REQUIRED_SDK_PERMISSIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Feeds the answer back by hand, as the system dialog would, with both permissions denied.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE_ASK_PERMISSIONS, MainActivity.REQUIRED_SDK_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(texts().contains("Permissions must be granted for the app to function. The app will exit now."));
        assertFalse(activity.isAppInitialized);
    }

    @Test
    public void scanShowsTheSearchingScreenThenTheLoggerFound() throws Exception {
        start(true);
        assertTrue(texts().containsAll(Arrays.asList("SCANNING", "Looking for DataLoggers nearby")));
        // The logger comes into range after the scan has started, so this checks that a running
        // scan picks up new devices.
        logger("10012345", "00:1B:DC:07:3A:51");
        until(() -> texts().contains("DL-10012345"));
        assertTrue(texts().contains("Select a device to continue"));
        scanTimesOut();
        assertTrue(texts().containsAll(Arrays.asList("SCANNING COMPLETE", "Select a device or rescan to continue", "Rescan")));
    }

    @Test
    public void severalLoggersAreListedEachNameOnce() throws Exception {
        // The first and third loggers share serial 10012345 but have different addresses.
        logger("10012345", "00:1B:DC:07:3A:51");
        logger("10012346", "00:1B:DC:07:3A:52");
        logger("10012345", "00:1B:DC:07:3A:53");
        start(true);
        // Waits until the scanner holds all three devices before the scan ends. A count of 2 rows
        // then shows that names are listed once each, not that a device was missed.
        until(() -> activity.dataLoggerInterface.bluetoothScanner.mDeviceHashMap.size() == 3);
        scanTimesOut();
        assertEquals(2, activity.listView.getCount());
        assertTrue(texts().containsAll(Arrays.asList("SCANNING COMPLETE", "DL-10012345", "DL-10012346")));
    }

    @Test
    public void noLoggerFoundShowsTheReminderAndRescanFindsOne() throws Exception {
        start(true);
        scanTimesOut();
        assertTrue(texts().containsAll(Arrays.asList("NO DATALOGGERS FOUND",
                "Make sure your DataLogger is plugged in and press rescan", "Turn on location (GPS) to find data loggers", "Rescan")));
        // The logger appears only after the scan has finished, so it can only be found by the
        // rescan that the button press starts.
        logger("10012345", "00:1B:DC:07:3A:51");
        activity.scanButton.performClick();
        until(() -> texts().contains("DL-10012345"));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndTheScanGoesOn() throws Exception {
        logger("10012345", "00:1B:DC:07:3A:51");
        start(false);
        assertTrue(texts().containsAll(Arrays.asList("Bluetooth is off", "Turn On")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After Turn On, the scan must continue and find the logger without another press.
        until(() -> texts().contains("DL-10012345"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void helpPopupOpensAndIsDismissed() throws Exception {
        start(true);
        activity.helpButton.performClick();
        assertTrue(texts().contains(activity.getString(R.string.popupText)));
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.dismissButton)).performClick();
        // The latest dialog is still the help popup, now dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRowIsSelectedThenDeselected() throws Exception {
        logger("10012345", "00:1B:DC:07:3A:51");
        start(true);
        until(() -> activity.devices.size() == 1);
        clickRow(0);
        assertTrue(texts().containsAll(Arrays.asList("GET CONNECTED", "Press connect to continue", "Connect")));
        OBDDevicesFoundEvent again = new OBDDevicesFoundEvent(); // the running scan reports the logger again
        again.deviceName = "DL-10012345";
        again.deviceAddress = "00:1B:DC:07:3A:51";
        EventBus.getDefault().post(again);
        // A repeat report from the scan must not drop the current selection.
        assertTrue(texts().contains("Press connect to continue"));
        assertEquals(View.VISIBLE, activity.scanButton.getVisibility());
        // Clicking the selected row again clears the selection; -1 means no row is selected.
        clickRow(0);
        assertTrue(texts().containsAll(Arrays.asList("GET CONNECTED", "Select a device or rescan to continue", "Rescan")));
        assertEquals(-1, activity.selectedDevice);
    }

    @Test
    public void connectShowsConnectingThenOpensAdvancedModeWithTheLogger() throws Exception {
        DataLoggerDevice logger = logger("10012345", "00:1B:DC:07:3A:51");
        start(true);
        connectToTheLoggerFound();
        assertTrue(texts().containsAll(Arrays.asList("CONNECTING", "Please wait")));
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity on the
        // next line returns the same one.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent advancedMode = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvancedMode.class.getName(), advancedMode.getComponent().getClassName());
        // The extra holds a DataLogger whose name is "DL-" followed by the serial.
        assertEquals("DL-10012345", ((DataLogger) advancedMode.getParcelableExtra("dataloggerSerialNumber")).getName());
        assertEquals(DataLoggerInterface.STATE_CONNECTED, DataLoggerInterface.getConnectionStatus());
        assertEquals("DL-10012345", activity.connectedDatalogger.getName());
        assertTrue(logger.isConnected());
    }

    @Test
    public void backFromSettingsTheNewScanStartsWithNoRowSelectedAndItsRescanRescans() throws Exception {
        DataLoggerDevice logger = logger("10012345", "00:1B:DC:07:3A:51");
        start(true);
        until(() -> activity.devices.size() == 1);
        // A row is selected before leaving, so the return can show that the selection was cleared.
        clickRow(0);
        LoggerConnection.main.pause().stop().restart().start().resume(); // back from the Settings screen
        // Coming back starts a new scan, which must list the logger again.
        until(() -> activity.devices.size() == 1);
        assertEquals(-1, activity.selectedDevice);
        scanTimesOut();
        assertTrue(texts().containsAll(Arrays.asList("SCANNING COMPLETE", "Rescan")));
        activity.scanButton.performClick();
        assertTrue(texts().containsAll(Arrays.asList("SCANNING", "Looking for DataLoggers nearby")));
        // The rescan must not connect to the row that was selected earlier.
        assertFalse(logger.isConnected());
    }

    @Test
    public void aRowScrolledIntoViewIsTheOneMarkedWhenItsConnectionFails() throws Exception {
        // Makes eight loggers, serials 10012340 to 10012347 at addresses ending :50 to :57. With
        // the changed password each login is refused, as the authentication-failure test shows.
        for (int i = 0; i < 8; i++) {
            logger("1001234" + i, "00:1B:DC:07:3A:5" + i).password = "changed";
        }
        start(true);
        until(() -> activity.devices.size() == 8);
        // Scrolls row 7 into view; idle() lets the layout pass run before child indexes are read.
        activity.listView.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();
        int first = activity.listView.getFirstVisiblePosition();
        // The child index is the adapter position minus the first visible position. For example,
        // if row 3 is first, child 4 is row 7.
        activity.listView.performItemClick(activity.listView.getChildAt(7 - first), 7, 7);
        activity.scanButton.performClick();
        until(() -> texts().contains("FAILED TO CONNECT"));
        assertEquals(View.VISIBLE, activity.scanButton.getVisibility());
        // The first visible position is read again, because the list may have been redrawn since
        // the click.
        CardView row = activity.listView.getChildAt(7 - activity.listView.getFirstVisiblePosition()).findViewById(R.id.deviceCardView);
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), row.getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void aRefusedLoginEndsInFailedToConnectWithRescan() throws Exception {
        logger("10012345", "00:1B:DC:07:3A:51").password = "changed";
        start(true);
        connectToTheLoggerFound();
        until(() -> texts().contains("FAILED TO CONNECT"));
        assertTrue(texts().contains("Rescan"));
        assertEquals(DataLoggerInterface.STATE_AUTHENTICATION_FAILED, DataLoggerInterface.getConnectionStatus());
    }

    @Test
    public void theFavouriteLoggerIsConnectedByItself() throws Exception {
        DataLoggerDevice logger = logger("10012345", "00:1B:DC:07:3A:51");
        // As Settings' auto-connect switch leaves them after a connection to this logger.
        Application app = StartApp.phone(true);
        // Committed before start so the app sees auto-connect switched on from its first scan.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("connectToFavDevice", true).commit();
        new SharedPreferencesDao(app).saveDevice("DL-10012345", "00:1B:DC:07:3A:51");
        start(true);
        // The favourite is recognised and the connecting message appears before the connection
        // itself.
        until(() -> texts().contains("Please wait, connecting to device DL-10012345"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the SDK connects 5 s after it finds the favourite
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("DL-10012345", ((DataLogger) shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra("dataloggerSerialNumber")).getName());
        assertTrue(logger.isConnected());
    }

    @Test
    public void backAsksAndExitDisconnectsAndEndsTheApp() throws Exception {
        DataLoggerDevice logger = logger("10012345", "00:1B:DC:07:3A:51");
        start(true);
        connectToTheLoggerFound();
        // The test waits for the connection so that the exit path has something to disconnect.
        until(() -> DataLoggerInterface.getConnectionStatus() == DataLoggerInterface.STATE_CONNECTED);
        activity.onBackPressed();
        assertTrue(texts().containsAll(Arrays.asList("Exit", "Do you want to disconnect and exit Smart Connect?", "Cancel")));
        // Creating it installs it as the JVM's security manager right away.
        SystemExit exit = new SystemExit();
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the button posted; the System.exit call inside it ends in the
            // SecurityException caught below.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException e) {
            // the process's end, stopped here
        } finally {
            // Removes the manager whatever happens, so later tests run without it. This works
            // because checkPermission lets the reset through.
            System.setSecurityManager(null);
        }
        // Exit status 0 was requested.
        assertEquals(Integer.valueOf(0), exit.status);
        assertTrue(activity.isFinishing());
        assertFalse(logger.isConnected());
    }

    /** Stops System.exit and keeps its status, so that the test's process goes on. */
    static class SystemExit extends SecurityManager {
        /**
         * Stays null until an exit is attempted, so "no exit" can be told apart from status 0.
         */
        Integer status;

        SystemExit() {
            System.setSecurityManager(this);
        }

        /**
         * Keeps the status and then throws, so the exit never happens and the exception unwinds
         * through the caller.
         */
        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }

        /**
         * Empty, so every other permission check passes, including removing this manager.
         */
        @Override
        public void checkPermission(Permission permission) {
        }
    }
}
