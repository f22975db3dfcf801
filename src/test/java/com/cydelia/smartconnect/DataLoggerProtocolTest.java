/*
 * Checks login, the health check, frame reassembly and password change by calling
 * DataLoggerInterface directly and recording the EventBus events it sends. Before each test the
 * logger is put in range, and a scan runs until the SDK can name its address. connect() then
 * clears the recorded statuses and waits for a final state, and login attempts are read back as
 * the logger's last frame starting [255,1,1,.
 */
package com.cydelia.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.cydelia.smartconnect.events.BasicDataReceivedEvent;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.events.PasswordChangeEvent;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.dao.SharedPreferencesDao;
import com.cydelia.smartconnectsdk.datalogger.model.MilStatusAndDTC;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DataLoggerDevice;
import stubs.StartApp;

/** The protocol rules the connection rests on, through the SDK as the app joins it, with the logger's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataLoggerProtocolTest {
    SmartConnectApp app;
    DataLoggerDevice logger;
    DataLoggerInterface dataLogger;
    /**
     * The recorder is registered in findTheLogger before the scan, so no status event of a connect
     * is missed.
     */
    final Recorder recorder = new Recorder();

    /** What the SDK tells the app, as the app's EventBus carries it. */
    public static class Recorder {
        final List<ConnectionStatusChangeEvent> statuses = new ArrayList<>();
        final List<BasicDataReceivedEvent> basicData = new ArrayList<>();
        final List<PasswordChangeEvent> passwordChanges = new ArrayList<>();

        /**
         * MAIN delivery hands each event to the main thread, so these lists are appended there.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(ConnectionStatusChangeEvent event) {
            statuses.add(event);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(BasicDataReceivedEvent event) {
            basicData.add(event);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(PasswordChangeEvent event) {
            passwordChanges.add(event);
        }
    }

    @Before
    public void findTheLogger() throws Exception {
        app = (SmartConnectApp) StartApp.phone(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");
        logger.putInRange();
        dataLogger = app.getDataLoggerInterface();
        EventBus.getDefault().register(recorder);
        dataLogger.scanForDataLoggers(true);
        MainActivityTest.until(() -> dataLogger.bluetoothScanner.getDeviceNameFromDeviceAddress(logger.address) != null);
    }

    @After
    public void unplugTheLogger() {
        logger.leaveRange();
    }

    /** Connects and returns the state it ends in: 6 connected, or a failure. */
    ConnectionStatusChangeEvent connect() throws InterruptedException {
        recorder.statuses.clear();
        dataLogger.connect(logger.address);
        // The wait skips 0 and the positive in-between states, ending at 6 (connected) or at any
        // negative failure state.
        MainActivityTest.until(() -> !recorder.statuses.isEmpty() && last().connectionStatus != 0 && (last().connectionStatus < 0 || last().connectionStatus == 6));
        return last();
    }

    ConnectionStatusChangeEvent last() {
        // This throws if no status was recorded, which is why connect() checks for an empty list
        // before calling it.
        return recorder.statuses.get(recorder.statuses.size() - 1);
    }

    @Test
    public void loginTakesTheStoredPasswordElseTheSerialAndARefusalGivesItsCode() throws Exception {
        logger.password = "secret";
        ConnectionStatusChangeEvent refused = connect();
        assertEquals(DataLoggerInterface.STATE_AUTHENTICATION_FAILED, refused.connectionStatus);
        assertEquals(3, refused.responseCode);
        // With no stored password, the login sends the serial as the password, and the address
        // goes without its colons: 00:1B:DC:07:3A:51 as 001BDC073A51. The logger refuses it with
        // code 3.
        assertEquals("[255,1,1,3,10012345,001BDC073A51,10012345]", logger.lastFrame("[255,1,1,"));
        // The stored password is keyed by the DL- name, and the next login sends it in place of
        // the serial.
        new SharedPreferencesDao(app).saveDevicePassword("DL-10012345", "secret");
        assertEquals(DataLoggerInterface.STATE_CONNECTED, connect().connectionStatus);
        assertEquals("[255,1,1,3,10012345,001BDC073A51,secret]", logger.lastFrame("[255,1,1,"));
    }

    @Test
    public void aRefusedHealthCheckEndsInMinus4AndTheAnswerTellsABleapLogger() throws Exception {
        logger.healthRefusal = 2;
        ConnectionStatusChangeEvent refused = connect();
        assertEquals(DataLoggerInterface.STATE_CHECKING_HEALTH_STATUS_FAILED, refused.connectionStatus);
        assertEquals(2, refused.responseCode);
        // A refused health check stops before login, so no frame starting [255 reaches the logger.
        assertNull(logger.lastFrame("[255"));
        logger.healthRefusal = 0;
        logger.bleap = true;
        assertEquals(DataLoggerInterface.STATE_CONNECTED, connect().connectionStatus);
        // isBleap is static and is set when the logger marked bleap answers the health check.
        assertTrue(DataLoggerInterface.isBleap);
    }

    @Test
    public void aFrameSplitAcrossNotificationsIsJoinedAgain() throws Exception {
        // Sixty codes, P0300 to P0359, make one long answer that arrives split and must be joined
        // by the SDK.
        for (int i = 0; i < 60; i++) {
            logger.dtcs.add("P0" + (300 + i));
        }
        assertEquals(DataLoggerInterface.STATE_CONNECTED, connect().connectionStatus);
        dataLogger.readBasicPidData(DataLoggerInterface.PID_CURRENT_DTC);
        MainActivityTest.until(() -> recorder.basicData.stream().anyMatch(event -> event.pid == 258));
        MilStatusAndDTC dtcs = (MilStatusAndDTC) recorder.basicData.stream().filter(event -> event.pid == 258).findFirst().get().data;
        assertEquals("0", dtcs.milStatus);
        assertEquals(60, dtcs.dtcInfoList.size());
        // The last code, 300 + 59, shows that the tail of the joined frame was kept.
        assertEquals("P0359", dtcs.dtcInfoList.get(59).dtcCode);
    }

    @Test
    public void aPasswordChangeIsUsedAtTheNextLoginAndAWrongOldPasswordGivesTheRefusalCode() throws Exception {
        assertEquals(DataLoggerInterface.STATE_CONNECTED, connect().connectionStatus);
        dataLogger.resetPassword("wrong", "n3wpass");
        MainActivityTest.until(() -> recorder.passwordChanges.size() == 1);
        // The logger's password starts as its serial, so "wrong" is refused with 3 while 10012345
        // is accepted with 0.
        assertEquals(3, recorder.passwordChanges.get(0).responseCode);
        dataLogger.resetPassword("10012345", "n3wpass");
        MainActivityTest.until(() -> recorder.passwordChanges.size() == 2);
        assertEquals(0, recorder.passwordChanges.get(1).responseCode);
        assertEquals("n3wpass", logger.password);
        dataLogger.disconnect();
        MainActivityTest.until(() -> DataLoggerInterface.getConnectionStatus() == DataLoggerInterface.STATE_DISCONNECTED);
        // After a disconnect, the next login sends the new password, so the SDK stored it when the
        // change succeeded.
        assertEquals(DataLoggerInterface.STATE_CONNECTED, connect().connectionStatus);
        assertEquals("[255,1,1,3,10012345,001BDC073A51,n3wpass]", logger.lastFrame("[255,1,1,"));
    }
}
