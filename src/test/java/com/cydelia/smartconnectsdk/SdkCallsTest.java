/*
 * Drives the SDK's entry points inside a Robolectric app started by StartApp.phone, against local
 * stubs: TPMS sensors advertising over shadowed Bluetooth, DTC and speed-limit HTTP servers shared
 * by the whole class, a simulated data logger and a VIN service on a loopback port. Results from
 * callbacks and EventBus subscribers all go into the one `received` list, and each test asserts
 * its exact contents and order. The main looper is paused, so tests advance it themselves with
 * awaitReceived, nextPoll or StartApp.runLooper until the expected results arrive. JUnit builds a
 * new instance for each test, so `received` starts empty each time.
 */
package com.cydelia.smartconnectsdk;

import static com.cydelia.smartconnect.MainActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Location;
import android.os.Looper;

import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.cydelia.smartconnectsdk.auth.event.DataLoggerValidatedEvent;
import com.cydelia.smartconnectsdk.bluetooth.BluetoothInterface;
import com.cydelia.smartconnectsdk.bluetooth.internal.BluetoothScanner;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.connection.ConnectionManager;
import com.cydelia.smartconnectsdk.datalogger.internal.event.ConnectionStatusChangeEvent;
import com.cydelia.smartconnectsdk.dtc.DTCDecoderInterface;
import com.cydelia.smartconnectsdk.dtc.model.DTCInfo;
import com.cydelia.smartconnectsdk.gps.GPSInterface;
import com.cydelia.smartconnectsdk.nhtsa.NHTSAInterface;
import com.cydelia.smartconnectsdk.nhtsa.model.VehicleInfo;
import com.cydelia.smartconnectsdk.speedlimit.SpeedLimitInterface;
import com.cydelia.smartconnectsdk.tpms.ITPMSDataCallback;
import com.cydelia.smartconnectsdk.tpms.TPMSInterface;
import com.sun.net.httpserver.HttpServer;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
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

import stubs.DataLoggerDevice;
import stubs.DtcServer;
import stubs.JsonReply;
import stubs.SpeedLimitServer;
import stubs.StartApp;
import stubs.TpmsSensor;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
    /**
     * Cache key in the DTC test: repeating a code with this VIN must not reach the server again,
     * while a different VIN must.
     */
    static final String VIN = "1FTFW1ET5DFC10312";
    /**
     * Started once in startServers and stopped in stopServers, so their state, such as the DTC
     * request counter, carries over from test to test.
     */
    static DtcServer dtcServer;
    static SpeedLimitServer speedLimitServer;
    final List<Object> received = new ArrayList<>();
    /**
     * Locale.ROOT keeps a decimal point whatever the default locale is; position 1, 3.42, 31.92
     * and 25 give "1 3.42 31.92 25".
     */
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
        // At most 250 rounds. Each round moves the paused looper clock 20 ms so delayed posts fall
        // due, then sleeps 20 ms of real time so background threads such as HTTP replies can
        // finish: about 5 s before giving up.
        for (int i = 0; i < 250 && received.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The exact count is checked, so extra results also fail; the list itself is the failure
        // message.
        assertEquals(received.toString(), count, received.size());
    }

    /**
     * Turns the adapter on through its shadow and returns it for the TpmsSensor stubs, which
     * advertise through it.
     */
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
        // Clearing the static instance makes getInstance build a new one, which has to read the
        // registrations back from storage.
        TPMSInterface.tpmsInterface = null;
        tpms = TPMSInterface.getInstance(app, bluetooth, tpmsCallback);
        assertTrue(tpms.isTirePositionRegistered(TPMSInterface.FRONT_LEFT_TIRE));
        assertFalse(tpms.isTirePositionRegistered(TPMSInterface.FRONT_RIGHT_TIRE));
        // Only the front-left sensor is left, so a single entry with id "123456" remains.
        tpms.unRegisterTpms(TPMSInterface.REAR_RIGHT_TIRE);
        assertEquals(1, tpms.getRegisteredTPMSInfo().size());
        assertEquals("123456", tpms.getRegisteredTPMSInfo().get(0).tpmsID);

        assertTrue(tpms.scanDataFromTpms(true));
        // This address ends in the registered id "123456", so the one expected line is this
        // sensor's reading as tpmsCallback formats it.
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
        // Bluetooth is still off here, so the scan is refused and returns false.
        assertFalse(tpms.scanDataFromTpms(true));

        BluetoothAdapter adapter = bluetoothOn(bluetooth);
        assertTrue(tpms.scanDataFromTpms(true));
        new TpmsSensor(adapter, "AA:BB:CC:12:34:56").advertise(20, 70, 80);
        // Only "ABCDEF" is registered in this test, so of the two advertising sensors only this
        // one's reading reaches the callback.
        new TpmsSensor(adapter, "11:22:33:AB:CD:EF").advertise(40, 60, 70);
        StartApp.runLooper(50);
        assertEquals(List.of("3 5.62 27.36 15"), received);
    }

    @Test
    public void dtcIsDecodedByTheServerAndCachedPerVin() throws Exception {
        Application app = StartApp.phone(true);
        DTCDecoderInterface decoder = DTCDecoderInterface.getInstance(app, received::add);
        // The server is shared by all tests, so the counter is read first and the later checks
        // count only this test's requests.
        int asked = dtcServer.requests.get();
        decoder.decodeDTC(VIN, "P0301");
        awaitReceived(1);
        DTCInfo info = (DTCInfo) received.get(0);
        assertEquals("Cylinder 1 misfire detected", info.description);
        assertEquals(List.of("Powertrain", "Ignition system or misfire"), info.failedComponents);

        // The same VIN and code are answered from the cache, so both calls together raise the
        // counter by one.
        decoder.decodeDTC(VIN, "P0301");
        awaitReceived(2);
        assertEquals(info.description, ((DTCInfo) received.get(1)).description);
        assertEquals(asked + 1, dtcServer.requests.get());
        // A different VIN is a new cache key, so the server is asked a second time.
        decoder.decodeDTC("2HGFB2F50DH512345", "P0301");
        awaitReceived(3);
        assertEquals(asked + 2, dtcServer.requests.get());
    }

    @Test
    public void dtcStructureGivesSystemGenericOrMakersAndSubsystem() throws Exception {
        Application app = StartApp.phone(true);
        DTCDecoderInterface decoder = DTCDecoderInterface.getInstance(app, received::add);
        // The letter picks the system (P powertrain, U network). A 1 in the second place marks a
        // manufacturer code. The third character picks the subsystem: 1 is fuel and air metering,
        // and 3 is ignition, as in P0301. X is no system letter, so that code gets a null
        // description and no components.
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
        // Moves the paused clock 5 s, the jump these tests rely on for one poll, then gives the
        // request 500 ms to be answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        StartApp.runLooper(500);
    }

    @Test
    public void speedLimitChangesAreReportedForTheRoadAtTheCurrentPosition() throws Exception {
        Application app = StartApp.phone(true);
        GPSInterface gps = GPSInterface.getInstance(app, (latitude, longitude, speed) -> received.add(speed));
        // The callback gets the speed in miles per hour, rounded: 13.4 m/s is 29.98 mph, so 30,
        // and the later 20 m/s fix is 44.74, so 45.
        gps.onLocationChanged(fix(42.25, -83.05, 13.4f));
        assertEquals(List.of(30f), received);
        SpeedLimitInterface speedLimit = SpeedLimitInterface.getInstance(app, (oldLimit, newLimit) -> received.add(oldLimit + ">" + newLimit), gps, null, null);
        speedLimit.startListening();
        // Two results: the 30 from the fix, and the first limit, reported with -1 as the old value
        // because none was known.
        awaitReceived(2);
        StartApp.runLooper(500);
        // The stub answers 45 at latitude 42.25 and 65 at 42.35, so this move changes the limit on
        // the next poll.
        gps.onLocationChanged(fix(42.35, -83.05, 20f));
        nextPoll();
        assertEquals(List.of(30f, "-1>45", 45f, "45>65"), received);
    }

    @Test
    public void zeroSpeedLimitsKeepTheLastLimitOnceThenFallBackTo25() throws Exception {
        Application app = StartApp.phone(true);
        GPSInterface gps = GPSInterface.getInstance(app, (latitude, longitude, speed) -> { });
        // At latitude 42.05 the stub answers a zero limit. With no earlier limit the listener
        // falls back at once to 25, reported as "-1>25".
        gps.onLocationChanged(fix(42.05, -83.05, 13.4f));
        SpeedLimitInterface first = SpeedLimitInterface.getInstance(app, (oldLimit, newLimit) -> received.add(oldLimit + ">" + newLimit), gps, null, null);
        first.startListening();
        awaitReceived(1);
        StartApp.runLooper(500);
        assertEquals(List.of("-1>25"), received);

        // Stopped so its polls add nothing to what the second listener reports.
        first.stopListening();
        received.clear();
        gps.onLocationChanged(fix(42.25, -83.05, 13.4f));
        // Built with the constructor instead of getInstance, so it starts with no known limit.
        SpeedLimitInterface second = new SpeedLimitInterface(app, (oldLimit, newLimit) -> received.add(oldLimit + ">" + newLimit), gps, null, null);
        second.startListening();
        awaitReceived(1);
        StartApp.runLooper(500);
        // Back on the zero-limit road, the first poll keeps 45 and reports nothing, and the second
        // falls back to 25.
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
        // Registering the test instance subscribes onDataLoggerValidated, which appends the
        // event's success flag.
        EventBus.getDefault().register(this);
        AuthInterface.validateDataLogger(app, "123456");
        awaitReceived(1);
        assertEquals(List.of(true), received);
    }

    @Test
    public void aDataLoggerScanStopLeavesTheTpmsScanRunningAndBluetoothOffCrashesNoScan() throws Exception {
        Application app = StartApp.phone(true);
        BluetoothInterface bluetooth = ((SmartConnectApp) app).getBluetoothInterface();
        // Bluetooth is off, and so is the phone's "Bluetooth scanning": the adapter gives no LE scanner.
        shadowOf(bluetooth.getBluetoothAdapter()).setBleScanAlwaysAvailable(false);
        BluetoothScanner scanner = BluetoothScanner.getInstance(bluetooth.getBluetoothAdapter());
        // With Bluetooth off and no LE scanner, both calls must return without throwing.
        scanner.scanForTpms(true);
        scanner.scanForTpms(false);

        BluetoothAdapter adapter = bluetoothOn(bluetooth);
        TPMSInterface tpms = TPMSInterface.getInstance(app, bluetooth, tpmsCallback);
        tpms.registerTPMS(TPMSInterface.FRONT_LEFT_TIRE, "123456");
        assertTrue(tpms.scanDataFromTpms(true));
        ((SmartConnectApp) app).getDataLoggerInterface().scanForDataLoggers(false);
        new TpmsSensor(adapter, "AA:BB:CC:12:34:56").advertise(20, 70, 80);
        StartApp.runLooper(50);
        assertEquals(List.of("1 3.42 31.92 25"), received);
    }

    @Subscribe
    public void onConnectionStatusChange(ConnectionStatusChangeEvent event) {
        received.add(event.connectionStatus);
    }

    @Test
    public void aReconnectClosesTheOldLinkKeepsTheNewOneAndSizesMessagesToTheMtuPayload() throws Exception {
        Application app = StartApp.phone(true);
        bluetoothOn(((SmartConnectApp) app).getBluetoothInterface());
        // The finally block calls leaveRange, which stops this device's advertising and DPID
        // ticker even when an assertion fails.
        DataLoggerDevice logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");
        logger.putInRange();
        try {
            DataLoggerInterface dataLogger = ((SmartConnectApp) app).getDataLoggerInterface();
            dataLogger.scanForDataLoggers(true);
            // Waits until the scan has picked up the device's advertisement.
            until(() -> dataLogger.bluetoothScanner.getDeviceNameFromDeviceAddress(logger.address) != null);
            // Registered only now, so states from before this point are not collected;
            // onConnectionStatusChange appends each status.
            EventBus.getDefault().register(this);
            dataLogger.connect(logger.address);
            until(() -> received.contains(DataLoggerInterface.STATE_CONNECTED));
            // 251 is an MTU of 254 less the 3-byte ATT header, the same mtu - 3 split the device
            // uses when it sends notifications in chunks.
            assertEquals(254 - 3, ConnectionManager.MAX_MESSAGE_SIZE);

            // Kept so that after the reconnect it can be checked that this link, and not the new
            // one, was closed.
            BluetoothGatt first = dataLogger.mConnectionManager.mBluetoothGatt;
            received.clear();
            dataLogger.connect(logger.address);
            until(() -> received.contains(DataLoggerInterface.STATE_CONNECTED));
            // 200 ms covers several 20 ms connection events, so any disconnection the device posts
            // for the old link has arrived before the check.
            StartApp.runLooper(200);
            assertFalse(received.toString(), received.contains(DataLoggerInterface.STATE_DISCONNECTED));
            assertTrue(shadowOf(first).isClosed());
            assertFalse(shadowOf(dataLogger.mConnectionManager.mBluetoothGatt).isClosed());
        } finally {
            logger.leaveRange();
        }
    }

    @Test
    public void speedLimitRequestsCarryTheCallersCredentials() throws Exception {
        Application app = StartApp.phone(true);
        GPSInterface gps = GPSInterface.getInstance(app, (latitude, longitude, speed) -> { });
        gps.onLocationChanged(fix(42.25, -83.05, 13.4f));
        SpeedLimitInterface speedLimit = SpeedLimitInterface.getInstance(app, (oldLimit, newLimit) -> { }, gps, "app-7", "code-7");
        speedLimit.startListening();
        assertTrue(speedLimit.jsonObjReq.getUrl(), speedLimit.jsonObjReq.getUrl().endsWith("&app_id=app-7&app_code=code-7"));
    }

    @Test
    public void aVinLookupIsTriedAgainAfterAFailureARepeatGetsItsOwnResultAndNoScreenIsKept() throws Exception {
        Application app = StartApp.phone(true);
        int port;
        // Port 0 picks a free loopback port. Closing the socket at once leaves nothing listening
        // there, so the first lookup fails to connect.
        try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String vinUrl = System.getProperty("smartconnect.vin.url");
        // The VIN service address comes from this property; the old value is put back in the
        // finally block.
        System.setProperty("smartconnect.vin.url", "http://127.0.0.1:" + port + "/api/vehicles/decodevin/");
        HttpServer vpic = null;
        try {
            // The wrapper plays a screen's context. After the local is nulled, only the SDK could
            // still hold it strongly, which the weak reference checks at the end.
            Context screen = new ContextWrapper(app);
            WeakReference<Context> left = new WeakReference<>(screen);
            NHTSAInterface nhtsa = NHTSAInterface.getInstance(screen, received::add);
            screen = null;
            nhtsa.getVehicleInfo(VIN);
            awaitReceived(1);
            // A failed lookup still calls back, with a VehicleInfo whose make is the text "null".
            assertEquals("null", ((VehicleInfo) received.get(0)).make);

            // The service is back, and answers a little later, so the repeat is asked while the lookup runs.
            vpic = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            // The 300 ms delay keeps the first of the next two lookups running while the second is
            // made, yet each must get its own result.
            vpic.createContext("/api/vehicles/decodevin/", exchange -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                JsonReply.send(exchange, 200, "{\"Results\":[{\"Variable\":\"Make\",\"Value\":\"FORD\"},{\"Variable\":\"Model Year\",\"Value\":\"2013\"}]}");
            });
            vpic.start();
            nhtsa.getVehicleInfo(VIN);
            nhtsa.getVehicleInfo(VIN);
            awaitReceived(3);
            assertEquals("FORD", ((VehicleInfo) received.get(1)).make);
            assertEquals("FORD", ((VehicleInfo) received.get(2)).make);

            // Up to 50 collections, 10 ms apart. The reference clears only if nothing in the SDK
            // still holds the context strongly.
            for (int i = 0; i < 50 && left.get() != null; i++) {
                System.gc();
                Thread.sleep(10);
            }
            assertNull(left.get());
        } finally {
            if (vpic != null) {
                vpic.stop(0);
            }
            System.setProperty("smartconnect.vin.url", vinUrl);
        }
    }
}
