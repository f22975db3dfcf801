/*
 * Tests the Dashboard tab of AdvancedMode, reached by connecting from MainActivity, while a
 * DataLoggerDevice feeds it values. Tiles are read by asking the grid adapter for a fresh view of
 * an item, so each read shows the adapter's current data. The PID picker dialog is driven through
 * its buttons and row checkboxes. Each test sets the logger's values first and then calls
 * openTheDashboard, which only then puts the logger in range; the last test builds a
 * PidGridAdapter on its own to check colour limits with no connection.
 */
package com.cydelia.smartconnect;

import static com.cydelia.smartconnect.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.activity.GPSTrip;
import com.cydelia.smartconnect.activity.TpmsActivity;
import com.cydelia.smartconnect.adapter.PidGridAdapter;
import com.cydelia.smartconnect.adapter.PidListAdapter;
import com.cydelia.smartconnect.fragment.DashboardFragment;
import com.cydelia.smartconnect.model.PidGridItem;
import com.cydelia.smartconnectsdk.datalogger.model.TPMS;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DataLoggerDevice;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The logger is created with each test instance, and nothing puts it in range until
     * openTheDashboard.
     */
    final DataLoggerDevice logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");
    AdvancedMode mode;
    DashboardFragment dashboard;

    @After
    public void unplugTheLogger() {
        logger.leaveRange();
    }

    /** Connects from MainActivity and opens the Dashboard tab once its grid is built. */
    void openTheDashboard() throws Exception {
        logger.putInRange();
        mode = LoggerConnection.openAdvancedMode();
        showTheDashboard();
    }

    void showTheDashboard() throws InterruptedException {
        // Index 1 is the Dashboard tab, and after the switch mLastTab holds its fragment.
        mode.mTabHost.setCurrentTab(1);
        dashboard = (DashboardFragment) mode.mLastTab.fragment;
        // Every helper below reads the grid adapter, so this waits until the fragment has built
        // it.
        until(() -> dashboard.gridAdapter != null);
    }

    Set<Integer> tilePids() {
        Set<Integer> pids = new HashSet<>();
        // Only the set of PIDs is compared, so tile order and duplicates do not matter.
        dashboard.gridAdapter.pids.forEach(item -> pids.add(item.pidID));
        return pids;
    }

    /** The tile of a PID as the grid draws it. */
    View tile(int pid) {
        for (int i = 0; i < dashboard.gridAdapter.getCount(); i++) {
            if (dashboard.gridAdapter.pids.get(i).pidID == pid) {
                // A null convertView makes the adapter inflate and bind a new tile, so the text
                // and colour read from it are current.
                return dashboard.gridAdapter.getView(i, null, dashboard.gridView);
            }
        }
        // The failure names the missing PID rather than reading a view that is not there.
        throw new AssertionError("no tile for PID " + pid);
    }

    String text(int pid, int id) {
        // A value of "-" means the tile has no reading yet.
        return ((TextView) tile(pid).findViewById(id)).getText().toString();
    }

    int colour(View tile) {
        return ((TextView) tile.findViewById(R.id.value)).getCurrentTextColor();
    }

    static int red() {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.red);
    }

    static int green() {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.green);
    }

    /** In the add button's list: Clear all, then the rows of these PIDs; returns the list's dialog. */
    Dialog pick(int... pids) {
        // The add button opens the picker as the latest dialog, and Clear all empties the
        // selection before the given rows are checked. Nothing is kept until the caller clicks
        // save.
        dashboard.floatingActionButton.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.clearAll).performClick();
        for (int pid : pids) {
            clickRow(picker, pid);
        }
        return picker;
    }

    static void clickRow(Dialog picker, int pid) {
        ListView list = picker.findViewById(R.id.pidListView);
        PidListAdapter adapter = (PidListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.pids.get(i).pidID == pid) {
                // Each matching row is inflated fresh and its checkbox container clicked, which
                // toggles that PID; every row with the pidID is clicked.
                adapter.getView(i, null, list).findViewById(R.id.checkboxContainer).performClick();
            }
        }
    }

    static String counter(Dialog picker) {
        // The counter reads "Pids Selected: n/m", the selected count over the listed count.
        return ((TextView) picker.findViewById(R.id.counterView)).getText().toString();
    }

    @Test
    public void theSupportedDefaultSelectionShowsLiveValuesInTheirColours() throws Exception {
        logger.rpm = 7000;
        logger.speedKmh = 100;
        logger.coolantC = 110;
        logger.fuelPercent = 5;
        logger.loadPercent = 90;
        logger.batteryMv = 11500;
        openTheDashboard();
        // With OBD, the ten tiles of the default selection are shown.
        assertEquals(Set.of(12, 13, 310, 47, 262, 5, 16, 17, 4, 258), tilePids());
        // Values read "-" until their first reading, so this waits for rpm, speed, fuel, load and
        // the GPS latitude.
        until(() -> !text(12, R.id.value).equals("-") && !text(13, R.id.value).equals("-") && !text(47, R.id.value).equals("-")
                && !text(4, R.id.value).equals("-") && !text(310, R.id.gpsLatValue).equals("-"));
        assertEquals("7000", text(12, R.id.value));
        // The logger's 100 km/h shows as 62, since 100 / 1.609 ≈ 62.1.
        assertEquals("62", text(13, R.id.value));
        // 110 °C shows in Fahrenheit: 110 × 9/5 + 32 = 230.
        assertEquals("230℉", text(5, R.id.value));
        assertEquals("5%", text(47, R.id.value));
        assertEquals("90%", text(4, R.id.value));
        // batteryMv 11500 is shown in volts as 11.5V.
        assertEquals("11.5V", text(262, R.id.value));
        assertEquals("42.473400", text(310, R.id.gpsLatValue));
        // All five readings are past the limits the last test lists: 7000 > 6500, 230 > 220, 90 >
        // 80, 5 < 10 and 11.5 < 12.
        for (int pid : new int[]{12, 5, 47, 4, 262}) {
            assertEquals("PID " + pid, red(), colour(tile(pid)));
        }
        // Values keep updating after the connection; at 3000 rpm, under the 6500 limit, the tile
        // turns green.
        logger.rpm = 3000;
        until(() -> text(12, R.id.value).equals("3000"));
        assertEquals(green(), colour(tile(12)));
    }

    @Test
    public void aVehicleWithoutObdGetsTheLoggersFixedTiles() throws Exception {
        // Without OBD, a fixed set of five tiles replaces the selection and the add button is
        // hidden.
        logger.obd = false;
        openTheDashboard();
        assertEquals(Set.of(262, 310, 323, 261, 13), tilePids());
        assertTrue(dashboard.floatingActionButton.isOrWillBeHidden());
        until(() -> text(261, R.id.value).equals("7456") && text(262, R.id.value).equals("12.6V"));
    }

    @Test
    public void theChosenPidsAreRegisteredShownAndKeptAcrossRestarts() throws Exception {
        // Adding PID 60 to the supported set makes 14 PIDs in the picker, ten of them selected by
        // default.
        logger.supportedPids.add(60);
        logger.otherPids.put(60, "12C0"); // catalyst at 440 °C
        openTheDashboard();
        dashboard.floatingActionButton.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("Pids Selected: 10/14", counter(picker));
        picker.findViewById(R.id.clearAll).performClick();
        assertEquals("Pids Selected: 0/14", counter(picker));
        // Checking every row selects all 14 and shows the Maximum pids selected toast.
        dashboard.pidListAdapter.pids.forEach(item -> clickRow(picker, item.pidID));
        assertEquals("Pids Selected: 14/14", counter(picker));
        assertEquals("Maximum pids selected", ShadowToast.getTextOfLatestToast());
        // Default selection restores the ten, and cancel then closes the dialog and leaves the
        // grid as it was.
        picker.findViewById(R.id.defaultPidSelection).performClick();
        assertEquals("Pids Selected: 10/14", counter(picker));
        picker.findViewById(R.id.cancelPidSelection).performClick();
        assertTrue(!picker.isShowing() && tilePids().size() == 10);

        // The logger holds DPIDs for 12 and 13 of the default tiles; saving only 12 and 60 must
        // unregister the one for 13.
        until(() -> logger.dpids.keySet().equals(Set.of(12, 13)));
        pick(12, 60).findViewById(R.id.savePidSelection).performClick();
        assertEquals(Set.of(12, 60), tilePids());
        until(() -> logger.dpids.keySet().equals(Set.of(12))); // speed's DPID is unregistered
        // The catalyst's 440 °C shows as 440 × 9/5 + 32 = 824℉.
        until(() -> text(60, R.id.value).equals("824℉") && !text(12, R.id.value).equals("-"));
        // A new AdvancedMode built from the same intent must show the saved pair again, so the
        // choice is kept outside the activity.
        mode = Robolectric.buildActivity(AdvancedMode.class, mode.getIntent()).setup().get();
        showTheDashboard();
        assertEquals(Set.of(12, 60), tilePids());
    }

    @Test
    public void theDtcGpsAndTpmsTilesOpenTheirDetails() throws Exception {
        logger.mil = true;
        logger.dtcs.addAll(List.of("P0301", "P0420"));
        logger.tyres.put("a1b2c3", new double[]{2.95, 32, 25});
        logger.tyres.put("a1b2c4", new double[]{2.95, 24, 25});
        logger.latitude = 42.5;
        logger.longitude = -83.25;
        openTheDashboard();
        // The selection is replaced by exactly the DTC, GPS and TPMS tiles.
        pick(258, 310, 323).findViewById(R.id.savePidSelection).performClick();
        until(() -> text(258, R.id.dtcValue).equals("P0301") && text(310, R.id.gpsLatValue).equals("42.5")
                && !text(323, R.id.tpmsValue1).equals("-"));
        tile(258).findViewById(R.id.containerCard).performClick();
        // The details list each code followed by four spaces, in the logger's order.
        assertTrue(StartApp.screenTexts(mode).contains("P0301    P0420    "));
        logger.dtcs.clear(); // the codes are cleared
        // Once the logger's codes are cleared, the DTC tile falls back to "-".
        until(() -> text(258, R.id.dtcValue).equals("-"));
        tile(310).findViewById(R.id.containerCard).performClick();
        Intent gpsTrip = shadowOf(mode).getNextStartedActivity();
        assertEquals(GPSTrip.class.getName(), gpsTrip.getComponent().getClassName());
        // The coordinates travel as String extras, in the form the tile shows them: 42.5 and
        // -83.25.
        assertEquals("42.5", gpsTrip.getStringExtra("latitude"));
        assertEquals("-83.25", gpsTrip.getStringExtra("longitude"));
        // The TPMS tile opens on a click of the tile itself, while the DTC and GPS tiles are
        // opened through containerCard.
        tile(323).performClick();
        Intent tpms = shadowOf(mode).getNextStartedActivity();
        assertEquals(TpmsActivity.class.getName(), tpms.getComponent().getClassName());
        // The readings arrive as a Serializable list, and the second entry of each tyre array, 32
        // and 24, is what arrives as its pressure.
        List<TPMS> readings = (List<TPMS>) tpms.getSerializableExtra("tpms");
        assertEquals(List.of("a1b2c3", "a1b2c4"), List.of(readings.get(0).tpmsID, readings.get(1).tpmsID));
        assertEquals(List.of(32, 24), List.of(readings.get(0).pressure, readings.get(1).pressure));
    }

    @Test
    public void tileColoursTurnRedPastTheirLimitsAndStayGreenAtThem() {
        // A context carrying AppTheme lets the tile layout inflate outside any activity.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // PID, its limit, a value past it: RPM, coolant and load above, fuel and battery below.
        String[][] limits = {{"12", "6500", "6501"}, {"5", "220", "221"}, {"4", "80", "81"}, {"47", "10", "9"}, {"262", "12", "11.9"}};
        for (String[] limit : limits) {
            // The limit itself stays green and one step past it turns red, so the comparison is
            // strict: 6500 rpm is green and 6501 red, 10% fuel is green and 9 red.
            assertEquals(limit[0], green(), colour(context, Integer.parseInt(limit[0]), limit[1]));
            assertEquals(limit[0], red(), colour(context, Integer.parseInt(limit[0]), limit[2]));
        }
        // PID 16 keeps the light blue background colour whatever its value, even 999.
        assertEquals(ContextCompat.getColor(context, R.color.light_blue_background), colour(context, 16, "999"));
    }

    static int colour(Context context, int pid, String value) {
        // The adapter takes a map keyed by PID; with one entry, position 0 is that PID's tile.
        HashMap<Integer, PidGridItem> items = new HashMap<>();
        items.put(pid, new PidGridItem(pid));
        items.get(pid).value = value;
        View tile = new PidGridAdapter(context, items, null).getView(0, null, null);
        return ((TextView) tile.findViewById(R.id.value)).getCurrentTextColor();
    }
}
