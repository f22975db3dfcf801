package com.cydelia.smartconnectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.location.Location;
import android.os.Looper;

import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.cydelia.smartconnectsdk.auth.event.DataLoggerValidatedEvent;
import com.cydelia.smartconnectsdk.bluetooth.BluetoothInterface;
import com.cydelia.smartconnectsdk.dtc.DTCDecoderInterface;
import com.cydelia.smartconnectsdk.dtc.model.DTCInfo;
import com.cydelia.smartconnectsdk.gps.GPSInterface;
import com.cydelia.smartconnectsdk.speedlimit.SpeedLimitInterface;
import com.cydelia.smartconnectsdk.tpms.ITPMSDataCallback;
import com.cydelia.smartconnectsdk.tpms.TPMSInterface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DtcServer;
import stubs.SpeedLimitServer;
import stubs.StartApp;
import stubs.TpmsSensor;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
    static final String VIN = "1FTFW1ET5DFC10312";
    static DtcServer dtcServer;
    static SpeedLimitServer speedLimitServer;
    final List<Object> received = new ArrayList<>();
    final ITPMSDataCallback tpmsCallback = (position, volts, psi, temp) ->
            received.add(String.format(Locale.ROOT, "%d %.2f %.2f %d", position, volts, psi, temp));

    @BeforeClass
    public static void startServers() throws Exception {
        dtcServer = new DtcServer();
        speedLimitServer = new SpeedLimitServer();
    }

    @AfterClass
    public static void stopServers() {
        dtcServer.stop();
        speedLimitServer.stop();
    }

    /** Runs the main looper, its clock going on, until the callbacks have delivered the given number of results. */
    void awaitReceived(int count) throws InterruptedException {
        for (int i = 0; i < 250 && received.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(received.toString(), count, received.size());
    }

    BluetoothAdapter bluetoothOn(BluetoothInterface bluetooth) {
        shadowOf(bluetooth.getBluetoothAdapter()).setEnabled(true);
        return bluetooth.getBluetoothAdapter();
    }

    @Test
    public void tpmsSensorsAreKeptAcrossARestartAndTheirReadingsReachTheCallback() throws Exception {
        Application app = StartApp.phone(true);
        BluetoothInterface bluetooth = ((SmartConnectApp) app).getBluetoothInterface();
        BluetoothAdapter adapter = bluetoothOn(bluetooth);
        TPMSInterface tpms = TPMSInterface.getInstance(app, bluetooth, tpmsCallback);
        tpms.registerTPMS(TPMSInterface.FRONT_LEFT_TIRE, "123456");
        tpms.registerTPMS(TPMSInterface.REAR_RIGHT_TIRE, "ABCDEF");

        // A restart: the instance goes with the old process, the new one reads the stored sensors.
        EventBus.getDefault().unregister(tpms);
        TPMSInterface.tpmsInterface = null;
        tpms = TPMSInterface.getInstance(app, bluetooth, tpmsCallback);
        assertTrue(tpms.isTirePositionRegistered(TPMSInterface.FRONT_LEFT_TIRE));
        assertFalse(tpms.isTirePositionRegistered(TPMSInterface.FRONT_RIGHT_TIRE));
        tpms.unRegisterTpms(TPMSInterface.REAR_RIGHT_TIRE);
        assertEquals(1, tpms.getRegisteredTPMSInfo().size());
        assertEquals("123456", tpms.getRegisteredTPMSInfo().get(0).tpmsID);

        assertTrue(tpms.scanDataFromTpms(true));
        new TpmsSensor(adapter, "AA:BB:CC:12:34:56").advertise(20, 70, 80);
        StartApp.runLooper(50);
        assertEquals(List.of("1 3.42 31.92 25"), received);
    }

    @Test
    public void tpmsReadingsOfUnregisteredSensorsAreDroppedAndBluetoothOffRefusesTheScan() throws Exception {
        Application app = StartApp.phone(true);
        BluetoothInterface bluetooth = ((SmartConnectApp) app).getBluetoothInterface();
        TPMSInterface tpms = TPMSInterface.getInstance(app, bluetooth, tpmsCallback);
        tpms.registerTPMS(TPMSInterface.REAR_LEFT_TIRE, "ABCDEF");
        assertFalse(tpms.scanDataFromTpms(true));

        BluetoothAdapter adapter = bluetoothOn(bluetooth);
        assertTrue(tpms.scanDataFromTpms(true));
        new TpmsSensor(adapter, "AA:BB:CC:12:34:56").advertise(20, 70, 80);
        new TpmsSensor(adapter, "11:22:33:AB:CD:EF").advertise(40, 60, 70);
        StartApp.runLooper(50);
        assertEquals(List.of("3 5.62 27.36 15"), received);
    }

    @Test
    public void dtcIsDecodedByTheServerAndCachedPerVin() throws Exception {
        Application app = StartApp.phone(true);
        DTCDecoderInterface decoder = DTCDecoderInterface.getInstance(app, received::add);
        int asked = dtcServer.requests.get();
        decoder.decodeDTC(VIN, "P0301");
        awaitReceived(1);
        DTCInfo info = (DTCInfo) received.get(0);
        assertEquals("Cylinder 1 misfire detected", info.description);
        assertEquals(List.of("Powertrain", "Ignition system or misfire"), info.failedComponents);

        decoder.decodeDTC(VIN, "P0301");
        awaitReceived(2);
        assertEquals(info.description, ((DTCInfo) received.get(1)).description);
        assertEquals(asked + 1, dtcServer.requests.get());
        decoder.decodeDTC("2HGFB2F50DH512345", "P0301");
        awaitReceived(3);
        assertEquals(asked + 2, dtcServer.requests.get());
    }

    @Test
    public void dtcStructureGivesSystemGenericOrMakersAndSubsystem() throws Exception {
        Application app = StartApp.phone(true);
        DTCDecoderInterface decoder = DTCDecoderInterface.getInstance(app, received::add);
        decoder.decodeDTC(VIN, "P1172");
        awaitReceived(1);
        decoder.decodeDTC(VIN, "U0100");
        awaitReceived(2);
        decoder.decodeDTC(VIN, "X0100");
        awaitReceived(3);
        DTCInfo makers = (DTCInfo) received.get(0), network = (DTCInfo) received.get(1), invalid = (DTCInfo) received.get(2);
        assertEquals("Manufacturer specific powertrain code", makers.description);
        assertEquals(List.of("Powertrain", "Fuel and air metering"), makers.failedComponents);
        assertEquals("Lost communication with ECM/PCM A", network.description);
        assertEquals(List.of("Network"), network.failedComponents);
        assertNull(invalid.description);
        assertTrue(invalid.failedComponents.isEmpty());
    }

    /** A fix as the fused location provider delivers it to GPSInterface. */
    static Location fix(double latitude, double longitude, float metresPerSecond) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(metresPerSecond);
        return location;
    }

    /** Lets the speed-limit poll come round, then waits for its answer. */
    void nextPoll() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        StartApp.runLooper(500);
    }

    @Test
    public void speedLimitChangesAreReportedForTheRoadAtTheCurrentPosition() throws Exception {
        Application app = StartApp.phone(true);
        GPSInterface gps = GPSInterface.getInstance(app, (latitude, longitude, speed) -> received.add(speed));
        gps.onLocationChanged(fix(42.25, -83.05, 13.4f));
        assertEquals(List.of(30f), received);
        SpeedLimitInterface speedLimit = SpeedLimitInterface.getInstance(app, (oldLimit, newLimit) -> received.add(oldLimit + ">" + newLimit), gps, null, null);
        speedLimit.startListening();
        awaitReceived(2);
        StartApp.runLooper(500);
        gps.onLocationChanged(fix(42.35, -83.05, 20f));
        nextPoll();
        assertEquals(List.of(30f, "-1>45", 45f, "45>65"), received);
    }

    @Test
    public void zeroSpeedLimitsKeepTheLastLimitOnceThenFallBackTo25() throws Exception {
        Application app = StartApp.phone(true);
        GPSInterface gps = GPSInterface.getInstance(app, (latitude, longitude, speed) -> { });
        gps.onLocationChanged(fix(42.05, -83.05, 13.4f));
        SpeedLimitInterface first = SpeedLimitInterface.getInstance(app, (oldLimit, newLimit) -> received.add(oldLimit + ">" + newLimit), gps, null, null);
        first.startListening();
        awaitReceived(1);
        StartApp.runLooper(500);
        assertEquals(List.of("-1>25"), received);

        first.stopListening();
        received.clear();
        gps.onLocationChanged(fix(42.25, -83.05, 13.4f));
        SpeedLimitInterface second = new SpeedLimitInterface(app, (oldLimit, newLimit) -> received.add(oldLimit + ">" + newLimit), gps, null, null);
        second.startListening();
        awaitReceived(1);
        StartApp.runLooper(500);
        gps.onLocationChanged(fix(42.05, -83.05, 13.4f));
        nextPoll();
        assertEquals(List.of("-1>45"), received);
        nextPoll();
        assertEquals(List.of("-1>45", "45>25"), received);
    }

    @Subscribe
    public void onDataLoggerValidated(DataLoggerValidatedEvent event) {
        received.add(event.validationSuccessful);
    }

    @Test
    public void validatingADataLoggerPostsASuccessfulValidation() throws Exception {
        Application app = StartApp.phone(true);
        EventBus.getDefault().register(this);
        AuthInterface.validateDataLogger(app, "123456");
        awaitReceived(1);
        assertEquals(List.of(true), received);
    }
}
