/*
 * Tests the TPMS, GPS trip, logs, custom PID and About screens. Most tests connect a
 * DataLoggerDevice through SettingsActivityTest.connect and then reach each screen as a user
 * would, through menu items, Settings rows or dashboard tiles. The tests change the logger's
 * fields (tyres, position, speed) and poll the screen with MainActivityTest.until until the new
 * values show. The logger is taken out of range after each test.
 */
package com.cydelia.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydelia.smartconnect.activity.AboutActivity;
import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.activity.CustomPIDsActivity;
import com.cydelia.smartconnect.activity.GPSTrip;
import com.cydelia.smartconnect.activity.LogsActivity;
import com.cydelia.smartconnect.activity.SettingsActivity;
import com.cydelia.smartconnect.activity.TpmsActivity;
import com.cydelia.smartconnect.fragment.DashboardFragment;
import com.cydelia.smartconnect.model.LogItem;
import com.google.android.gms.maps.model.LatLng;
import com.opencsv.CSVReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DataLoggerDevice;
import stubs.GeocodingService;
import stubs.StartApp;

/** TPMS, GPS trip, Logs, Custom PIDs and About, with the logger stand-in connected where the job needs it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own logger.
     */
    final DataLoggerDevice logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");

    @After
    public void unplugLogger() {
        logger.leaveRange();
    }

    /** Sets a tyre's sensor id through its card's editor, as the user types it. */
    static void setSensorId(View card, String id) {
        // Tapping the card's info text opens the id editor; the latest dialog is that editor.
        card.findViewById(R.id.info_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.keyEditText)).setText(id);
        dialog.findViewById(R.id.saveKeyUpdate).performClick();
    }

    @Test
    public void tpmsCardsShowTheReadingsOfTheirSensorsRedBelowTheLimits() throws Exception {
        // Readings are keyed by sensor id. The front-left card is given "ab12" and still gets
        // AB12's readings, so the id match ignores case.
        logger.tyres.put("AB12", new double[]{2.7, 26, 30});
        logger.tyres.put("CD34", new double[]{3.0, 32, 28});
        ByteArrayOutputStream dashboardChoice = new ByteArrayOutputStream(); // as the Dashboard saves a choice with TPMS
        // The list is serialized with ObjectOutputStream and then Base64-encoded into "savedPids".
        // It is committed before connect starts the app.
        new ObjectOutputStream(dashboardChoice).writeObject(new ArrayList<>(List.of(13, 310, 323)));
        PreferenceManager.getDefaultSharedPreferences(StartApp.phone(true)).edit()
                .putString("savedPids", Base64.encodeToString(dashboardChoice.toByteArray(), Base64.DEFAULT)).commit();
        AdvancedMode advanced = SettingsActivityTest.connect(logger);
        // Tab 1 is the Dashboard.
        advanced.mTabHost.setCurrentTab(1);
        SettingsActivity settings = SettingsActivityTest.open(advanced, R.id.action_settings, SettingsActivity.class);
        settings.findViewById(R.id.tmpsInfoContainer).performClick();
        // Built from the intent that the TPMS row of Settings started.
        TpmsActivity tpms = Robolectric.buildActivity(TpmsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        View frontLeft = tpms.findViewById(R.id.tpmsFLCard), frontRight = tpms.findViewById(R.id.tpmsFRCard);
        setSensorId(frontLeft, "ab12");
        assertEquals("ID Updated", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, frontLeft.findViewById(R.id.data_container).getVisibility());
        setSensorId(frontRight, "CD34");

        TextView pressureFL = frontLeft.findViewById(R.id.tpms), pressureFR = frontRight.findViewById(R.id.tpms);
        // Readings arrive asynchronously, so the test waits until both pressure fields have text.
        MainActivityTest.until(() -> pressureFL.length() > 0 && pressureFR.length() > 0);
        // The pressure shown is the second value of each sensor's array: 26 for AB12 and 32 for
        // CD34.
        assertEquals("26", pressureFL.getText().toString());
        assertEquals(tpms.colorRED, pressureFL.getCurrentTextColor());
        assertEquals(tpms.colorRED, ((TextView) frontLeft.findViewById(R.id.volt)).getCurrentTextColor());
        assertEquals("32", pressureFR.getText().toString());
        assertEquals(tpms.colorGREEN, pressureFR.getCurrentTextColor());
        // The rear-left card has no id, so it still shows its info text.
        assertEquals(View.VISIBLE, tpms.findViewById(R.id.tpmsRLCard).findViewById(R.id.info_text).getVisibility());
    }

    @Test
    public void gpsTripLineGrowsWithEachNewFix() throws Exception {
        logger.latitude = 42.4734567; // six decimals or more: the GPS tile cuts its text at six
        logger.longitude = -83.2219876;
        AdvancedMode advanced = SettingsActivityTest.connect(logger);
        advanced.mTabHost.setCurrentTab(1);
        // The tab at index 1 is registered under the tag "Tab2".
        DashboardFragment dashboard = (DashboardFragment) advanced.getSupportFragmentManager().findFragmentByTag("Tab2");
        // Waits until the grid exists and the tile keyed 310 has a value, that is, until the first
        // fix has been shown.
        MainActivityTest.until(() -> dashboard.gridAdapter != null && dashboard.gridAdapter.map.containsKey(310)
                && dashboard.gridAdapter.map.get(310).value != null);
        // The tile's position in the adapter's list, used to build its view and tap it; the tap
        // starts GPSTrip.
        int gps = dashboard.gridAdapter.pids.indexOf(dashboard.gridAdapter.map.get(310));
        dashboard.gridAdapter.getView(gps, null, dashboard.gridView).findViewById(R.id.containerCard).performClick();
        GPSTrip trip = Robolectric.buildActivity(GPSTrip.class, shadowOf(advanced).getNextStartedActivity()).setup().get();
        // Adds one geocoding entry near the fixes. LicensedApp clears this list before each app
        // start.
        GeocodingService.places.add(TimelineTest.place(42.475, -83.222, "1 Main St, Farmington Hills, MI"));

        // Each step moves the logger 0.001 degrees north. The test waits until the line's last
        // point matches within 1e-5 degrees.
        for (double latitude : new double[]{42.4744567, 42.4754567}) {
            logger.latitude = latitude;
            MainActivityTest.until(() -> {
                List<LatLng> points = trip.polylineOptions.getPoints();
                return !points.isEmpty() && Math.abs(points.get(points.size() - 1).latitude - latitude) < 1e-5;
            });
        }
        // The middle fix is still in the line, so points are added to it rather than replacing it.
        assertTrue(trip.polylineOptions.getPoints().stream().anyMatch(point -> Math.abs(point.latitude - 42.4744567) < 1e-5));
        // 42.4754567 reads 42.475456 if cut to six decimals and 42.475457 if rounded; the prefix
        // holds for both.
        assertTrue(trip.latitudeTextViewGPSPopup.getText().toString().startsWith("42.47545"));
        MainActivityTest.until(() -> trip.gpsDecodedTextViewGPSPopup.getText().toString().equals("1 Main St, Farmington Hills, MI"));
    }

    @Test
    public void logsFillAreClearedAndExportedAsCsv() throws Exception {
        AdvancedMode advanced = SettingsActivityTest.connect(logger);
        advanced.mTabHost.setCurrentTab(1); // the Dashboard, whose polling makes the traffic
        LogsActivity logs = SettingsActivityTest.open(advanced, R.id.logs, LogsActivity.class);
        // Counts the items first, so the wait below needs new traffic logged after the screen
        // opened.
        int count = logs.adapter.getItemCount();
        MainActivityTest.until(() -> logs.adapter.getItemCount() > count);

        // Remembered so the test can check that the clear removed it.
        LogItem logged = logs.adapter.getItem(0);
        logs.fabClear.performClick();
        SettingsActivityTest.clickPositive();
        assertFalse(logs.logItems.contains(logged));
        // Dashboard polling keeps running, so the log refills after the clear.
        MainActivityTest.until(() -> logs.adapter.getItemCount() > 0);

        logger.leaveRange(); // the traffic stops
        // Waits for the disconnect, so no new entries land while the export runs.
        MainActivityTest.until(() -> !logger.isConnected());
        logs.fabDownload.performClick();
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/MOGLI_LOGS/";
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("A new file ") && toast.endsWith(" created under " + folder));
        // The file name is the text between "A new file " and " created under ".
        File csv = new File(folder, toast.substring("A new file ".length(), toast.indexOf(" created under ")));
        List<String[]> rows = new CSVReader(new FileReader(csv)).readAll();
        assertTrue(rows.size() > 0);
        for (String[] row : rows) {
            assertEquals(4, row.length);
            // The date and the time are each three two-digit groups, separated by dashes in the
            // date and by underscores in the time.
            assertTrue(row[0], row[0].matches("\\d\\d-\\d\\d-\\d\\d \\d\\d_\\d\\d_\\d\\d"));
            assertTrue(row[1], row[1].equals("M2D") || row[1].equals("D2M"));
            // Column 3 must be column 2 written as two-digit upper-case hex codes, each followed
            // by a space. For example, "AB" gives "41 42 ", with a trailing space.
            assertEquals(row[3], row[2].chars().mapToObj(c -> String.format("%02X ", c)).reduce("", String::concat));
        }
        logs.fabDownload.performClick(); // the export emptied the log
        assertEquals("No Data to download", ShadowToast.getTextOfLatestToast());
    }

    /**
     * findViewsWithText matches any view whose text contains buttonText, ignoring case. The first
     * match in tree order is clicked, and an empty result throws IndexOutOfBoundsException.
     */
    static void click(Activity activity, String buttonText) {
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, buttonText, View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    @Test
    public void aScreenOpenedWithNoLoggerDimsItsOwnIndicatorAlone() {
        Application app = StartApp.phone(true);
        // The resource's alpha before any screen has been opened.
        int untouched = ContextCompat.getDrawable(app, R.drawable.connect_to_phone).getAlpha();
        for (Class<? extends Activity> screen : List.of(CustomPIDsActivity.class, TpmsActivity.class)) {
            Activity shown = Robolectric.buildActivity(screen).setup().get();
            // With no logger connected, each screen shows its connection indicator at alpha 127,
            // about half of 255.
            assertEquals(127, shadowOf(shown).getOptionsMenu().findItem(R.id.bluetoothConnectionStatusIndicator).getIcon().getAlpha());
        }
        // A fresh load of the drawable must still give the first alpha, so the dimming stayed on
        // the screens' own icons.
        assertEquals(untouched, ContextCompat.getDrawable(app, R.drawable.connect_to_phone).getAlpha());
    }

    @Test
    public void customPidFrameIsSentAndItsReplyShown() throws Exception {
        logger.speedKmh = 42;
        CustomPIDsActivity custom = SettingsActivityTest.open(SettingsActivityTest.connect(logger), R.id.custom_request, CustomPIDsActivity.class);
        click(custom, "Send");
        // Pressing Send with an empty field only shows this prompt.
        assertEquals("please enter the data that you would like to send", ShadowToast.getTextOfLatestToast());

        custom.customCommand.setText("[5,1,13]");
        click(custom, "Send");
        // The reply's last field, 2A, is 42 in hex, the speed set on the logger above.
        MainActivityTest.until(() -> custom.outputTv.getText().toString().contains("Rx:[5,2,13,1,2A]"));
        assertTrue(custom.outputTv.getText().toString().contains("Tx:[5,1,13]"));
        click(custom, "Clear");
        assertEquals("", custom.outputTv.getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndOpensThePolicyPages() throws Exception {
        AboutActivity about = SettingsActivityTest.open(StartApp.launch(StartApp.phone(true)), R.id.action_about, AboutActivity.class);
        List<String> texts = StartApp.screenTexts(about);
        // The About screen is opened from MainActivity with no logger connected.
        assertTrue(texts.toString(), texts.contains("Version: 1.4_release") && texts.contains("PRIVACY POLICY"));
        about.findViewById(R.id.privacyPolicyText).performClick();
        // Each getNextStartedActivity call consumes one intent, so the second call below returns
        // the terms page's intent.
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.vendor.example/app-privacy-policy/", privacy.getDataString());
        about.findViewById(R.id.textTermsAndConditions).performClick();
        assertEquals("https://www.vendor.example/app-terms-of-use/", shadowOf(about).getNextStartedActivity().getDataString());
    }
}
