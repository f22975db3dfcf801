/*
 * Robolectric tests that drive the AdvancedMode screen against a stub data logger and, in one
 * test, a stub back-office server. Each test puts the logger in range and opens the screen, either
 * through LoggerConnection or through the auto-connect notification. It then checks both what the
 * screen shows and what the stub received, using until for conditions reached asynchronously.
 * JUnit gives every test its own logger, and it is taken out of range after each one. The helpers
 * texts, connectionTab and counters read the current screen.
 */
package com.cydelia.smartconnect;

import static com.cydelia.smartconnect.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cydelia.smartconnect.activity.AboutActivity;
import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.activity.CustomPIDsActivity;
import com.cydelia.smartconnect.activity.LogsActivity;
import com.cydelia.smartconnect.activity.MainActivity;
import com.cydelia.smartconnect.activity.SettingsActivity;
import com.cydelia.smartconnect.activity.VehicleInfoActivity;
import com.cydelia.smartconnect.fragment.ConnectionFragment;
import com.cydelia.smartconnect.fragment.DashboardFragment;
import com.cydelia.smartconnect.fragment.TimelineFragment;
import com.cydelia.smartconnect.model.DataLogger;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.dao.SharedPreferencesDao;
import com.cydelia.smartconnectsdk.datalogger.internal.receiver.ConnectionChangeReceiver;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.BackOfficeServer;
import stubs.DataLoggerDevice;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class AdvancedModeTest {
    /**
     * Compared with equals, so an extra or missing event PID keeps the wait from succeeding.
     */
    static final Set<Integer> EVENT_PIDS = Set.of(4, 5, 8, 9, 14, 15, 33, 43, 50);
    /**
     * The screen names this logger "DL-10012345", as the assertions expect.
     */
    final DataLoggerDevice logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");
    AdvancedMode mode;

    /**
     * Runs after every test, failed ones too, so the logger does not stay in range.
     */
    @After
    public void unplugTheLogger() {
        logger.leaveRange();
    }

    /**
     * The logger goes in range before openAdvancedMode is called.
     */
    void open() throws Exception {
        logger.putInRange();
        mode = LoggerConnection.openAdvancedMode();
    }

    List<String> texts() {
        return StartApp.screenTexts(mode);
    }

    ConnectionFragment connectionTab() {
        // The cast only holds while tab 0 is shown.
        return (ConnectionFragment) mode.mLastTab.fragment;
    }

    @Test
    public void opensForTheLoggerRegistersTheEventPidsStartsPollingAndSwitchesTabs() throws Exception {
        open();
        assertEquals("DL-10012345", mode.connectedDevice.getName());
        assertTrue(texts().contains("DL-10012345 IS CONNECTED"));
        // Registration is checked on the stub's side.
        until(() -> logger.epids.equals(EVENT_PIDS));
        mode.mTabHost.setCurrentTab(1);
        assertTrue(mode.mLastTab.fragment instanceof DashboardFragment);
        // Opening the dashboard must register data PIDs 12 and 13 and send both frames to the
        // logger.
        until(() -> logger.dpids.keySet().equals(Set.of(12, 13)) && logger.lastFrame("[5,1,262]") != null && logger.lastFrame("[5,1,258]") != null);
        mode.mTabHost.setCurrentTab(2);
        assertTrue(texts().containsAll(Arrays.asList("All", "Hard brake", "Cornering", "MIL")));
        // Recreating the activity, as turning the phone does, must keep the timeline tab and its
        // texts.
        mode = LoggerConnection.advancedMode.recreate().get(); // the phone is turned
        assertTrue(mode.mLastTab.fragment instanceof TimelineFragment && texts().contains("Hard brake"));
        mode.mTabHost.setCurrentTab(0);
        assertTrue(texts().contains("DL-10012345 IS CONNECTED"));
    }

    @Test
    public void theAutoConnectNotificationOpensItAndItsIndicatorFollowsTheLink() throws Exception {
        Application app = StartApp.phone(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Saving the logger as favourite is what the connectivity-loss path looks for.
        new SharedPreferencesDao(app).saveDevice("DL-10012345", "00:1B:DC:07:3A:51");
        logger.putInRange();
        // Connectivity lost, as Android delivers it to the manifest's receiver: the SDK looks for the favourite logger.
        Intent offline = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        new ConnectionChangeReceiver().onReceive(app, offline);
        // The scan and the 5 s delay must both run before a notification is expected.
        reconnectAfterTheScan();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        until(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        // Builds the activity from the intent the notification started, as the system would.
        mode = Robolectric.buildActivity(AdvancedMode.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("DL-10012345", mode.connectedDevice.getName());
        until(() -> logger.epids.equals(EVENT_PIDS));
        View indicator = mode.findViewById(R.id.bluetoothConnectionStatusIndicator);
        logger.dropLink();
        // Alpha 0.5 marks the lost link; 1 marks a connected one.
        until(() -> indicator.getAlpha() == 0.5f);
        // A second connectivity loss scans again and reconnects, bringing the indicator back to
        // full alpha.
        new ConnectionChangeReceiver().onReceive(app, offline);
        reconnectAfterTheScan();
        until(() -> indicator.getAlpha() == 1f && logger.isConnected());
    }

    /** The SDK connects to the favourite 5 s after its scan finds it. */
    static void reconnectAfterTheScan() throws InterruptedException {
        // The scan runs first, then the main looper's clock moves 5 s so the delayed connect
        // fires.
        StartApp.runLooper(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void backWhileConnectedAsksThenDisconnectsAndReturnsToMainActivity() throws Exception {
        open();
        mode.onBackPressed();
        assertTrue(texts().containsAll(Arrays.asList("Disconnect", "Do you want to disconnect from DataLogger?", "Cancel")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's work, including starting MainActivity, run before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(mode).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Both flags are required, so MainActivity starts a new task with nothing behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        until(() -> !logger.isConnected());
    }

    @Test
    public void itsMenuOpensTheOtherScreens() throws Exception {
        open();
        // Parallel arrays: the menu item at index i must start the screen at index i.
        int[] items = {R.id.custom_request, R.id.vehicleInfoPage, R.id.action_settings, R.id.action_about, R.id.logs};
        Class<?>[] screens = {CustomPIDsActivity.class, VehicleInfoActivity.class, SettingsActivity.class, AboutActivity.class, LogsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(mode).clickMenuItem(items[i]);
            Intent started = shadowOf(mode).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (screens[i] == SettingsActivity.class) {
                // Settings must also receive the connected logger as a parcelable extra.
                assertEquals("DL-10012345", ((DataLogger) started.getParcelableExtra("connectedDatalogger")).getName());
            }
        }
    }

    @Test
    public void theConnectionTabShowsTheLoggerAndCountsTheLoggersAndTheCloudsTraffic() throws Exception {
        // Stopped in finally so the server shuts down even when an assertion fails.
        BackOfficeServer backOffice = new BackOfficeServer();
        try {
            open();
            ConnectionFragment tab = connectionTab();
            assertEquals(R.drawable.picologger_connecting, shadowOf(tab.connectionStatusStaticImageView.getDrawable()).getCreatedFromResId());
            assertEquals(View.VISIBLE, tab.connectedCardView2.getVisibility());
            String[] before = counters(tab);
            // The logger asks the app to connect to the local server; "[8,5,1]" is the connect
            // success reply.
            logger.sendCommand(1, "1", "127.0.0.1", String.valueOf(backOffice.udpPort()), "user", "secret");
            until(() -> logger.lastFrame("[8,5,1]") != null);
            logger.sendData(1, "position".getBytes());
            // The server's reply reaches the logger as "ACK:position", framed with the raw length
            // byte \f, which is 12, the length of that payload.
            until(() -> logger.frames.contains("[1,5,1,\f,ACK:position]") && counters(tab)[2].equals("22.00 B"));
            String[] after = counters(tab);
            // Logger counters only have to change; their exact values are not fixed here.
            assertTrue(!after[0].equals(before[0]) && !after[1].equals(before[1]));
            // Eight bytes sent to the cloud, the length of "position".
            assertEquals("8.00 B", after[3]);
        } finally {
            backOffice.stop();
        }
    }

    /** Logger received, logger sent, cloud received, cloud sent, as the tickers show them. */
    static String[] counters(ConnectionFragment tab) {
        return new String[]{tab.dataReceivedDataLoggerValueView.getText() + tab.dataReceivedDataLoggerUnitView.getText(),
                tab.dataSentDataLoggerValueView.getText() + tab.dataSentDataLoggerUnitView.getText(),
                tab.dataReceivedCloudValueView.getText() + tab.dataReceivedCloudUnitView.getText(),
                tab.dataSentCloudValueView.getText() + tab.dataSentCloudUnitView.getText()};
    }

    @Test
    public void aBleapLoggerShowsThePhonePictureAndNoCloudCounters() throws Exception {
        // Set before open, so the logger is treated as a BLEAP device.
        logger.bleap = true;
        open();
        assertEquals(R.drawable.connect_to_phone, shadowOf(connectionTab().connectionStatusStaticImageView.getDrawable()).getCreatedFromResId());
        // GONE, not INVISIBLE, so the cloud card takes no space.
        assertEquals(View.GONE, connectionTab().connectedCardView2.getVisibility());
    }

    @Test
    public void disconnectShowsDisconnectedFromTheLoggerWithoutTheDropDialog() throws Exception {
        open();
        // On a connected logger this button disconnects.
        connectionTab().scanButton.performClick();
        assertTrue(texts().containsAll(Arrays.asList("Disconnected from DL-10012345", "Press connect to rescan", "Connect")));
        until(() -> DataLoggerInterface.getConnectionStatus() == DataLoggerInterface.STATE_DISCONNECTED && !logger.isConnected());
        // A chosen disconnect must not show the lost-connection dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void aLostConnectionShowsItsDialogOnceAndConnectGoesBackToMainActivity() throws Exception {
        open();
        // An unplanned drop, unlike the button, must raise the dialog.
        logger.dropLink();
        until(() -> texts().contains("Lost Connection"));
        assertTrue(texts().contains("Uh oh! You’ve lost connection. Please connect again."));
        ShadowDialog.getLatestDialog().dismiss();
        // Switching away and back rebuilds the connection tab, which must keep the lost state.
        mode.mTabHost.setCurrentTab(1);
        mode.mTabHost.setCurrentTab(0);
        assertTrue(texts().containsAll(Arrays.asList("Lost Connection", "Press connect to rescan", "Connect")));
        // Counts every dialog shown in the test, so the tab switch must not add one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // After a lost link, Connect returns to MainActivity instead of reconnecting here.
        connectionTab().scanButton.performClick();
        Intent main = shadowOf(mode).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }
}
