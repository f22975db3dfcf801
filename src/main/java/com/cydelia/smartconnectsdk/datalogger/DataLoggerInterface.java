package com.cydelia.smartconnectsdk.datalogger;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.cydelia.smartconnectsdk.auth.event.DataLoggerValidatedEvent;
import com.cydelia.smartconnectsdk.bluetooth.BluetoothInterface;
import com.cydelia.smartconnectsdk.bluetooth.internal.BluetoothScanner;
import com.cydelia.smartconnectsdk.datalogger.internal.connection.ConnectionManager;
import com.cydelia.smartconnectsdk.datalogger.internal.dao.SharedPreferencesDao;
import com.cydelia.smartconnectsdk.datalogger.internal.event.ConnectionStatusChangeEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.event.DeviceFoundEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.event.ScanStoppedEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.AutoConnectManager;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.MessageProcessor;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;

import hugo.weaving.DebugLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This is the first interface that is used to interact with the SDK for all the Data logger operations.
 * Call {@link #getInstance(Context, BluetoothInterface, IDataLoggerCallback)} to get the instance of data logger class.
 * <p>
 * {@link #scanForDataLoggers(boolean)} - scans for the data loggers and found devices are reported through IDataLoggerCallback.onOBDDeviceFound callback.
 * <p>
 * {@link #setScanTime(long)} - Call this before {@link #scanForDataLoggers(boolean)}. You can set the time for which scan will be performed
 * <p>
 * {@link #isScanning()} - Used to check whether scanning is still going on or not. Used to avoid duplicate call to {@link #scanForDataLoggers(boolean)} from UI
 * <p>
 * {@link #isFavDevice(String, String)} - Will return a boolean to identify whether the device is the favourite device or not. Based on this you can call {@link #forgetDevice()} or {@link #setFavoriteDevice(String, String)}
 * <p>
 * {@link #connect(String)} - Connects to the data logger with mac address as parameter.
 * Connection status changes are reported through {@link com.cydelia.smartconnectsdk.datalogger.IDataLoggerCallback}
 * <p>
 * {@link #readBasicPidData(int)} - Provide the PID for which you want to read the basic data.
 * <p>
 */

public class DataLoggerInterface {

    public static final String TAG = "DataLoggerInterface";
    public static final int PID_MONITOR_STATUS = 1;
    public static final int PID_FUEL_SYSTEM = 3;
    public static final int PID_ENGINE_LOAD = 4;
    public static final int PID_ENGINE_COOLANT_TEMP = 5;
    public static final int PID_SHORT_TERM_FUEL_TRIM_BANK_1 = 6;
    public static final int PID_LONG_TERM_FUEL_TRIM_BANK_1 = 7;
    public static final int PID_SHORT_TERM_FUEL_TRIM_BANK_2 = 8;
    public static final int PID_LONG_TERM_FUEL_TRIM_BANK_2 = 9;
    public static final int PID_FUEL_PRESSURE = 10;
    public static final int PID_INTAKE_MANIFOLD_PRESSURE = 11;
    public static final int PID_ENGINE_RPM = 12;
    public static final int PID_VEHICLE_SPEED = 13;
    public static final int PID_TIMING_ADVANCE = 14;
    public static final int PID_INTAKE_AIR_TEMP = 15;
    public static final int PID_MAF_RATE = 16;
    public static final int PID_THROTTLE_POSITION = 17;
    public static final int PID_COMMANDED_SECONDARY_AIR_STATUS = 18;
    public static final int PID_OXYGEN_SENSORS_PRESENT = 19;
    public static final int PID_OXYGEN_SENSOR_1 = 20;
    public static final int PID_OXYGEN_SENSOR_2 = 21;
    public static final int PID_OXYGEN_SENSOR_3 = 22;
    public static final int PID_OXYGEN_SENSOR_4 = 23;
    public static final int PID_OXYGEN_SENSOR_5 = 24;
    public static final int PID_OXYGEN_SENSOR_6 = 25;
    public static final int PID_OXYGEN_SENSOR_7 = 26;
    public static final int PID_OXYGEN_SENSOR_8 = 27;
    public static final int PID_OBD_STANDARD = 28;
    public static final int PID_OXYGEN_SENSORS_PRESENT_IN_4_BANKS = 29;
    public static final int PID_AUXILIARY_INPUT_STATUS = 30;
    public static final int PID_ENGINE_RUN_TIME = 31;
    public static final int PID_DISTANCE_TRAVELLED_WITH_MIL = 33;
    public static final int PID_FUEL_RAIL_PRESSURE = 34;
    public static final int PID_FUEL_RAIL_GAUGE_PRESSURE = 35;
    public static final int PID_FUELAIR_VOLTAGE_OXYGEN_SENSOR_1 = 36;
    public static final int PID_FUELAIR_VOLTAGE_OXYGEN_SENSOR_2 = 37;
    public static final int PID_FUELAIR_VOLTAGE_OXYGEN_SENSOR_3 = 38;
    public static final int PID_FUELAIR_VOLTAGE_OXYGEN_SENSOR_4 = 39;
    public static final int PID_FUELAIR_VOLTAGE_OXYGEN_SENSOR_5 = 40;
    public static final int PID_FUELAIR_VOLTAGE_OXYGEN_SENSOR_6 = 41;
    public static final int PID_FUELAIR_VOLTAGE_OXYGEN_SENSOR_7 = 42;
    public static final int PID_FUELAIR_VOLTAGE_OXYGEN_SENSOR_8 = 43;
    public static final int PID_COMMANDED_EGR = 44;
    public static final int PID_EGR_ERROR = 45;
    public static final int PID_COMMANDED_EVAPORATIVE_PURGE = 46;
    public static final int PID_FUEL_LEVEL = 47;
    public static final int PID_WARM_UPS_SINCE_CODES_CLEARED = 48;
    public static final int PID_DISTANCE_TRAVELED_SINCE_CODES_CLEARED = 49;
    public static final int PID_EVAP_SYSTEM_VAPOR_PRESSURE = 50;
    public static final int PID_ABSOLUTE_BAROMETRIC_PRESSURE = 51;
    public static final int PID_FUELAIR_CURRENT_OXYGEN_SENSOR_1 = 52;
    public static final int PID_FUELAIR_CURRENT_OXYGEN_SENSOR_2 = 53;
    public static final int PID_FUELAIR_CURRENT_OXYGEN_SENSOR_3 = 54;
    public static final int PID_FUELAIR_CURRENT_OXYGEN_SENSOR_4 = 55;
    public static final int PID_FUELAIR_CURRENT_OXYGEN_SENSOR_5 = 56;
    public static final int PID_FUELAIR_CURRENT_OXYGEN_SENSOR_6 = 57;
    public static final int PID_FUELAIR_CURRENT_OXYGEN_SENSOR_7 = 58;
    public static final int PID_FUELAIR_CURRENT_OXYGEN_SENSOR_8 = 59;
    public static final int PID_CATALYST_TEMPERATURE_BANK_1_SENSOR_1 = 60;
    public static final int PID_CATALYST_TEMPERATURE_BANK_1_SENSOR_2 = 61;
    public static final int PID_CATALYST_TEMPERATURE_BANK_2_SENSOR_1 = 62;
    public static final int PID_CATALYST_TEMPERATURE_BANK_2_SENSOR_2 = 63;
    public static final int PID_CONTROL_MODULE_VOLTAGE = 66;
    public static final int PID_ABSOLUTE_LOAD_VALUE = 67;
    public static final int FUEL_AIR_COMMANDED_EQUIVALNCE_RATIO = 68;
    public static final int PID_RELATIVE_THROTTLE_POSITION = 69;
    public static final int PID_AMBIENT_AIR_TEMP = 70;
    public static final int PID_FUEL_TYPE = 81;
    public static final int PID_ENGINE_OIL_TEMPERATURE = 92;
    public static final int PID_ENGINE_FUEL_RATE = 94;
    public static final int PID_TIME_RUN_WITH_MIL_ON = 77;
    public static final int PID_TIME_SINCE_TROUBLE_CODES_CLEARED = 78;
    public static final int PID_HYBRID_BATTERY_PACK_REMAINING_LIFE = 91;
    /**
     * Event PIDs are numbered separately from the basic PIDs, so some values match: 50, 33, 1, 4,
     * 5 and 69 are also basic PID constants.
     */
    public static final int PID_EVENT_MIL_INFO = 50;
    public static final int PID_EVENT_BATTERY_METRICS = 33;
    public static final int PID_EVENT_GPS = 1;
    public static final int PID_EVENT_HARD_BRAKING = 4;
    public static final int PID_EVENT_HARD_ACCEL = 5;
    public static final int PID_EVENT_IDLING = 6;
    public static final int PID_EVENT_TRIP_START = 8;
    public static final int PID_EVENT_TRIP_END = 9;
    public static final int PID_EVENT_IMPACT_EVENT = 10;
    public static final int PID_EVENT_CONNECT_DISCONNECT = 14;
    public static final int PID_EVENT_DTC = 18;
    public static final int PID_EVENT_DEVICE_HEALTH = 15;
    public static final int PID_EVENT_TRIP_FUEL_CONSUMED = 69;
    public static final int PID_EVENT_TPMS = 34;
    public static final int PID_EVENT_CORNERING = 43;
    /**
     * Values 256 and above are kept apart from the lower PID values defined above.
     */
    public static final int PID_HEALTH_CHECK = 300;
    public static final int PID_DEVICE_INFO = 301;
    public static final int PID_GPS = 310;
    public static final int PID_CURRENT_DTC = 258;
    public static final int PID_SUPPORTED_PIDS = 256;
    public static final int PID_BATTERY_VOLTAGE = 262;
    public static final int PID_ODOMETER = 261;
    public static final int PID_VIN = 260;
    public static final int PID_TPMS = 323;

    /**
     * Connection states. Negative values are failures, and each failure matches the positive step
     * it ended (-4 follows 4, -5 follows 5).
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTION_FAILURE = -2;
    public static final int STATE_VALIDATING = 1;
    public static final int STATE_VALIDATION_FAILED = -1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_INITIATING = 3;
    public static final int STATE_CHECKING_HEALTH_STATUS = 4;
    public static final int STATE_CHECKING_HEALTH_STATUS_FAILED = -4;
    public static final int STATE_AUTHENTICATING = 5;
    public static final int STATE_AUTHENTICATION_FAILED = -5;
    public static final int STATE_CONNECTED = 6;

    public static final boolean TEST_MOCK = false;
    public static int TEST_MOCK_INCREMENTER;

    /**
     * The single instance, shared for the whole process. The callback and the "currently
     * connected" fields are static as well, so every construction replaces them.
     */
    public static DataLoggerInterface mDataLoggerInterface;
    public static String currentlyConnectedDeviceName;
    public static String currentlyConnectedDeviceAddress;
    public static IDataLoggerCallback iDataLoggerCallback;
    public static boolean isBleap;
    public String mDeviceAddress = null;
    public String mDeviceName = null;

    public boolean isCurrentlyValidatingDataLogger = false;
    public boolean isAutoConnectImplemeted = false;
    public String favDeviceName;
    public String favDeviceAddress;
    public BluetoothInterface bluetoothInterface;
    public Context context;
    public static boolean rawDataLogEnabled;
    public static boolean formattedDataLogEnabled;
    public Handler handler;
    public MessageProcessor messageProcessor;
    public SharedPreferencesDao sharedPreferencesDao;
    public ConnectionManager mConnectionManager;
    public BluetoothScanner bluetoothScanner;
    public AutoConnectManager autoConnectManager;

    /**
     * Posts mock device found events every two seconds for testing, up to five devices.
     */
    public Runnable fakeDevicesUpdater = new Runnable() {
        @Override
        public void run() {
            if (TEST_MOCK_INCREMENTER < 5) {
                DeviceFoundEvent event = new DeviceFoundEvent("DL-123456789" + TEST_MOCK_INCREMENTER, "BOBABOBABOBA");
                EventBus.getDefault().post(event);
                TEST_MOCK_INCREMENTER++;
            } else {
                handler.removeCallbacks(fakeDevicesUpdater);
            }
            handler.postDelayed(fakeDevicesUpdater, 2000);
        }
    };

    /**
     * Registers this object on the default EventBus, and nothing shown unregisters it. Construct
     * it only through getInstance, or duplicate subscribers will each receive every event.
     */
    public DataLoggerInterface(Context context, BluetoothInterface bluetoothInterface, IDataLoggerCallback iDataLoggerCallback) {
        this.iDataLoggerCallback = iDataLoggerCallback;
        this.bluetoothInterface = bluetoothInterface;
        this.context = context;
        // Auto-connect handling only applies when the Context passed in implements AutoConnectApp.
        // The handlers later cast getApplicationContext(), so the context given here should be the
        // Application.
        isAutoConnectImplemeted = (context instanceof AutoConnectApp);
        autoConnectManager = AutoConnectManager.getInstance(context);
        this.sharedPreferencesDao = new SharedPreferencesDao(context);
        this.favDeviceName = sharedPreferencesDao.getFavoriteDeviceName();
        this.favDeviceAddress = sharedPreferencesDao.getFavoriteDeviceAddress();
        EventBus.getDefault().register(this);
        this.bluetoothScanner = BluetoothScanner.getInstance(bluetoothInterface.getBluetoothAdapter());
        this.mConnectionManager = new ConnectionManager(context, bluetoothInterface.getBluetoothAdapter());

    }

    /**
     * Reads the static state that onConnectionStateChangeEvent writes. It returns one of the
     * STATE_* values.
     */
    public static int getConnectionStatus(){

        return ConnectionManager.mConnectionState;

    }


    /**
     * Will get the singleton instance of this class
     *
     * @param context              - Application context to which SDK module is integrated to
     * @param bluetoothInterface   - This is the instance of {@link BluetoothInterface} used to access the Bluetooth adapter
     * @param iDataLoggerCallback- To get the callbacks like connection status, async datalogger responses etc.
     * @return DataLoggerInterface - It's a singleton.It will return you only one instance
     * @throws IllegalArgumentException       - will be thrown if any of the Argument is passed is null or invalid
     * @throws SdkNotAuthenticatedException   - Will be thrown  if the SDK has not been validated accordingly
     */
    public static DataLoggerInterface getInstance(Context context, BluetoothInterface bluetoothInterface, IDataLoggerCallback iDataLoggerCallback) throws IllegalArgumentException, SdkNotAuthenticatedException {
        // Authentication is checked on every call, even when an instance already exists. Without
        // it, the stored exception is thrown.
        if (AuthInterface.isAuthenticationValid(context)) {
            if (mDataLoggerInterface == null) {
                // Null arguments are rejected only when the first instance is built. Later calls
                // ignore all the arguments and return the existing instance.
                if (bluetoothInterface == null || iDataLoggerCallback == null) {
                    throw new IllegalArgumentException("Argument passed is null or invalid");
                }
                mDataLoggerInterface = new DataLoggerInterface(context, bluetoothInterface, iDataLoggerCallback);
            }
            return mDataLoggerInterface;
        } else {
            throw AuthInterface.getLastKnownValidationException();
        }
    }

    /**
     * This API scans for data loggers and once the DataLogger is found, callback to the application will be notified through {@link IDataLoggerCallback#onOBDDeviceFound(String, String)}
     * Once the scan stops {@link IDataLoggerCallback#onScanStopped(boolean)} will be called
     * @param enable - True activates scan and vice versa
     * @return false if Bluetooth is not enabled
     */

    public boolean scanForDataLoggers(boolean enable) {
        // Returns false without touching the scanner if Bluetooth is off. In that case no
        // scan-stopped callback follows.
        if (bluetoothInterface.isBluetoothEnabled()) {
            bluetoothScanner.scanForDataLoggers(enable);
            return true;
        } else {
            return false;
        }
    }

    /*
        API to return the current scan status
         */
    public boolean isScanning() {
        return bluetoothScanner.isScanningForDataLogger();
    }

    /**
     * API to set the time after which the scan should be stopped
     *
     * @param scanTime - time in ms
     */
    public void setScanTime(long scanTime) {
        bluetoothScanner.setScanTime(scanTime);
    }

    /**
     * @param favDeviceName    - favorite device name
     * @param favDeviceAddress -favorite device address
     * @des This will set your favorite device with the address
     * This info will be saved in shared preferences
     */


    public void setFavoriteDevice(String favDeviceName, String favDeviceAddress) {
        // Null inputs are ignored silently. The previous favourite stays both stored and in
        // memory.
        if (favDeviceName == null || favDeviceAddress == null) return;
        sharedPreferencesDao.saveDevice(favDeviceName, favDeviceAddress);
        this.favDeviceName = favDeviceName;
        this.favDeviceAddress = favDeviceAddress;
    }

    public void forgetDevice() {
        sharedPreferencesDao.forgetDevice();
        this.favDeviceName = null;
        this.favDeviceAddress = null;
    }

    /**
     * @des Called to check if the found device name and address are equal to favorite device name and address
     */
    public boolean isFavDevice(String deviceName, String deviceAddress) {
        // A null argument never matches, even after forgetDevice has set the favourite fields to
        // null.
        if (deviceName == null || deviceAddress == null) {
            return false;
        }
        return (deviceName.equals(favDeviceName) && deviceAddress.equals(favDeviceAddress));
    }

    /**
     * @param macAddress device's MAC address
     * @des After the DataLogger is discovered, this should called to connect to the DataLogger
     */

    public boolean connect(String macAddress) {
        // The address and name are stored before the null check. A failed lookup still overwrites
        // the "currently connected" fields, setting the name to null.
        mDeviceAddress = macAddress;
        mDeviceName = bluetoothScanner.getDeviceNameFromDeviceAddress(mDeviceAddress);
        currentlyConnectedDeviceAddress = mDeviceAddress;
        currentlyConnectedDeviceName = mDeviceName;

        // The name comes from the scanner's list of found devices. If the device was not found in
        // a scan, the method returns false and no status callback is made.
        if (mDeviceName == null) return false;

        // This assumes the name contains a "-", as in "DL-123", which gives "123". A name without
        // one throws ArrayIndexOutOfBoundsException. The value is never used afterwards.
        String serialNumber = mDeviceName.split("-")[1];
        boolean connectionInitiated = false;
        // While validation is in progress, the method returns false and makes no callback.
        // onDataLoggerValidatedEvent later completes the connect using the stored mDeviceAddress.
        if (!isCurrentlyValidatingDataLogger) {
            // Reports STATE_VALIDATING (1) first. A null processor from the connection manager
            // then reports STATE_CONNECTION_FAILURE (-2).
            iDataLoggerCallback.onConnectionStatusChange(0, STATE_VALIDATING);
            // The scan is stopped before connecting so the scan and the connection do not run at
            // the same time.
            if (isScanning())
                bluetoothScanner.scanForDataLoggers(false);
            messageProcessor = mConnectionManager.connect(mDeviceAddress);
            connectionInitiated = messageProcessor != null;
            if (null == messageProcessor)
                iDataLoggerCallback.onConnectionStatusChange(0, STATE_CONNECTION_FAILURE);
        }

        return connectionInitiated;
    }

    /**
     * @des Called to disconnect the device
     */
    public void disconnect() {
        mConnectionManager.disconnect();
    }

    /**
     * @param pid      - PID for which the data has to be read
     * @param listData - List of event PID for which this D PID has to be updated
     * @return - true if the request was sent, false if not connected
     * @throws InterruptedException
     * @des Called to register D PID with "listData" containing the list of Event PIDs with which this D PID will be supplied
     */
    public boolean registerDataPid(final int pid, final ArrayList<Integer> listData) throws InterruptedException {
        boolean requestHandled;
        // A non-null messageProcessor is the only proof of a connection here. After a disconnect
        // the old processor is kept, so true means the request was passed on, not that it was
        // delivered.
        if (messageProcessor != null) {
            messageProcessor.registerDPid(pid, listData);
            requestHandled = true;
        } else {
            requestHandled = false;
        }
        return requestHandled;
    }


    /**
     * @param pid      - PID which has to be unregistered
     * @return true if the request was sent, false if not connected
     * @throws InterruptedException
     * @des Called to unregister D PID with the "pid".
     */
    public boolean unregisterDataPid(final int pid) throws InterruptedException {
        boolean requestHandled;
        if (messageProcessor != null) {
            messageProcessor.eraseDPid(pid);
            requestHandled = true;
        } else {
            requestHandled = false;
        }
        return requestHandled;
    }

    /**
     * @param pids - List of Event PID IDs to be registered into the Event engine of device
     * @return true if the request was sent, false if not connected
     * @throws InterruptedException
     * @des Called to register Event PIDs.
     */
    public boolean registerEventPid(final ArrayList<Integer> pids) throws InterruptedException {
        boolean requestHandled;
        if (messageProcessor != null) {
            messageProcessor.registerEPid(pids);
            requestHandled = true;
        } else {
            requestHandled = false;
        }
        return requestHandled;
    }

    /**
     * @param pids - List of event PIDs to be deleted from the Data logger
     * @return true if the request was sent, false if not connected
     * @throws InterruptedException
     * @des This will be called to unregister the already registered event pids
     */
    public boolean unregisterEventPid(final ArrayList<Integer> pids) throws InterruptedException {
        boolean requestHandled;
        if (messageProcessor != null) {
            messageProcessor.eraseEPid(pids);
            requestHandled = true;
        } else {
            requestHandled = false;
        }
        return requestHandled;
    }


    /**
     * @param pid - PID for which the basic data has to be read
     * @return true if the request was sent, false if not connected
     * @throws InterruptedException
     * @des Called to read the basic PID, such as RPM, from the data logger
     */
    public boolean readBasicPidData(int pid) throws InterruptedException {
        boolean requestHandled;
        if (messageProcessor != null) {
            messageProcessor.readBasicPids(pid);
            requestHandled = true;
        } else {
            requestHandled = false;
        }
        return requestHandled;
    }

    /**
     * @param oldPassword - Old Password of the data logger.
     * @param newPassword - New Password to be set to the data logger
     * @return true if the request was sent, false if not connected
     * @throws InterruptedException
     * @des This method resets the existing password on data logger to a newly provided password.
     * Note: Ensure that connection is successful before calling this function.
     */
    public boolean resetPassword(String oldPassword, String newPassword) throws InterruptedException {
        boolean requestHandled;
        if (messageProcessor != null) {
            messageProcessor.resetPassword(oldPassword, newPassword);
            requestHandled = true;
        } else {
            requestHandled = false;
        }
        return requestHandled;
    }

    /**
     * @param ssid         - SSID of the WiFi Network to be added
     * @param password     - password of the WiFi Network to be added
     * @param securityType - security type of the WiFi Network to be added
     * @return true if the request was sent, false if not connected
     * @throws InterruptedException
     * @des - Called to add WiFi Network credentials to the Data logger
     */

    public boolean addWifiNetwork(String ssid, String password, String securityType) throws InterruptedException {
        boolean requestHandled;
        if (messageProcessor != null) {
            messageProcessor.addWifiNetwork(ssid, password, securityType);
            requestHandled = true;
        } else {
            requestHandled = false;
        }
        return requestHandled;
    }

    /**
     * @param ssid     - SSID of the WFi Network to be deleted
     * @param password -Password of the  WiFi Network to be deleted
     * @return true if the request was sent, false if not connected
     * @throws InterruptedException
     * @des - called to delete Wifi Network credentials from the data logger
     */

    public boolean deleteWifiNetwork(String ssid, String password) throws InterruptedException {
        boolean requestHandled;
        if (messageProcessor != null) {
            messageProcessor.deleteWifiNetwork(ssid, password);
            requestHandled = true;
        } else {
            requestHandled = false;
        }
        return requestHandled;
    }

    /**
     * @des - Called to request the Wifi List from the data logger
     * @return - true if the request was sent, false if not connected
     * @throws InterruptedException
     */
    public boolean getWifiList() throws InterruptedException {

        boolean requestHandled;
        if (messageProcessor != null) {
            messageProcessor.getWifiList();
            requestHandled = true;
        } else {
            requestHandled = false;
        }
        return requestHandled;
    }

    /**
     * @param dfuVersion - FOTA new version to be sent to data logger
     * @return true if the request was sent, false if not connected
     * @throws InterruptedException
     * @Des - This is called to notify the device about an FOTA update.
     */
    public boolean notifyFotaAvailable(final String dfuVersion) throws InterruptedException {
        if (messageProcessor == null) {
            return false;
        }
        messageProcessor.notifyFotaAvailable(dfuVersion);
        return true;
    }


    /**
     * @param isRawDatalogEnabled       - set true for raw data log enabled else false
     * @param isFormattedDataLogEnabled - set true for formatted data log enabled else false
     * @Des - Called to enable or disable logging of messages exchanged with the data logger.
     */

    public void registerForLogs(boolean isRawDatalogEnabled, boolean isFormattedDataLogEnabled) {
        // These are static flags, so they apply to every instance and remain set until they are
        // changed again.
        rawDataLogEnabled = isRawDatalogEnabled;
        formattedDataLogEnabled = isFormattedDataLogEnabled;
    }

    /**
     * Delivered on the main thread. In auto-connect mode the singleton may be recreated here, and
     * this throws SdkNotAuthenticatedException if authentication is no longer valid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @DebugLog
    public void onDeviceFoundEvent(DeviceFoundEvent deviceFoundEvent) throws SdkNotAuthenticatedException {

        if (isAutoConnectImplemeted) {
            boolean isForeGround = ((AutoConnectApp) context.getApplicationContext()).isAppInForeground();
            FileLog.writeToFileDataTransfer("onDeviceFoundEvent:" + deviceFoundEvent.deviceName + " Foreground:" + isForeGround + " Auto Mode:" + autoConnectManager.isAutoConnectMode());
            if (mDataLoggerInterface == null) {
                FileLog.writeToFileDataTransfer("dl interface is null, creating a new interface");
                mDataLoggerInterface = getInstance(context, bluetoothInterface, iDataLoggerCallback);
            }
        }
        iDataLoggerCallback.onOBDDeviceFound(deviceFoundEvent.deviceName, deviceFoundEvent.deviceAddress);
        // Matching is by name only, not by address. A device whose name matches the favourite
        // triggers an auto-connect even if its address differs.
        if (deviceFoundEvent.deviceName.equals(favDeviceName)) {

            // The connect happens 5000 ms later and no status callback is sent before it.
            // onAutoConnecting tells the app that a connect is under way.
            stopScanAndDelayedConnect(deviceFoundEvent.deviceAddress);
            iDataLoggerCallback.onAutoConnecting(deviceFoundEvent.deviceName, deviceFoundEvent.deviceAddress);

            currentlyConnectedDeviceName = deviceFoundEvent.deviceName;
            currentlyConnectedDeviceAddress = deviceFoundEvent.deviceAddress;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @DebugLog
    public void onDataLoggerValidatedEvent(DataLoggerValidatedEvent dataLoggerValidatedEvent) {
        // The flag is cleared whatever the outcome, so connect() can start again.
        isCurrentlyValidatingDataLogger = false;
        // On success this finishes a deferred connect to mDeviceAddress. On failure it reports
        // STATE_VALIDATION_FAILED (-1).
        if (dataLoggerValidatedEvent.validationSuccessful) {
            bluetoothScanner.scanForDataLoggers(false);
            messageProcessor = mConnectionManager.connect(mDeviceAddress);
            if (null == messageProcessor)
                iDataLoggerCallback.onConnectionStatusChange(0, STATE_CONNECTION_FAILURE);
        } else {
            iDataLoggerCallback.onConnectionStatusChange(0, STATE_VALIDATION_FAILED);
        }

    }

    /**
     * This method will stop the scan after finding the favourite device and then schedules
     * a connection after a 5 second delay
     */
    private void stopScanAndDelayedConnect(final String macAddress) {
        bluetoothScanner.scanForDataLoggers(false);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                messageProcessor = mConnectionManager.connect(macAddress);
            }
        }, 5000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @DebugLog
    public void onScanStoppedEvent(ScanStoppedEvent scanStoppedEvent) {
        iDataLoggerCallback.onScanStopped(scanStoppedEvent.scanStoppedDueToTimeOut);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @DebugLog
    public void onConnectionStateChangeEvent(ConnectionStatusChangeEvent connectionStatusChangeEvent) {
        // Stores the state before the app is notified, so getConnectionStatus() already shows the
        // new state inside the callback.
        ConnectionManager.mConnectionState = connectionStatusChangeEvent.connectionStatus;
        if (isAutoConnectImplemeted) {
            boolean isForeGround = ((AutoConnectApp) context.getApplicationContext()).isAppInForeground();
            FileLog.writeToFileDataTransfer(
                    "Connection Status:" + connectionStatusChangeEvent.connectionStatus
                            + " Response:" + connectionStatusChangeEvent.responseCode
                            + " Foreground:" + isForeGround
                            + " Auto Mode:" + autoConnectManager.isAutoConnectMode());
        }

        iDataLoggerCallback.onConnectionStatusChange(connectionStatusChangeEvent.responseCode, connectionStatusChangeEvent.connectionStatus);
        // A disconnect clears the auto-connect notification whether or not auto-connect mode is
        // on.
        if (connectionStatusChangeEvent.connectionStatus == STATE_DISCONNECTED) {
            autoConnectManager.cancelNotification();
        }
        // Device info is requested 100 ms after connecting. The runnable reads messageProcessor
        // when it runs, so a processor cleared before then would throw.
        if(connectionStatusChangeEvent.connectionStatus == STATE_CONNECTED){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageProcessor.readBasicPids(PID_DEVICE_INFO);
                }
            }, 100);

        }

        if (isAutoConnectImplemeted) {
            boolean isForeGround = ((AutoConnectApp) context.getApplicationContext()).isAppInForeground();
            // The toast and notification appear only when the app is in the background and
            // auto-connect mode is on. The toast uses the device name from ConnectionManager, not
            // this class's static field.
            if (autoConnectManager.isAutoConnectMode() && !isForeGround) {
                switch (connectionStatusChangeEvent.connectionStatus) {
                    case STATE_CONNECTED:
                        Toast.makeText(context, "Connected to :" + ConnectionManager.currentlyConnectedDeviceName, Toast.LENGTH_LONG).show();
                        autoConnectManager.addNotification();
                        break;
                }
            }
        }
    }
}
