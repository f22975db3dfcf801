/*
 * Tests the app's off-screen work against a DataLoggerDevice in Bluetooth range, a LogServer that
 * collects the JSON logs the phone posts, and a BackOfficeServer with UDP, TCP and FTP ports. Each
 * test connects the logger either through MainActivity and AdvancedMode or straight through the
 * SDK, then drives it from the logger's side. Back-office commands go out through answer(), and
 * the replies are read back from logger.frames, which answer() clears first. Auto-connect is set
 * off by an activity-recognition result or a connectivity broadcast and is seen through the
 * notification it posts. The servers start before the app and stop only after the phone has seen
 * the link drop.
 */
package com.cydelia.smartconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cydelia.smartconnect.activity.AdvancedMode;
import com.cydelia.smartconnect.fragment.ConnectionFragment;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.dao.SharedPreferencesDao;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.AutoConnectManager;
import com.google.android.gms.location.DetectedActivity;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.BackOfficeServer;
import stubs.DataLoggerDevice;
import stubs.LogServer;
import stubs.PlayServicesActivityRecognition;
import stubs.StartApp;

/** The jobs that run without a screen: heartbeats, auto-connect, and the logger's back office over UDP, TCP and FTP. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * The app as StartApp.phone(true) starts it; it is cast to SmartConnectApp where the SDK entry
     * point is needed.
     */
    Application app;
    DataLoggerDevice logger;
    /**
     * Collects each posted log as a JSON string in posting order, so logDetails(0, ...) reads the
     * first post.
     */
    LogServer logServer;
    /**
     * Answers tunnel and FTP traffic on loopback ports, which tests pass to the phone as fields of
     * command 1.
     */
    BackOfficeServer backOffice;

    @Before
    public void plugInTheLoggerAndStartTheServers() throws Exception {
        logServer = new LogServer();
        backOffice = new BackOfficeServer();
        app = StartApp.phone(true);
        // Bluetooth is switched on before the logger comes into range, so scans started by the app
        // or the SDK can find it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");
        logger.putInRange();
    }

    @After
    public void stopAll() throws Exception {
        logger.leaveRange();
        StartApp.runLooper(100); // the phone hears of the lost link and closes its back-office sockets
        logServer.stop();
        backOffice.stop();
    }

    /** Connects from MainActivity as a user does and opens the AdvancedMode it starts; returns its Connection tab. */
    ConnectionFragment connectFromMainActivity() throws Exception {
        AdvancedMode advancedMode = LoggerConnection.openAdvancedMode();
        return (ConnectionFragment) advancedMode.getSupportFragmentManager().findFragmentByTag("Tab1");
    }

    /**
     * Connects with no screen at all. The scan must first resolve the logger's address to a name
     * before connect() is called, and the method returns once the static connection status reaches
     * STATE_CONNECTED.
     */
    void connectThroughTheSdk() throws Exception {
        DataLoggerInterface dataLogger = ((SmartConnectApp) app).getDataLoggerInterface();
        dataLogger.scanForDataLoggers(true);
        MainActivityTest.until(() -> dataLogger.bluetoothScanner.getDeviceNameFromDeviceAddress(logger.address) != null);
        dataLogger.connect(logger.address);
        MainActivityTest.until(() -> DataLoggerInterface.getConnectionStatus() == DataLoggerInterface.STATE_CONNECTED);
    }

    /** Sends a back-office command from the logger and returns the phone's answer to it. */
    String answer(int cmd, Object... fields) throws InterruptedException {
        // Clearing first means an older reply to the same command number cannot be taken for this
        // one.
        logger.frames.clear();
        logger.sendCommand(cmd, Arrays.stream(fields).map(String::valueOf).toArray(String[]::new));
        // A reply starting [8,5,cmd is an answer and [8,6,cmd is a refusal ending in an error
        // code, as the error test below shows; whichever appears first ends the wait.
        MainActivityTest.until(() -> logger.lastFrame("[8,5," + cmd) != null || logger.lastFrame("[8,6," + cmd) != null);
        // If both are present, the [8,5 answer is returned.
        return logger.lastFrame("[8,5," + cmd) != null ? logger.lastFrame("[8,5," + cmd) : logger.lastFrame("[8,6," + cmd);
    }

    /** The payloads of the tunnel frames the phone wrote on a channel, each checked against its length byte. */
    List<String> tunnelData(int channel) {
        List<String> payloads = new ArrayList<>();
        // The walk holds the list's own lock, so it does not overlap writers that lock the same
        // list.
        synchronized (logger.frames) {
            for (String frame : logger.frames) {
                // Only data frames on the given channel count. The fixed offsets below assume a
                // one-digit channel, where "[1,5,1," fills indices 0 to 6.
                if (frame.startsWith("[" + channel + ",5,1,")) {
                    // Index 7 holds the length as one char and index 8 a separator, and the
                    // payload runs up to the closing bracket. For "ACK:hello" the length char has
                    // code 9.
                    payloads.add(frame.substring(9, frame.length() - 1));
                    // A char compared with an int is compared by its code, so the frame's own
                    // length byte must equal the payload's length.
                    assertEquals(frame.charAt(7), payloads.get(payloads.size() - 1).length());
                }
            }
        }
        return payloads;
    }

    JSONObject logDetails(int index, String part) throws Exception {
        // Each log is one JSON document whose "details" object holds a "Mobile" part with sender
        // and event and a "Device" part with the logger's identity.
        return new JSONObject(logServer.logs.get(index)).getJSONObject("details").getJSONObject(part);
    }

    void favouriteLogger() {
        // Saves the logger with its address under the name DL-10012345, the entry the auto-connect
        // tests expect the app to connect to.
        new SharedPreferencesDao(app).saveDevice("DL-10012345", "00:1B:DC:07:3A:51");
    }

    /** Delivers a broadcast to the receivers the manifest declares for it, as Android does (Robolectric does not). */
    void broadcast(Intent intent) throws Exception {
        // Asks the package manager for every receiver matching the intent. It then creates each
        // one from its class name through a public no-argument constructor and calls onReceive
        // directly on the test thread, so receivers registered only at runtime are not reached.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
    }

    /** Runs the phone, its clock 5 times faster than real time, until the auto-connect notification shows. */
    Notification autoConnectNotification() throws InterruptedException {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Each pass moves the main looper's clock 100 ms but sleeps only 20 ms of real time, hence
        // five times faster. The 200 passes cap the wait at 20 s of phone time, about 4 s real,
        // and the loop stops as soon as any notification is active.
        for (int i = 0; i < 200 && manager.getActiveNotifications().length == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets work on other threads move forward alongside the advanced clock.
            Thread.sleep(20);
        }
        // The lookup uses the tag "Auto Connect" and AutoConnectManager.NOTIFICATION_ID, so the
        // result is null if the loop ran out or another notification was posted.
        return shadowOf(manager).getNotification("Auto Connect", AutoConnectManager.NOTIFICATION_ID);
    }

    @Test
    public void aConnectionPostsTheSdkHeartbeatAndAUserDisconnectTheAppOne() throws Exception {
        ConnectionFragment connection = connectFromMainActivity();
        // The connection's first post comes from the SDK with event Connect and identifies the
        // logger by IMEI.
        MainActivityTest.until(() -> logServer.logs.size() == 1);
        assertEquals("sdk", logDetails(0, "Mobile").getString("From"));
        assertEquals("Connect", logDetails(0, "Mobile").getString("Event"));
        assertEquals(logger.imei, logDetails(0, "Device").getString("IMEI"));
        // While connected, scanButton acts as a disconnect; the app's post for it names the device
        // by serial number instead.
        connection.scanButton.performClick();
        MainActivityTest.until(() -> logServer.logs.size() == 2);
        assertEquals("app", logDetails(1, "Mobile").getString("From"));
        assertEquals("User Disconnect", logDetails(1, "Mobile").getString("Event"));
        assertEquals("10012345", logDetails(1, "Device").getString("SerialNumber"));
    }

    @Test
    public void theBackgroundHeartbeatIsPostedAtMostOnceADay() throws Exception {
        // An in-vehicle result at confidence 90 wakes the app in the background. The heartbeat it
        // posts also stores the time of the next allowed one.
        PlayServicesActivityRecognition.deliver(app, DetectedActivity.IN_VEHICLE, 90);
        MainActivityTest.until(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("nextHeartBeatMessageTime"));
        assertEquals("App woke up in background", logDetails(0, "Mobile").getString("Event"));
        long wait = PreferenceManager.getDefaultSharedPreferences(app).getLong("nextHeartBeatMessageTime", 0) - System.currentTimeMillis();
        // A day is 86,400,000 ms, so the next time must lie at most one day ahead and no more than
        // 100 s short of it; that slack covers the time since it was stored.
        assertTrue(wait > 86_300_000L && wait <= 86_400_000L);
        // A second wake-up within the day, followed by 500 ms of looper time, must leave the log
        // count at one.
        PlayServicesActivityRecognition.deliver(app, DetectedActivity.IN_VEHICLE, 90);
        StartApp.runLooper(500);
        assertEquals(1, logServer.logs.size());
    }

    @Test
    public void inAVehicleTheFavouriteLoggerIsConnectedAndItsNotificationOpensAdvancedMode() throws Exception {
        favouriteLogger();
        PlayServicesActivityRecognition.deliver(app, DetectedActivity.IN_VEHICLE, 90);
        Notification notification = autoConnectNotification();
        assertEquals("Connected to Datalogger", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(logger.isConnected());
        // Sending the notification's PendingIntent records the activity start in the shadow
        // application. Building AdvancedMode from that intent checks that it opens on the
        // connected logger.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        AdvancedMode advancedMode = Robolectric.buildActivity(AdvancedMode.class, opened).setup().get();
        assertEquals("DL-10012345", advancedMode.connectedDevice.getName());
    }

    @Test
    public void aLostNetworkStartsTheScanAndTheFavouriteLoggerIsConnected() throws Exception {
        favouriteLogger();
        // CONNECTIVITY_ACTION with EXTRA_NO_CONNECTIVITY set to true reports the network as gone,
        // delivered by hand through broadcast().
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertNotNull(autoConnectNotification());
        assertTrue(logger.isConnected());
    }

    @Test
    public void theBackOfficeTunnelCarriesDataBothWaysOverUdpAndTcpAndTheConnectionTabCountsIt() throws Exception {
        ConnectionFragment connection = connectFromMainActivity();
        // Command 1 opens a channel with the fields channel, host, port, user and password. Here
        // channel 1 goes to the UDP port and channel 2 to the TCP port, and the server echoes each
        // payload prefixed with ACK:.
        assertEquals("[8,5,1]", answer(1, 1, "127.0.0.1", backOffice.udpPort(), "user", "pass"));
        logger.sendData(1, "hello".getBytes(StandardCharsets.US_ASCII));
        MainActivityTest.until(() -> tunnelData(1).contains("ACK:hello"));
        // Command 2 with a channel number closes that channel, answered [8,5,2].
        assertEquals("[8,5,2]", answer(2, 1));
        assertEquals("[8,5,1]", answer(1, 2, "127.0.0.1", backOffice.tcpPort(), "user", "pass"));
        logger.sendData(2, "world".getBytes(StandardCharsets.US_ASCII));
        MainActivityTest.until(() -> tunnelData(2).contains("ACK:world"));
        assertEquals("[8,5,2]", answer(2, 2));
        // The sent figure counts the two five-byte payloads, hello and world: 5 + 5 = 10 bytes,
        // shown with two decimals.
        assertEquals("10.00", connection.dataSentCloudValueView.getText());
        assertEquals("38.00", connection.dataReceivedCloudValueView.getText());
        assertEquals(" B", connection.dataReceivedCloudUnitView.getText());
        // Command 4's answer ends in a date and a time, each as three two-digit groups, followed
        // by a signed offset.
        assertTrue(answer(4).matches("\\[8,5,4,2,\\d\\d/\\d\\d/\\d\\d,\\d\\d:\\d\\d:\\d\\d[+-]\\d+]"));
    }

    @Test
    public void aConnectWithABadHostPortOrLoginAnswersItsErrorCodeAndOneWithoutFiveFieldsNothing() throws Exception {
        connectThroughTheSdk();
        int closedPort;
        // Binding port 0 lets the system pick a free port. Try-with-resources then closes it, so
        // nothing listens there and a TCP connect to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A host that can't be resolved, found so without a name server: a link-local address on no interface.
        assertEquals("[8,6,1,1,2]", answer(1, 1, "fe80::1%nosuchif", backOffice.udpPort(), "user", "pass"));
        // In each refusal the last field is the error code: 2 for the unresolved host above, 1 for
        // the refused port here, and 3 for the FTP login with a wrong password.
        assertEquals("[8,6,1,1,1]", answer(1, 2, "127.0.0.1", closedPort, "user", "pass"));
        assertEquals("[8,6,1,1,3]", answer(1, 3, "127.0.0.1", backOffice.ftpPort(), BackOfficeServer.USER, "wrong"));
        // Only three of command 1's five fields are sent. The reply to command 4 is awaited to
        // give the phone time to act, and after it neither an answer nor a refusal to command 1 is
        // found.
        logger.sendCommand(1, "1", "127.0.0.1", String.valueOf(backOffice.udpPort()));
        answer(4);
        assertNull(logger.lastFrame("[8,5,1"));
        assertNull(logger.lastFrame("[8,6,1"));
    }

    @Test
    public void socketDataOver255BytesReachesTheLoggerInFramesOfAtMost255() throws Exception {
        connectThroughTheSdk();
        // The data is 255 bytes, the most one length byte can state; the echo adds the four bytes
        // of ACK:, making 259.
        char[] data = new char[255];
        Arrays.fill(data, 'x');
        String echo = "ACK:" + new String(data);
        answer(1, 2, "127.0.0.1", backOffice.tcpPort(), "user", "pass");
        logger.sendData(2, new String(data).getBytes(StandardCharsets.US_ASCII));
        // Over TCP the 259-byte echo comes back in at least two frames of at most 255 bytes each,
        // which joined give the whole echo.
        MainActivityTest.until(() -> String.join("", tunnelData(2)).equals(echo));
        assertTrue(tunnelData(2).size() >= 2);
        answer(1, 1, "127.0.0.1", backOffice.udpPort(), "user", "pass");
        logger.sendData(1, new String(data).getBytes(StandardCharsets.US_ASCII));
        MainActivityTest.until(() -> !tunnelData(1).isEmpty());
        // Over UDP the echo arrives as one frame holding only its first 255 characters, so the
        // last four x are not delivered.
        assertEquals(Arrays.asList(echo.substring(0, 255)), tunnelData(1));
    }

    @Test
    public void theLoggerDownloadsReadsAndDeletesAFirmwareFileOverFtp() throws Exception {
        byte[] image = new byte[600];
        for (int i = 0; i < image.length; i++) {
            // The cast keeps the low eight bits, so the pattern wraps: i = 40 gives 280, stored as
            // 24.
            image[i] = (byte) (i * 7);
        }
        backOffice.putFile("fw.bin", image);
        connectThroughTheSdk();
        // Channel 3 opens as FTP with the server's own credentials. Command 3 then fetches the
        // named file to the phone, command 5 lists what the phone holds as a count and names, and
        // command 6 deletes the file, after which the count is 0.
        assertEquals("[8,5,1]", answer(1, 3, "127.0.0.1", backOffice.ftpPort(), BackOfficeServer.USER, BackOfficeServer.PASSWORD));
        assertEquals("[8,5,3]", answer(3, "fw.bin"));
        assertEquals("[8,5,5,1,fw.bin]", answer(5));
        // readFirmware pulls the fetched file into the logger, and the bytes must match the
        // server's copy exactly.
        logger.readFirmware("fw.bin");
        MainActivityTest.until(() -> logger.firmwareImage != null);
        assertArrayEquals(image, logger.firmwareImage);
        assertEquals("[8,5,6]", answer(6, "fw.bin"));
        assertEquals("[8,5,5,0]", answer(5));
        assertEquals("[8,5,2]", answer(2, 3));
    }
}
