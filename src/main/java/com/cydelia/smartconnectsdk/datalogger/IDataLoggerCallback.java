/*
 * Defines the callback contract through which the SDK reports connection changes, device
 * discovery, PID registration and data, back-office, Wi-Fi and password results, and raw traffic
 * to the app. It also holds the integer codes passed in the status and direction arguments. Status
 * codes reuse the same small numbers across groups, so a value only has meaning together with the
 * callback that delivered it.
 */
package com.cydelia.smartconnectsdk.datalogger;

import com.cydelia.smartconnectsdk.datalogger.model.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The interface declares no default bodies, so an implementer must supply every method, including
 * ones it ignores.
 */
public interface IDataLoggerCallback {
    /**
     * Direction values, going by their names, for the dir argument of the two onDataTransfer
     * methods. Each link (data logger, UDP, TCP) takes two consecutive numbers, one for each
     * direction, starting with 1 and 2 for the data logger.
     */
    int DIRECTION_DATALOGGER_TO_MOBILE = 1;
    int DIRECTION_MOBILE_TO_DATALOGGER = 2;
    int DIRECTION_MOBILE_TO_UDP = 3;
    int DIRECTION_UDP_TO_MOBILE = 4;
    int DIRECTION_MOBILE_TO_TCP = 5;
    int DIRECTION_TCP_TO_MOBILE = 6;

    /**
     * The AC group uses every value from 1 through 8 exactly once, although 7 and 8 are declared
     * out of order.
     */
    int RESPONSE_AC_OBD_NOT_SUPPORTED = 1;
    int RESPONSE_AC_EVENT_UNKNOWN = 2;
    int RESPONSE_AC_DPID_UNKNOWN = 3;
    int RESPONSE_AC_EPID_UNKNOWN = 4;
    int RESPONSE_AC_TOO_MANY_DPIDS = 5;
    int RESPONSE_AC_TOO_MANY_EPIDS = 6;
    int RESPONSE_AC_DPID_ALREADY_CONFIGURED = 8;
    int RESPONSE_AC_LOGGER_BUSY = 7;

    /**
     * The AUTH values overlap the AC and BC groups. For example, 1 here means a wrong serial
     * number, while 1 in the AC group means OBD not supported.
     */
    int RESPONSE_AUTH_WRONG_SERIAL_NUMBER = 1;
    int RESPONSE_AUTH_WRONG_BLUETOOTH_ADDRESS =  2;
    int RESPONSE_AUTH_WRONG_PASSWORD = 3;
    int RESPONSE_AUTH_USE_SERIAL_NUMBER_AS_PASSWORD = 4;
    int RESPONSE_AUTH_CONDITION_NOT_CORRECT = 5;
    int RESPONSE_AUTH_TRIP_NOT_STARTED =  6;

    /**
     * The BC group runs from 1 through 8 with no gaps.
     */
    int RESPONSE_BC_NO_OBD_COMM = 1;
    int RESPONSE_BC_TRIP_NOT_IN_PROGRESS = 2;
    int RESPONSE_BC_NOT_SUPPORTED = 3;
    int RESPONSE_BC_CONDITION_NOT_CORRECT = 4;
    int RESPONSE_BC_NO_INFORMATION_AVAILABLE = 5;
    int RESPONSE_BC_HARDWARE_NOT_AVAILABLE = 6;
    int RESPONSE_BC_LOGGER_BUSY = 7;
    int RESPONSE_BC_NO_RESPONSE_FROM_VEHICLE = 8;
    /**
     * This code has no RESPONSE_ prefix, but it takes 9, the next value after the BC group, so it
     * does not collide with any BC code.
     */
    int DTC_DECODING_ALREADY_IN_PROGRESS = 9;
    /**
     * 0 is the one success value shared by every group, and -1 lies outside the range of every
     * group.
     */
    int RESPONSE_SUCCESS = 0;
    int RESPONSE_UNKNOWN_CODE = -1;

    /**
     * Called when connection states have been changed from SDK to UI
     */
    void onConnectionStatusChange(int responseCode, int connectionStatus);

    /**
     * Called when bluetooth device is found
     */
    void onOBDDeviceFound(String deviceName, String bluetoothAddress);

    /**
     * Called when event pid has been registered
     */
    void onEventPidRegistered(int status);

    /**
     * Called when event pid has been unregistered
     */
    void onEventPidUnregistered(int status);

    /**
     * Called when event pid data received
     */
    void onEventPidDataReceived(int responseCode, int ePid, Object eventObject);

    /**
     * Called when data pid has been registered
     */
    void onDataPidRegistered(int responseCode, int dPid);

    /**
     * Called when data pid has been unregistered
     */
    void onDataPidUnregistered(int responseCode, int dPid);

    /**
     * Called when data pid data received
     */
    void onDataPidDataReceived(int responseCode, int dPid, HashMap<Integer, Object> pidData);

    /**
     * Called when basic pid data received
     */
    void onBasicDataReceived(int responseCode, int pid, Object data);

    /**
     * Gets invoked when SDK connects to back office
     */
    void onConnectedToBackOffice(boolean state, int protocol);

    /**
     * Gets invoked when SDK is auto connecting to a device
     */
    void onAutoConnecting(String deviceName, String address);

    /**
     * Gets invoked when scanning stops
     */
    void onScanStopped(boolean scanStoppedDueToTimeOut);

    /**
     * Called when password changed
     */
    void onPasswordChange(int responseCode);

    /**
     * Called when wifi added
     */
    void onWifiAdded(boolean success);

    /**
     * Called when wifi list retrieved
     */
    void onWifiList(ArrayList<String> list);

    /**
     * Called when wifi deleted
     */
    void onWifiDeleted(boolean success);

    /**
     * Called when data received/sent from/to datalogger
     */
    void onDataTransfer(int dir, byte[] data);

    /**
     * Called when a message is received/sent from/to datalogger
     */
    void onDataTransfer(int dir, Message message);
}
