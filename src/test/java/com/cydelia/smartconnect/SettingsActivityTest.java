/*
 * Tests the Settings screen: scan duration, the auto-connect favourite, the battery and TPMS rows,
 * the logger's Wi-Fi list, and firmware updates served by FotaServer. The static helpers here are
 * shared with ScreensTest. open() taps a menu item and builds the activity it started, connect()
 * brings the logger into range before MainActivity starts, clickPositive() confirms the latest
 * dialog, and text() reads a TextView. The Wi-Fi tests check the frames the logger received
 * through lastFrame. The firmware tests poll both the server's status reports and the stored
 * "bleap_status".
 */
package com.cydelia.smartconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.activity.MainActivity;
import com.cydelia.smartconnect.activity.SettingsActivity;
import com.cydelia.smartconnect.activity.TpmsActivity;
import com.cydelia.smartconnectsdk.bluetooth.internal.BluetoothScanner;
import com.robinhood.ticker.TickerView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.DataLoggerDevice;
import stubs.FotaServer;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    final DataLoggerDevice logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");

    @After
    public void unplugLogger() {
        logger.leaveRange();
    }

    /** Opens the screen that a menu item of the activity starts, as the user's tap on it does. */
    static <T extends Activity> T open(Activity from, int menuItem, Class<T> type) {
        // clickMenuItem only records the started intent. getNextStartedActivity consumes it and
        // setup() takes the new activity through its start-up lifecycle.
        shadowOf(from).clickMenuItem(menuItem);
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Puts the logger in range, starts the app, selects the logger and connects: the AdvancedMode that opens. */
    static AdvancedMode connect(DataLoggerDevice logger) throws Exception {
        // In range before the app starts, so the first scan finds it; openAdvancedMode waits for
        // exactly one device.
        logger.putInRange();
        return LoggerConnection.openAdvancedMode();
    }

    static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the button posted, so its effects are visible when the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanDurationIsSavedAndTheNextScanUsesIt() throws Exception {
        // Bluetooth on, so pressing the scan button later actually starts a scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = (MainActivity) StartApp.launch(StartApp.phone(true));
        SettingsActivity settings = open(main, R.id.action_settings, SettingsActivity.class);
        settings.findViewById(R.id.scanContainer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.saveKeyUpdate).performClick();
        // Saving the dialog as first shown, with the slider untouched, stores 5.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(settings).getInt("scanFreq", -1));

        settings.findViewById(R.id.scanContainer).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.scanFrequencySlider)).setProgress(25);
        // Slider progress 25 reads as 30 on the ticker.
        assertEquals("30", ((TickerView) dialog.findViewById(R.id.currentScanFreq)).getText());
        dialog.findViewById(R.id.saveKeyUpdate).performClick();
        assertEquals("Scan duration updated", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.scanButton).performClick();
        // The new scan uses 30000 ms, the 30 s chosen above.
        assertEquals(30000, BluetoothScanner.SCAN_PERIOD);

        // 5 s saved, then 30 s chosen and cancelled: saving the reopened dialog as shown keeps 5 s.
        for (int progress : new int[]{0, 25}) {
            settings.findViewById(R.id.scanContainer).performClick();
            ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.scanFrequencySlider)).setProgress(progress);
            // Progress 0 is saved, and the following progress 25 is cancelled.
            ShadowDialog.getLatestDialog().findViewById(progress == 0 ? R.id.saveKeyUpdate : R.id.cancelKeyUpdate).performClick();
        }
        settings.findViewById(R.id.scanContainer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.saveKeyUpdate).performClick();
        // The stored value is 0 after the reopened dialog is saved, so the cancelled 25 left no
        // trace.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(settings).getInt("scanFreq", -1));
    }

    @Test
    public void autoConnectSwitchMakesTheConnectedLoggerTheFavourite() throws Exception {
        SettingsActivity settings = open(connect(logger), R.id.action_settings, SettingsActivity.class);
        Switch favourite = settings.findViewById(R.id.saveAsFavSwitch);
        favourite.performClick();
        // Switching it on asks for confirmation in an AUTO CONNECT dialog.
        assertTrue(StartApp.screenTexts(settings).contains("AUTO CONNECT"));
        clickPositive();
        assertTrue(settings.dataLoggerInterface.isFavDevice("DL-10012345", "00:1B:DC:07:3A:51"));
        assertEquals("Auto Connect is associated with the Device: DL-10012345", text(settings, R.id.autoConnectHelp));

        // Switching off needs no confirmation; the test checks the result straight away.
        favourite.performClick();
        assertFalse(settings.dataLoggerInterface.isFavDevice("DL-10012345", "00:1B:DC:07:3A:51"));
        // The default passed is true, so a false result proves that false was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("connectToFavDevice", true));
        assertEquals("Automatically connect your smartphone and DataLogger when within range.", text(settings, R.id.autoConnectHelp));
    }

    @Test
    public void batteryAndTpmsRowsOpenTheirScreens() throws Exception {
        SettingsActivity settings = open(StartApp.launch(StartApp.phone(true)), R.id.action_settings, SettingsActivity.class);
        settings.findViewById(R.id.batteryOptimizationContainer).performClick();
        // The battery row opens the system's battery optimisation settings and shows a toast with
        // the steps to follow.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        assertEquals("All apps -> " + settings.getString(R.string.app_name) + " -> Don't optimize", ShadowToast.getTextOfLatestToast());

        settings.findViewById(R.id.tmpsInfoContainer).performClick();
        Intent tpms = shadowOf(settings).getNextStartedActivity();
        TpmsActivity tpmsScreen = Robolectric.buildActivity(TpmsActivity.class, tpms).setup().get();
        assertTrue(StartApp.screenTexts(tpmsScreen).contains("TPMS"));
    }

    /** The phone is on the Wi-Fi network with this SSID. */
    static void phoneOnWifi(Context context, String ssid) {
        // Both shadows are set: the ConnectivityManager reports a connected Wi-Fi network and the
        // WifiManager reports its SSID. The add dialog prefills its SSID from this.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).build());
    }

    @Test
    public void wifiNetworksOfTheLoggerAreListedAddedAndDeleted() throws Exception {
        logger.wifiNetworks.put("Office", "office-pass");
        SettingsActivity settings = open(connect(logger), R.id.action_settings, SettingsActivity.class);
        // The phone is on "Home" before the dialog opens, so that SSID is ready for the add step.
        phoneOnWifi(settings, "Home");
        settings.findViewById(R.id.wifiContainer).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        // The list must match what the logger holds.
        MainActivityTest.until(() -> settings.wifiList.equals(List.of("Office")));

        list.findViewById(R.id.addWifiButton).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // Prefilled with the phone's current network.
        assertEquals("Home", ((TextView) add.findViewById(R.id.ssidName)).getText().toString());
        ((EditText) add.findViewById(R.id.wifiPasswordEditText)).setText("home-pass");
        add.findViewById(R.id.addWifiButton).performClick();
        MainActivityTest.until(() -> settings.wifiList.equals(List.of("Office", "Home")));
        assertEquals("Wifi network added", ShadowToast.getTextOfLatestToast());
        // lastFrame returns the last frame sent that starts with the prefix. The add frame carries
        // the SSID and the password, each followed by a comma.
        assertEquals("[9,1,2,3,Home,home-pass,]", logger.lastFrame("[9,1,2,"));
        assertEquals("home-pass", logger.wifiNetworks.get("Home"));

        // Row 0 is "Office", since the list is Office then Home. getView builds that row so its
        // delete button can be pressed.
        settings.wifiListAdapter.getView(0, null, settings.wifiListView).findViewById(R.id.deleteButton).performClick();
        clickPositive();
        MainActivityTest.until(() -> settings.wifiList.equals(List.of("Home")));
        assertEquals("Wifi network deleted", ShadowToast.getTextOfLatestToast());
        // The delete frame carries only the SSID.
        assertEquals("[9,1,3,2,Office,]", logger.lastFrame("[9,1,3,"));
        assertEquals(Set.of("Home"), logger.wifiNetworks.keySet());
    }

    @Test
    public void wifiRepliesOfFailureAndAnEmptyListAreShown() throws Exception {
        logger.wifiNetworks.put("Office", "office-pass");
        SettingsActivity settings = open(connect(logger), R.id.action_settings, SettingsActivity.class);
        settings.findViewById(R.id.wifiContainer).performClick();
        MainActivityTest.until(() -> settings.wifiList.equals(List.of("Office")));
        // The logger's list is emptied without the app knowing, so the delete request below is
        // answered with a failure.
        logger.wifiNetworks.clear();
        // Calls the row's delete handler directly; it still opens the same confirmation dialog.
        settings.onWifiDeletePressed("Office");
        clickPositive();
        // The app shows the empty-list message and the failure toast.
        MainActivityTest.until(() -> "No Wifi is added.".equals(settings.wifiInfoText.getText().toString()));
        assertEquals("Failed to delete Wifi network", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareIsDownloadedAndTheBleapLoggerUpdated() throws Exception {
        // The server serves files from a new temporary folder.
        FotaServer server = new FotaServer(Files.createTempDirectory("firmware").toFile());
        byte[] firmware = new byte[3000];
        // Seed 1 makes the 3000 bytes the same on every run.
        new Random(1).nextBytes(firmware);
        // The file name is the one the availability message quotes.
        Files.write(new File(server.folder, "BLEAP_2.1.bin").toPath(), firmware);
        logger.bleap = true;
        AdvancedMode advanced = connect(logger);
        SettingsActivity settings = open(advanced, R.id.action_settings, SettingsActivity.class);
        settings.findViewById(R.id.fotaInfoContainer).performClick();
        // The check runs asynchronously, so the test waits for the firmware window to show.
        MainActivityTest.until(() -> settings.fotaWindowVisible);
        assertTrue(StartApp.screenTexts(settings).contains(
                "New Fota file (BLEAP_2.1.bin) is available for your device. Would you like to download the file?"));

        settings.fotaUpdateButton.performClick();
        // The first press downloads the file. The button turns to "Update" once it is done, and
        // the progress bar has moved.
        MainActivityTest.until(() -> settings.fotaUpdateButton.getText().toString().equals("Update"));
        assertTrue(settings.fotaProgressBar.getProgress() > 0);
        // The second press starts sending the image to the logger.
        settings.fotaUpdateButton.performClick();
        assertEquals(settings.getString(R.string.bleap_fota_update_in_progress), text(settings, R.id.fotaInfoSubText));

        // The callback tells the server first and saves the status after it.
        MainActivityTest.until(() -> server.statusUpdates.contains("10012345:success") && fotaStatus(advanced).contains("Last updated on"));
        // The logger received the exact bytes the server served.
        assertArrayEquals(firmware, logger.firmwareImage);
        // A newly opened Settings screen builds its subtext from the saved status.
        assertTrue(text(open(advanced, R.id.action_settings, SettingsActivity.class), R.id.fotaInfoSubText)
                .startsWith("Tap to check for FOTA update.\nLast updated on"));
        server.stop();
    }

    @Test
    public void aFirmwareUpdateTheLoggerCanNotReadIsReportedAsFailed() throws Exception {
        FotaServer server = new FotaServer(Files.createTempDirectory("firmware").toFile());
        logger.bleap = true;
        AdvancedMode advanced = connect(logger);
        // The server's folder is empty, so "missing.bin" cannot be downloaded, and the update must
        // be reported and saved as failed.
        advanced.dataLoggerInterface.notifyFotaAvailable("missing.bin");
        MainActivityTest.until(() -> server.statusUpdates.contains("10012345:fail")
                && fotaStatus(advanced).equals(advanced.getString(R.string.fota_update_failed)));
        // A newly opened Settings screen shows the saved failure.
        assertEquals(advanced.getString(R.string.fota_update_failed), text(open(advanced, R.id.action_settings, SettingsActivity.class), R.id.fotaInfoSubText));
        server.stop();
    }

    /**
     * Returns "" while no status has been saved.
     */
    static String fotaStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("bleap_status", "");
    }
}
