/*
 * Receives callbacks from the SDK's data-logger, authentication, Bluetooth and BLEAP interfaces
 * and turns most of them into event objects posted on the default EventBus, so screens subscribe
 * to events rather than implementing the callbacks. SmartConnectApp creates one instance, with
 * itself as context, and passes it to the SDK token check and to each interface getter it defines.
 * Event-PID payloads are wrapped in an AdvancedEventItem carrying device time and position before
 * posting. The authentication and auto-connect callbacks instead write shared static fields, and
 * the FOTA callback writes a shared preference; other code reads these later.
 */
package com.cydelia.smartconnect;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cydelia.smartconnect.events.AutoConnectingEvent;
import com.cydelia.smartconnect.events.BasicDataReceivedEvent;
import com.cydelia.smartconnect.events.BleapUDPDataEvent;
import com.cydelia.smartconnect.events.BluetoothEnabledEvent;
import com.cydelia.smartconnect.events.ConnectedToBackOfficeEvent;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.events.DPidDataReceivedEvent;
import com.cydelia.smartconnect.events.DPidRegisteredEvent;
import com.cydelia.smartconnect.events.DPidUnregisteredEvent;
import com.cydelia.smartconnect.events.DataTransferredEvent;
import com.cydelia.smartconnect.events.EPidDataReceivedEvent;
import com.cydelia.smartconnect.events.EPidRegisteredEvent;
import com.cydelia.smartconnect.events.EPidUnregisteredEvent;
import com.cydelia.smartconnect.events.OBDDevicesFoundEvent;
import com.cydelia.smartconnect.events.PasswordChangeEvent;
import com.cydelia.smartconnect.events.ScanStoppedEvent;
import com.cydelia.smartconnect.events.WifiListReceivedEvent;
import com.cydelia.smartconnect.events.WifiRequestEvent;
import com.cydelia.smartconnect.model.AdvancedEventItem;
import com.cydelia.smartconnect.util.FOTAHelper;
import com.cydelia.smartconnect.util.SmartConnectKeyConstants;
import com.cydelia.smartconnectsdk.auth.IAuthCallback;
import com.cydelia.smartconnectsdk.bleap.IBleapCallback;
import com.cydelia.smartconnectsdk.bluetooth.IBluetoothCallback;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.IDataLoggerCallback;
import com.cydelia.smartconnectsdk.datalogger.model.BatteryMetrics;
import com.cydelia.smartconnectsdk.datalogger.model.Connect_DisconnectEvent;
import com.cydelia.smartconnectsdk.datalogger.model.HardAccelerationData;
import com.cydelia.smartconnectsdk.datalogger.model.HardBrakingData;
import com.cydelia.smartconnectsdk.datalogger.model.HealthEvent;
import com.cydelia.smartconnectsdk.datalogger.model.ImpactEvent;
import com.cydelia.smartconnectsdk.datalogger.model.MILEvent;
import com.cydelia.smartconnectsdk.datalogger.model.Message;
import com.cydelia.smartconnectsdk.datalogger.model.TripEnd;
import com.cydelia.smartconnectsdk.datalogger.model.TripStart;
import com.cydelia.smartconnectsdk.datalogger.model.UDPMessageHeader;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;

import hugo.weaving.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

public class GatewayCallbackImpl implements IDataLoggerCallback, IAuthCallback, IBluetoothCallback, IBleapCallback {
    public static final String TAG = GatewayCallbackImpl.class.getName();
    public static final String NOTIFICATION_TAG = "EVENTS";
    public static final int NOTIFICATION_ID = 1234;
    /**
     * These are static, so the values written by callbacks are shared across instances and can be
     * read without a reference. They change only in onAuthenticationResult.
     */
    public static String authMessage = "";
    public static int authResult;
    /**
     * Set by onAutoConnecting and overwritten by onBleapFotaResponse with the SDK's currently
     * connected name.
     */
    public static String connectedDeviceName;
    public static String connectedDeviceAddress;
    /**
     * This must be the SmartConnectApp instance, because onBleapFormattedUDPData casts it to reach
     * getBleapInterface.
     */
    public Context context;

    public GatewayCallbackImpl(Context context) {
        this.context = context;
    }

    @DebugLog
    @Override
    public void onBasicDataReceived(int resultCode, int pid, Object data) {
        BasicDataReceivedEvent event = new BasicDataReceivedEvent();
        event.responseCode = resultCode;
        event.pid = pid;
        event.data = data;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onDataTransfer(int what, Message message) {

    }

    @Override
    public void onEventPidDataReceived(int responseCode, int ePid, Object data) {
        // Every event-PID callback goes through the parser, which posts an EPidDataReceivedEvent
        // even when it builds no item.
        parseEpidDataToShowNotification(responseCode, ePid, data);
    }

    @Override
    public void onEventPidRegistered(int responseCode) {
        EPidRegisteredEvent event = new EPidRegisteredEvent();
        event.responseCode = responseCode;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onEventPidUnregistered(int responseCode) {
        EPidUnregisteredEvent event = new EPidUnregisteredEvent();
        event.responseCode = responseCode;
        EventBus.getDefault().post(event);
    }

    /**
     * For a success code, data must be the model class that matches epid; any other class fails
     * its cast with ClassCastException. Each item takes deviceTime, latitude and longitude from
     * the payload's udpMessageHeader, which must be non-null.
     */
    private void parseEpidDataToShowNotification(int responseCode, int epid, Object data) {

        AdvancedEventItem advancedEventItem = null;

        // On any other code no cast is tried, and the event posted below carries the original code
        // and PID with a null item.
        if (responseCode == RESPONSE_SUCCESS) {
            if (epid == DataLoggerInterface.PID_EVENT_HARD_BRAKING) {
                HardBrakingData hardBrakingData = (HardBrakingData) data;
                advancedEventItem = new AdvancedEventItem(hardBrakingData.udpMessageHeader.deviceTime,
                        DataLoggerInterface.PID_EVENT_HARD_BRAKING, hardBrakingData, hardBrakingData.udpMessageHeader.latitude, hardBrakingData.udpMessageHeader.longitude);
            } else if (epid == DataLoggerInterface.PID_EVENT_HARD_ACCEL) {
                HardAccelerationData hardAccelerationData = (HardAccelerationData) data;
                advancedEventItem = new AdvancedEventItem(hardAccelerationData.udpMessageHeader.deviceTime,
                        DataLoggerInterface.PID_EVENT_HARD_ACCEL, hardAccelerationData, hardAccelerationData.udpMessageHeader.latitude, hardAccelerationData.udpMessageHeader.longitude);
            } else if (epid == DataLoggerInterface.PID_EVENT_TRIP_START) {
                TripStart tripStart = (TripStart) data;
                advancedEventItem = new AdvancedEventItem(tripStart.udpMessageHeader.deviceTime,
                        DataLoggerInterface.PID_EVENT_TRIP_START, tripStart, tripStart.udpMessageHeader.latitude, tripStart.udpMessageHeader.longitude);
            } else if (epid == DataLoggerInterface.PID_EVENT_TRIP_END) {
                TripEnd tripEnd = (TripEnd) data;
                advancedEventItem = new AdvancedEventItem(tripEnd.udpMessageHeader.deviceTime,
                        DataLoggerInterface.PID_EVENT_TRIP_END, tripEnd, tripEnd.udpMessageHeader.latitude, tripEnd.udpMessageHeader.longitude);
            } else if (epid == DataLoggerInterface.PID_EVENT_CONNECT_DISCONNECT) {
                Connect_DisconnectEvent disconnectEvent = (Connect_DisconnectEvent) data;
                advancedEventItem = new AdvancedEventItem(disconnectEvent.udpMessageHeader.deviceTime,
                        DataLoggerInterface.PID_EVENT_CONNECT_DISCONNECT, disconnectEvent, disconnectEvent.udpMessageHeader.latitude, disconnectEvent.udpMessageHeader.longitude);
            } else if (epid == DataLoggerInterface.PID_EVENT_DEVICE_HEALTH) {
                HealthEvent healthEvent = (HealthEvent) data;
                advancedEventItem = new AdvancedEventItem(healthEvent.udpMessageHeader.deviceTime,
                        DataLoggerInterface.PID_EVENT_DEVICE_HEALTH, healthEvent, healthEvent.udpMessageHeader.latitude, healthEvent.udpMessageHeader.longitude);
            } else if (epid == DataLoggerInterface.PID_EVENT_BATTERY_METRICS) {
                BatteryMetrics batteryMetrics = (BatteryMetrics) data;
                advancedEventItem = new AdvancedEventItem(batteryMetrics.udpMessageHeader.deviceTime,
                        DataLoggerInterface.PID_EVENT_BATTERY_METRICS, batteryMetrics, batteryMetrics.udpMessageHeader.latitude, batteryMetrics.udpMessageHeader.longitude);
            } else if (epid == DataLoggerInterface.PID_EVENT_CORNERING) {
                // The cornering PID is read as an ImpactEvent payload.
                ImpactEvent impactEvent = (ImpactEvent) data;
                advancedEventItem = new AdvancedEventItem(impactEvent.udpMessageHeader.deviceTime,
                        DataLoggerInterface.PID_EVENT_CORNERING, impactEvent, impactEvent.udpMessageHeader.latitude, impactEvent.udpMessageHeader.longitude);
            } else if (epid == DataLoggerInterface.PID_EVENT_MIL_INFO) {
                MILEvent milEvent = (MILEvent) data;
                advancedEventItem = new AdvancedEventItem(milEvent.udpMessageHeader.deviceTime,
                        DataLoggerInterface.PID_EVENT_MIL_INFO, milEvent, milEvent.udpMessageHeader.latitude, milEvent.udpMessageHeader.longitude);
            } else {
                // Unknown PIDs still reach the post below with a null item, so subscribers must
                // check data for null.
                Log.w(TAG, "Unknown Event Data received. Ignoring");
            }
        }
        EPidDataReceivedEvent event = new EPidDataReceivedEvent();
        event.responseCode = responseCode;
        event.EPid = epid;
        event.data = advancedEventItem;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onDataPidDataReceived(int responseCode, int dPid, HashMap<Integer, Object> pidData) {
        DPidDataReceivedEvent event = new DPidDataReceivedEvent();
        event.responseCode = responseCode;
        event.DPid = dPid;
        event.PID_Data = pidData;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onDataPidRegistered(int responseCode, int dPid) {
        DPidRegisteredEvent event = new DPidRegisteredEvent();
        event.responseCode = responseCode;
        event.dPid = dPid;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onDataPidUnregistered(int responseCode, int dPid) {
        DPidUnregisteredEvent event = new DPidUnregisteredEvent();
        event.responseCode = responseCode;
        event.dPid = dPid;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onDataTransfer(int what, byte[] messageBytes) {
        // what becomes the event type. onBleapFormattedUDPData posts this same event class with a
        // text acknowledgement.
        DataTransferredEvent event = new DataTransferredEvent();
        event.type = what;
        event.messageBytes = messageBytes;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onScanStopped(boolean scanStoppedDueToTimeOut) {
        ScanStoppedEvent event = new ScanStoppedEvent();
        event.scanTimeOut = scanStoppedDueToTimeOut;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onPasswordChange(int responseCode) {
        PasswordChangeEvent event = new PasswordChangeEvent();
        event.responseCode = responseCode;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onConnectionStatusChange(int connState, int status) {
        // connState is stored in responseCode and status in connectionStatus, so subscribers
        // reading responseCode get the connection state.
        ConnectionStatusChangeEvent event = new ConnectionStatusChangeEvent();
        event.responseCode = connState;
        event.connectionStatus = status;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onOBDDeviceFound(String deviceName, String deviceId) {
        // The device id is carried in the event's deviceAddress field.
        OBDDevicesFoundEvent event = new OBDDevicesFoundEvent();
        event.deviceName = deviceName;
        event.deviceAddress = deviceId;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onAutoConnecting(String deviceName, String deviceId) {
        // The device is recorded in the static fields as well as in the event, so later readers of
        // connectedDeviceName and connectedDeviceAddress see it even if no subscriber handled the
        // event.
        AutoConnectingEvent event = new AutoConnectingEvent();
        event.deviceName = deviceName;
        connectedDeviceName = deviceName;
        event.deviceAddress = deviceId;
        connectedDeviceAddress = deviceId;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onAuthenticationResult(int resultCode, String message) {
        // No event is posted. The result is kept only in the static fields, so readers must poll
        // authResult and authMessage after the token check started in SmartConnectApp.onCreate has
        // answered.
        authResult = resultCode;
        authMessage = message;
    }

    @Override
    public void onBluetoothEnabled(boolean status) {
        BluetoothEnabledEvent bluetoothEnabledEvent = new BluetoothEnabledEvent();
        bluetoothEnabledEvent.isEnabled = status;
        EventBus.getDefault().post(bluetoothEnabledEvent);
    }

    @Override
    public void onConnectedToBackOffice(boolean status, int protocol) {
        ConnectedToBackOfficeEvent event = new ConnectedToBackOfficeEvent();
        event.connectionStatus = status;
        event.protocol = protocol;
        EventBus.getDefault().post(event);
    }

    @Override
    public void onBleapUDPData(byte[] response, byte ackId) {

    }

    @Override
    public void onBleapFormattedUDPData(ArrayList<HashMap<Integer, Object>> list, byte messageId) {
        for (int i = 0; i < list.size(); i++) {
            BleapUDPDataEvent bleapUDPDataEvent = new BleapUDPDataEvent();
            // Only the first key in the map's iteration order is used. An empty map throws
            // ArrayIndexOutOfBoundsException here, and the unboxing cast below needs a non-null
            // Integer key.
            Object ePidKey = Objects.requireNonNull(list.get(i).keySet().toArray())[0];
            bleapUDPDataEvent.EPid = (int) ePidKey;
            bleapUDPDataEvent.data = list.get(i).get(ePidKey);
            EventBus.getDefault().post(bleapUDPDataEvent);

            DataTransferredEvent dataTransferredEvent = new DataTransferredEvent();
            // Marked as mobile-to-datalogger traffic so the transfer log shows the acknowledgement
            // as outgoing text, not device bytes.
            dataTransferredEvent.type = DIRECTION_MOBILE_TO_DATALOGGER;
            dataTransferredEvent.messageBytes = ("Acknowledgement sent to device for Event Id: " + bleapUDPDataEvent.EPid).getBytes();
            EventBus.getDefault().post(dataTransferredEvent);
        }
        // If the SDK is not authenticated, the exception is printed and swallowed, and no
        // acknowledgement is sent.
        try {
            ((SmartConnectApp) context).getBleapInterface().sendBleapAcknowledgement(messageId);
        } catch (SdkNotAuthenticatedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWifiList(ArrayList<String> wifiList) {
        EventBus.getDefault().post(new WifiListReceivedEvent(wifiList));
    }

    @Override
    public void onWifiAdded(boolean wifiStatus) {

        EventBus.getDefault().post(new WifiRequestEvent(true, wifiStatus));
    }

    @Override
    public void onWifiDeleted(boolean wifiStatus) {
        EventBus.getDefault().post(new WifiRequestEvent(false, wifiStatus));
    }

    @Override
    public void onBleapFotaResponse(boolean otaStatus, String[] otaResponseUpdates) {
        connectedDeviceName = DataLoggerInterface.currentlyConnectedDeviceName;
        // Keeps the text after the last dash: "OBD-1234" gives "1234". A name with no dash gives
        // index -1, so the whole name is kept, and a null name throws NullPointerException.
        int index = connectedDeviceName.lastIndexOf("-");
        String deviceName = connectedDeviceName.substring(index + 1);
        String status = "";
        boolean update = true;
        FOTAHelper fotaHelper = new FOTAHelper(context, deviceName);
        try {

            if (otaStatus) {
                // The outcomes are: "0" then "65" is reported as success; "0" then anything else,
                // or "2" then anything but "106", is reported as failed; all other pairs leave the
                // preference untouched; otaStatus false always counts as failed.
                if (otaResponseUpdates[0].equals("0")) {
                    if (otaResponseUpdates[1].equals("65")) {
                        fotaHelper.updateServer(deviceName, "success");
                        // The date part uses the yyyy-MM-dd pattern with Locale.US, so its digits
                        // do not depend on the device locale.
                        status = "Tap to check for FOTA update." + "\n" + "Last updated on" + " " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date().getTime());
                    } else {
                        fotaHelper.updateServer(deviceName, "fail");
                        status = context.getString(R.string.fota_update_failed);
                    }
                } else if (otaResponseUpdates[0].equals("2") && !otaResponseUpdates[1].equals("106")) {
                    status = context.getString(R.string.fota_update_failed);
                    fotaHelper.updateServer(deviceName, "fail");

                } else {
                    // Clearing update makes the code skip the preference write, so the last saved
                    // status stays.
                    update = false;
                }

            } else {
                status = context.getString(R.string.fota_update_failed);
                fotaHelper.updateServer(deviceName, "fail");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (update)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SmartConnectKeyConstants.SHARED_PREF_BLEAP_FOTA_STATUS, status).apply();
    }


}
