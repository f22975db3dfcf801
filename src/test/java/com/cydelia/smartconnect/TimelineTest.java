/*
 * Drives the Timeline tab of advanced mode under Robolectric against a DataLoggerDevice from the
 * stubs package. Each test puts the logger in range, opens advanced mode, waits for the app's nine
 * EPID registrations and switches to tab 2. Events are byte arrays whose first byte is the EPID;
 * the logger wraps them into UDP records and sends them. The tests then read the badge counters
 * and bind rows of the events adapter to check the icons, the per-type filter and the detail
 * dialog. After every test the logger is taken out of range.
 */
package com.cydelia.smartconnect;

import static com.cydelia.smartconnect.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.view.View;

import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.adapter.AdvancedEventsAdapter;
import com.cydelia.smartconnect.fragment.TimelineFragment;
import com.cydelia.smartconnect.util.DateFormatHelper;
import com.nex3z.notificationbadge.NotificationBadge;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.DataLoggerDevice;
import stubs.GeocodingService;
import stubs.ShadowMapView;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineTest {
    final DataLoggerDevice logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");
    AdvancedMode mode;
    TimelineFragment timeline;

    @After
    public void unplugTheLogger() {
        logger.leaveRange();
    }

    void openTheTimeline() throws Exception {
        logger.putInRange();
        mode = LoggerConnection.openAdvancedMode();
        // Nine is the number of EPIDs the app registers, the same as the entries in events().
        // Switching tabs only after that means the timeline can receive all of them.
        until(() -> logger.epids.size() == 9);
        // Tab index 2 is the Timeline, and mLastTab then holds its fragment. Every other helper
        // reaches it through the timeline field, so this method must run first.
        mode.mTabHost.setCurrentTab(2);
        timeline = (TimelineFragment) mode.mLastTab.fragment;
    }

    /** One event of each EPID the app registers: its record type (the EPID) then its data, in the udpparser's layouts. */
    static byte[][] events() {
        return new byte[][]{
                {4, 80, 20, 15},                              // hard brake: initial, final and max speed change, km/h
                {5, 20, 80, 12},                              // hard acceleration
                concat(8, Arrays.copyOf("1HGCM82633A004352".getBytes(), 18), new byte[21]), // trip start: VIN, IMEI, trip, MIL
                concat(9, new byte[34]),                      // trip end
                concat(14, new byte[31]),                     // connect (reason 0)
                {15, 1, 2, 3},                                // device health: fault group, id, recovery
                {33, 118, 126, (byte) 131, 0, 0, 0, 0},       // battery: minimum, resting, in-trip volts x10, start time
                {43, 1, 50, 0, 90, 0},                        // cornering: type, trigger, maximum
                concat(50, new byte[]{1, 2}, new byte[16])};  // MIL: status, DTC count, distances and times
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits of type, and the parts are
     * appended in order. For example, concat(9, new byte[34]) gives 35 bytes starting with 9.
     */
    static byte[] concat(int type, byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(type);
        Arrays.stream(parts).forEach(all::writeBytes);
        return all.toByteArray();
    }

    byte[] record(byte[] event) {
        // Splits an events() entry back into its EPID and payload, so {4, 80, 20, 15} becomes
        // udpRecord(4, {80, 20, 15}).
        return logger.udpRecord(event[0], Arrays.copyOfRange(event, 1, event.length));
    }

    /** The list's row at a position, as the list binds it. */
    AdvancedEventsAdapter.ViewHolder row(int position) {
        // A fresh holder is created and bound at the position rather than taken from the screen,
        // so clicks on it run whatever listener the adapter attached while binding.
        AdvancedEventsAdapter.ViewHolder row = timeline.realtimeAdvancedEventsAdapter.createViewHolder(timeline.eventsListView, 0);
        timeline.realtimeAdvancedEventsAdapter.bindViewHolder(row, position);
        return row;
    }

    List<Integer> icons() {
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < timeline.realtimeAdvancedEventsAdapter.getItemCount(); i++) {
            // getCreatedFromResId gives the resource id the drawable was made from, so the result
            // can be compared with R.drawable constants.
            icons.add(shadowOf(row(i).image.getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    static Address place(double latitude, double longitude, String line) {
        Address place = new Address(Locale.US);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setAddressLine(0, line);
        return place;
    }

    @Test
    public void liveEventsShowWithTheirIconsBadgesFiltersAndDialogs() throws Exception {
        openTheTimeline();
        for (byte[] event : events()) {
            assertTrue(logger.sendEvent(event[0], record(event)));
        }
        // The total reaches 9 once every sent event is counted. The trip badge reads 2 because
        // both trip start (EPID 8) and trip end (EPID 9) are counted there.
        until(() -> timeline.allEventsBadge.getTextView().getText().equals("9"));
        for (NotificationBadge badge : new NotificationBadge[]{timeline.hardBreakBadge, timeline.hardAccelBadge, timeline.connectDisconnectBadge,
                timeline.deviceHealthBadge, timeline.batteryMetricsBadge, timeline.corneringBadge, timeline.milInfoBadge}) {
            assertEquals("1", badge.getTextView().getText());
        }
        assertEquals("2", timeline.tripStartEndBadge.getTextView().getText());
        assertTrue(icons().containsAll(Arrays.asList(R.drawable.hard_brake_png, R.drawable.hard_accel_png, R.drawable.trip_start_png,
                R.drawable.connect_disconnect_png, R.drawable.device_health_png, R.drawable.battery_png, R.drawable.cornering_png, R.drawable.mil_info_png)));
        // Tapping the hard-brake container filters the list, so afterwards the only icon left is
        // the hard brake's.
        timeline.hardBreakContainer.performClick();
        assertEquals(Arrays.asList(R.drawable.hard_brake_png), icons());
        // Cleared first so the addMarker check only sees drawing caused by the following click.
        ShadowMapView.drawn.clear();
        // Queued at the logger's own coordinates so that the dialog can show this address line.
        GeocodingService.places.add(place(logger.latitude, logger.longitude, "2 Orchard Lake Rd, Farmington Hills, MI"));
        row(0).image.performClick();
        until(() -> ShadowMapView.drawn.contains("addMarker"));
        List<String> dialog = StartApp.screenTexts(mode);
        // The expected numbers trace the hard brake bytes: 80 and 20 km/h become 50 and 12 mph,
        // and 15 km/h/s becomes 9 mph/s. The date is formatted from the stored event, so it
        // matches whatever time the record carried.
        assertTrue(dialog.containsAll(Arrays.asList("Hard Brake", "2 Orchard Lake Rd, Farmington Hills, MI", "Max deceleration:  9 mph/s", "Initial speed", "50", "Ending speed", "12",
                DateFormatHelper.getDateFromDatalogger(timeline.dataTransferInfoFacade.getHardBreakList().get(0).date))));
    }

    @Test
    public void theDeviceHistoryShowsTheLoggersStoredRecordsAndAcknowledgesEachBatch() throws Exception {
        // Set before connecting, which is why the UDP toggle button is then expected to be
        // visible.
        logger.bleap = true;
        openTheTimeline();
        assertEquals(View.VISIBLE, timeline.udpToggleButton.getVisibility());
        timeline.deviceHistory.performClick();
        assertEquals(View.VISIBLE, timeline.gpsContainer.getVisibility());
        byte[] gps = new byte[15];
        byte[] tyre = {1, 1, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3, 0, 0, 1, 0x50, 100, 85};
        byte[] dtc = {1, 1, 0x01, 0x03, 0};
        // Batch 7 carries three stored records (GPS, tyre pressure and DTC) and batch 8 carries
        // one hard brake. That makes a total of 4, with one in each of the four badges checked
        // below.
        logger.sendBleap(7, logger.udpRecord(1, gps), logger.udpRecord(34, tyre), logger.udpRecord(18, dtc));
        logger.sendBleap(8, record(events()[0]));
        until(() -> timeline.allEventsBadge.getTextView().getText().equals("4"));
        for (NotificationBadge badge : new NotificationBadge[]{timeline.gpsBadge, timeline.tpmsBadge, timeline.dtcBadge, timeline.hardBreakBadge}) {
            assertEquals("1", badge.getTextView().getText());
        }
        // Both batch numbers must be acknowledged back to the logger, not only the last one.
        until(() -> logger.acknowledged.containsAll(Arrays.asList(7, 8)));
        // Back in live events the GPS container is hidden and the list is empty, because no live
        // event was sent in this test.
        timeline.liveEvents.performClick();
        assertEquals(View.GONE, timeline.gpsContainer.getVisibility());
        assertEquals(0, timeline.eventsListView.getAdapter().getItemCount());
    }
}
