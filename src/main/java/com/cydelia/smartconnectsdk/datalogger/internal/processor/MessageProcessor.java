/*
 * Relays traffic between a Bluetooth LE data logger and a set of per-channel data handlers.
 * Outgoing requests are built as bytes by a handler and queued through WriteQueueService. Incoming
 * Message objects are routed by channel ID, and logger-channel commands are answered by opening or
 * closing back-office links, reporting the phone's time or managing FOTA files. The startup
 * sequence is driven by callbacks: authenticate registers for the transmit characteristic and
 * sends the token, a matching write on the auth characteristic triggers a health status request,
 * and a basic-channel result of 1 triggers the login request, with each state posted on the
 * EventBus. Only the first constructor hands the BluetoothGatt to WriteQueueService and fills the
 * static UUID name map; the other constructors leave both as they are.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.processor;

import app.logging.LogHelper;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.datahandler.AdvancedDataHandler;
import com.cydelia.smartconnectsdk.datalogger.internal.datahandler.AuthDataHandler;
import com.cydelia.smartconnectsdk.datalogger.internal.datahandler.BasicDataHandler;
import com.cydelia.smartconnectsdk.datalogger.internal.datahandler.CustomizationDataHandler;
import com.cydelia.smartconnectsdk.datalogger.internal.datahandler.FTPDataHandler;
import com.cydelia.smartconnectsdk.datalogger.internal.datahandler.TCPDataHandler;
import com.cydelia.smartconnectsdk.datalogger.internal.datahandler.UDPDataHandler;
import com.cydelia.smartconnectsdk.datalogger.internal.event.ConnectionStatusChangeEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.event.DataWrittenEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.service.WriteQueueService;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.internal.util.MessageFormatter;
import com.cydelia.smartconnectsdk.datalogger.model.Message;

import hugo.weaving.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class MessageProcessor {

    public static final String TAG = "MessageProcessor";
    public static final String CYDELIA_SERVICE_UUID = "14839ac4-7d7e-415c-9a42-167340cf2339";
    public static final String CYDELIA_CHARACTERSTIC_TRANSMIT_UUID = "0734594a-a8e7-4b1a-a6b1-cd5243059a57";
    public static final String CYDELIA_CHARACTERSTIC_TRANSMIT_CREDIT_UUID = "ba04c4b2-892b-43be-b69c-5d13f2195392";
    public static final String CYDELIA_CHARACTERSTIC_RECEIVE_UUID = "8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3";
    public static final String CYDELIA_CHARACTERSTIC_RECEIVE_CREDIT_UUID = "e06d5efb-4f4a-45c0-9eb1-371ae5a14ad4";
    public static final String CYDELIA_HEART_BEAT_UUID = "00001800-0000-1000-8000-00805f9b34fb";
    public static final String CYDELIA_HEART_BEAT_CHARACTERISTIC_UUID = "00002a00-0000-1000-8000-00805f9b34fb";
    public static final String CYDELIA_AUTH_CHARACTERSTIC = "64616e6c-6177-6175-7468-656e74696361";
    /**
     * Static, so it is shared by every instance and filled by the first constructor. Keys are
     * lowercase UUID strings, which is the form handleCharacteristicRead looks up. An unknown UUID
     * yields null in the log text.
     */
    public static HashMap<String, String> uuidHashMap = new HashMap<>();
    /**
     * Channel IDs are compared against Message.channelID in handleIncomingMessage.
     * HISTORY_CHANNEL_ID has no case there, so messages on it fall through to the warning branch.
     */
    public static final int UNKNOWN_CHANNEL_ID = -1;
    public static final int UDP_CHANNEL_ID = 1;
    public static final int TCP_CHANNEL_ID = 2;
    public static final int FTP_CHANNEL_ID = 3;
    public static final int BASIC_CHANNEL_ID = 5;
    public static final int ADVANCED_CHANNEL_ID = 6;
    public static final int HISTORY_CHANNEL_ID = 7;
    public static final int DATALOGGER_CHANNEL_ID = 8;
    public static final int CUSTOMIZATION_CHANNEL_ID = 9;
    public static final int AUTH_CHANNEL_ID = 255;
    /**
     * Protocol IDs are compared against the first field of a connect payload and the parsed
     * integer of a disconnect payload.
     */
    public static final int UDP_PROTOCOL = 1;
    public static final int TCP_PROTOCOL = 2;
    public static final int FTP_PROTOCOL = 3;
    /**
     * Command IDs are only consulted for messages on DATALOGGER_CHANNEL_ID.
     */
    public static final int CONNECT_COMMAND = 1;
    public static final int DISCONNECT_COMMAND = 2;
    public static final int DOWNLOAD_COMMAND = 3;
    public static final int REQUEST_TIME_COMMAND = 4;
    public static final int GET_FOTA_FILES_COMMAND = 5;
    public static final int DELETE_FOTA_COMMAND = 6;
    /**
     * Defaults to the process-wide EventBus. Only the constructor that takes an EventBus replaces
     * it.
     */
    public EventBus eventBus = EventBus.getDefault();
    // handlers
    public AuthDataHandler authDataHandler;
    public BasicDataHandler basicDataHandler;
    public AdvancedDataHandler advancedDataHandler;
    public TCPDataHandler tcpDataHandler;
    public UDPDataHandler udpDataHandler;
    public FTPDataHandler ftpDataHandler;
    public CustomizationDataHandler customizationDataHandler;
    /**
     * Builds every handler itself and passes the GATT connection to WriteQueueService, which all
     * later writes go through. It also fills the static UUID map, putting the same entries again
     * for each new instance.
     */
    public MessageProcessor(Context context, BluetoothGatt gatt) {
        authDataHandler = new AuthDataHandler(context);
        basicDataHandler = new BasicDataHandler(context);
        advancedDataHandler = new AdvancedDataHandler();
        tcpDataHandler = new TCPDataHandler();
        udpDataHandler = new UDPDataHandler();
        ftpDataHandler = new FTPDataHandler();
        customizationDataHandler = new CustomizationDataHandler();
        WriteQueueService.initializeBluetoothGatt(gatt);
        uuidHashMap.put( CYDELIA_HEART_BEAT_UUID, "CYDELIA_HEART_BEAT_UUID");
        uuidHashMap.put( CYDELIA_HEART_BEAT_CHARACTERISTIC_UUID, "CYDELIA_HEART_BEAT_CHARACTERISTIC_UUID");
        uuidHashMap.put(CYDELIA_SERVICE_UUID, "CYDELIA_SERVICE_UUID");
        uuidHashMap.put(CYDELIA_CHARACTERSTIC_TRANSMIT_UUID, "CYDELIA_CHARACTERSTIC_TRANSMIT_UUID");
        uuidHashMap.put(CYDELIA_CHARACTERSTIC_TRANSMIT_CREDIT_UUID, "CYDELIA_CHARACTERSTIC_TRANSMIT_CREDIT_UUID");
        uuidHashMap.put(CYDELIA_CHARACTERSTIC_RECEIVE_UUID, "CYDELIA_CHARACTERSTIC_RECEIVE_UUID");
        uuidHashMap.put(CYDELIA_CHARACTERSTIC_RECEIVE_CREDIT_UUID, "CYDELIA_CHARACTERSTIC_RECEIVE_CREDIT_UUID");
        uuidHashMap.put( CYDELIA_AUTH_CHARACTERSTIC,  "CYDELIA_AUTH_CHARACTERSTIC");
    }

    /**
     * Sets the given data handlers directly.
     */
    public MessageProcessor(Context context,
                            AuthDataHandler authDataHandler,
                            BasicDataHandler basicDataHandler,
                            AdvancedDataHandler advancedDataHandler,
                            TCPDataHandler tcpDataHandler,
                            UDPDataHandler udpDataHandler,
                            FTPDataHandler ftpDataHandler) {
        // Injects handlers for the six channels but always creates its own customization handler.
        // It does not initialize WriteQueueService or the UUID map, so writes depend on that setup
        // happening elsewhere.
        this.authDataHandler = authDataHandler;
        this.basicDataHandler = basicDataHandler;
        this.advancedDataHandler = advancedDataHandler;
        this.tcpDataHandler = tcpDataHandler;
        this.udpDataHandler = udpDataHandler;
        this.ftpDataHandler = ftpDataHandler;
        this.customizationDataHandler = new CustomizationDataHandler();
    }

    public MessageProcessor(Context context,
                            AuthDataHandler authDataHandler,
                            BasicDataHandler basicDataHandler,
                            AdvancedDataHandler advancedDataHandler,
                            TCPDataHandler tcpDataHandler,
                            UDPDataHandler udpDataHandler,
                            FTPDataHandler ftpDataHandler,
                            EventBus eventBus) {

        // Same as the previous constructor, but also lets the caller replace the EventBus that
        // receives the status and data-written events.
        this.authDataHandler = authDataHandler;
        this.basicDataHandler = basicDataHandler;
        this.advancedDataHandler = advancedDataHandler;
        this.tcpDataHandler = tcpDataHandler;
        this.udpDataHandler = udpDataHandler;
        this.ftpDataHandler = ftpDataHandler;
        this.customizationDataHandler = new CustomizationDataHandler();
        this.eventBus = eventBus;
    }

    public void shutDown() {
        // Closes the UDP, TCP and FTP links in turn. The response bytes are ignored, so nothing is
        // sent to the logger.
        udpDataHandler.disconnectAndGetResponseBytes();
        tcpDataHandler.disconnectAndGetResponseBytes();
        ftpDataHandler.disconnectAndGetResponseBytes();
    }

    /**
     * Step one of the startup sequence. If callback registration on the transmit characteristic
     * fails, the token is never built or sent. Returns false on either failure and true only when
     * both calls succeed.
     */
    public boolean authenticate() {
        // Register for Callback
        if (!WriteQueueService.registerForCallback(UUID.fromString(CYDELIA_CHARACTERSTIC_TRANSMIT_UUID))) {
            FileLog.e(TAG, "Failed to registerForCallback to the DataLogger");
            return false;
        }
        byte[] authData = authDataHandler.getAuthTokenData();
        // send Authentication
        if (!WriteQueueService.authenticate(authData)) {
            FileLog.e(TAG, "Failed to send AuthToken to the DataLogger");
            return false;
        }
        return true;
    }

    public void resetPassword(String oldPassword, String newPassword) {
        byte[] passwordMsgBytes = authDataHandler.getPasswordMessageData(oldPassword, newPassword);
        WriteQueueService.getInstance().processMessage(passwordMsgBytes);
    }

    public void readBasicPids(int pid) {
        byte[] readPidsBytes = basicDataHandler.getBasicPidRequestData(pid);
        // The basic handler may return null for a pid it cannot encode. In that case nothing is
        // queued and the caller gets no signal.
        if (readPidsBytes != null) {
            WriteQueueService.getInstance().processMessage(readPidsBytes);
        }
    }

    public void eraseEPid(ArrayList<Integer> ePids) {
        // This and the following request methods pass the handler's bytes straight to the write
        // queue with no null check.
        byte[] eraseEpidReq = advancedDataHandler.getEraseEPidData(ePids);
        WriteQueueService.getInstance().processMessage(eraseEpidReq);
    }

    public void registerEPid(ArrayList<Integer> ePids) {
        byte[] registerEpidReq = advancedDataHandler.getRegisterEPidData(ePids);
        WriteQueueService.getInstance().processMessage(registerEpidReq);
    }

    public void registerDPid(int dPid, ArrayList<Integer> pids) {
        byte[] registerDpidReq = advancedDataHandler.getRegisterDPidData(dPid, pids);
        WriteQueueService.getInstance().processMessage(registerDpidReq);
    }

    public void eraseDPid(int dPid) {
        byte[] eraseDpidReq = advancedDataHandler.getEraseDPidData(dPid);
        WriteQueueService.getInstance().processMessage(eraseDpidReq);
    }

    public void getWifiList() {
        byte[] wifiReq = customizationDataHandler.getWifiList();
        WriteQueueService.getInstance().processMessage(wifiReq);
    }

    public void addWifiNetwork(String ssid, String password, String encryption) {
        byte[] addWifiRequest = customizationDataHandler.addWifiNetwork(ssid, password, encryption);
        WriteQueueService.getInstance().processMessage(addWifiRequest);
    }

    public void deleteWifiNetwork(String ssid, String encryption) {
        byte[] deleteWifiRequest = customizationDataHandler.deleteWifiNetwork(ssid, encryption);
        WriteQueueService.getInstance().processMessage(deleteWifiRequest);
    }

    public void notifyFotaAvailable(String fileName) {
        byte[] fotaFileRequestData = customizationDataHandler.getFotaFile(fileName);
        WriteQueueService.getInstance().processMessage(fotaFileRequestData);
    }

    /**
     * Triggered only from handleCharacteristitWrite once the auth characteristic reports the
     * matching second byte.
     */
    private void sendHealthStatusRequest() {
        byte[] healthStatusRequest = basicDataHandler.getHealthStatusRequestData();
        WriteQueueService.getInstance().processMessage(healthStatusRequest);
    }

    /**
     * Synchronized so that write callbacks on this instance are handled one at a time. Empty or
     * null data is ignored. Writes on UUIDs other than the auth and receive characteristics are
     * ignored too.
     */
    public synchronized void handleCharacteristicWrite(UUID uuid, byte[] data) {
        if (data != null && data.length > 0) {
            if (uuid.equals(UUID.fromString(CYDELIA_AUTH_CHARACTERSTIC))) {
                // The second byte of the written data is checked, so only the value -38 advances
                // the sequence to the health status check. Any other value leaves the state
                // unchanged.
                if (-38 == data[1]) {
                    ConnectionStatusChangeEvent connectionStatusChangeEvent = new ConnectionStatusChangeEvent();
                    connectionStatusChangeEvent.connectionStatus = DataLoggerInterface.STATE_CHECKING_HEALTH_STATUS;
                    eventBus.post(connectionStatusChangeEvent);
                    MessageFormatter.getFormattedHexData(data);
                    sendHealthStatusRequest();
                }
            } else if (uuid.equals(UUID.fromString(CYDELIA_CHARACTERSTIC_RECEIVE_UUID))) {
                // Each write on the receive characteristic is forwarded unchanged as a
                // DataWrittenEvent.
                DataWrittenEvent dataWrittenEvent = new DataWrittenEvent();
                dataWrittenEvent.data = data;
                eventBus.post(dataWrittenEvent);
            }
        }
    }

    /**
     * Receives the nonzero command ID returned by the basic handler. Only ID 1 acts: it posts the
     * authenticating state and then queues the login request, in that order. Other IDs are
     * ignored.
     */
    private void doFurtherActionForBasicChannel(int basicDataCommandID) {
        if (basicDataCommandID == 1) {
            ConnectionStatusChangeEvent connectionStatusChangeEvent = new ConnectionStatusChangeEvent();
            connectionStatusChangeEvent.connectionStatus = DataLoggerInterface.STATE_AUTHENTICATING;
            eventBus.post(connectionStatusChangeEvent);
            byte[] loginRequestData = authDataHandler.getLoginRequestData();
            WriteQueueService.getInstance().processMessage(loginRequestData);
        }
    }

    /**
     * Resolves a readable name for the UUID from the static map by lowercasing it with the default
     * locale, and formats the payload as hex for logging. No reply is sent.
     */
    public void handleCharacteristicRead(UUID uuid, byte[] data) {
        LogHelper.newLogBuilder("onCharacteristicRead called.")
                .append(uuidHashMap.get(uuid.toString().toLowerCase(Locale.getDefault())))
                .append(" ").append(data)
                .toString();
        MessageFormatter.getFormattedHexData(data);
    }

    public void handleIncomingMessage(Message incomingMessage) {
        // Each case hands the message to exactly one handler. Only the basic, FTP and logger
        // channels can queue a reply from here.
        switch (incomingMessage.channelID) {
            case AUTH_CHANNEL_ID:
                authDataHandler.handleMessage(incomingMessage);
                break;
            case BASIC_CHANNEL_ID:
                int basicDataCommandID = basicDataHandler.handleMessage(incomingMessage);
                // A result of 0 from the basic handler means no follow-up action is taken.
                if (basicDataCommandID != 0) {
                    doFurtherActionForBasicChannel(basicDataCommandID);
                }
                break;
            case ADVANCED_CHANNEL_ID:
                advancedDataHandler.handleMessage(incomingMessage);
                break;
            case CUSTOMIZATION_CHANNEL_ID:
                customizationDataHandler.handleMessage(incomingMessage);
                break;
            case TCP_CHANNEL_ID:
                // TCP payloads are relayed as raw bytes to the open back-office socket.
                tcpDataHandler.writeData(incomingMessage.messageBytes);
                break;
            case UDP_CHANNEL_ID:
                // In Bleap mode the UDP payload is parsed locally instead of being relayed. It is
                // dropped unless a device name is set and the status is STATE_CONNECTED.
                if (DataLoggerInterface.isBleap) {
                    // Parse the UDP Data
                    if (DataLoggerInterface.currentlyConnectedDeviceName != null && DataLoggerInterface.getConnectionStatus() == DataLoggerInterface.STATE_CONNECTED) {
                        udpDataHandler.parseUdpData(incomingMessage);
                    }
                } else {
                    udpDataHandler.writeData(incomingMessage.messageBytes);
                }
                break;
            case FTP_CHANNEL_ID:
                // The FTP handler turns the message into a reply that is queued immediately.
                byte[] ftpMsgBytes = ftpDataHandler.getFOTA(incomingMessage);
                WriteQueueService.getInstance().processMessage(ftpMsgBytes);
                break;
            case DATALOGGER_CHANNEL_ID:
                handleLoggerInitiatedMessage(incomingMessage);
                break;
            default: {
                Log.w(TAG, LogHelper.newLogBuilder("Not Handling messages in channel # ")
                        .append(incomingMessage.channelID).toString());
                break;
            }
        }
    }

    private void handleLoggerInitiatedMessage(Message incomingMessage) {
        // The reply stays null for unknown commands and whenever a helper returns null. In those
        // cases nothing is written back to the logger.
        byte[] commandResponse = null;
        switch (incomingMessage.commandID) {
            case CONNECT_COMMAND:
                // data Logger to Connect to the Back office
                commandResponse = connectToBackOffice(incomingMessage);
                break;
            case DISCONNECT_COMMAND:
                // data Logger to Disconnect from the Back office
                int protocol = MessageFormatter.parseIntFromMessageBytes(incomingMessage.messageBytes);
                commandResponse = disconnectFromBackOffice(protocol);
                break;
            case DOWNLOAD_COMMAND:
                // download Script
                commandResponse = ftpDataHandler.downloadFOTA(incomingMessage.numberOfFields, incomingMessage.messageBytes);
                break;
            case REQUEST_TIME_COMMAND:
                // send Current Time of the Device
                commandResponse = getTime();
                break;
            case GET_FOTA_FILES_COMMAND:
                // send the FOTA files list
                commandResponse = ftpDataHandler.getFOTAFileNames();
                break;
            case DELETE_FOTA_COMMAND:
                // delete the given FOTA files
                String fileName = new String(incomingMessage.messageBytes);
                commandResponse = ftpDataHandler.deleteFOTAFiles(fileName);
                break;
            default:
                FileLog.e(TAG, "Unknown Command in the Logger Channel");
                break;
        }
        if (commandResponse != null) {
            WriteQueueService.getInstance().processMessage(commandResponse);
        }
    }

    @DebugLog
    private byte[] getTime() {
        // Two-digit year, comma between date and time, and the device's default time zone via
        // Calendar.
        SimpleDateFormat df = new SimpleDateFormat("yy/MM/dd,HH:mm:ss", Locale.getDefault());
        int zoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        // total UTC offset in quarter hours
        long utcOffset = (Calendar.getInstance().get(Calendar.DST_OFFSET) + zoneOffset) / (1000 * 60) / 15L;
        // A "+" is added only for zero or positive offsets, because a negative value already
        // prints its own "-".
        String currentTimeString = "[8,5,4,2," + df.format(new Date()) + (utcOffset >= 0 ? "+" : "") + utcOffset + "]";
        return currentTimeString.getBytes();
    }

    /**
     * Returns null for an unknown protocol after logging, so no reply is queued.
     */
    private byte[] disconnectFromBackOffice(int protocolID) {
        byte[] responseBytes = null;
        switch (protocolID) {
            case UDP_PROTOCOL:
                responseBytes = udpDataHandler.disconnectAndGetResponseBytes();
                break;
            case TCP_PROTOCOL:
                responseBytes = tcpDataHandler.disconnectAndGetResponseBytes();
                break;
            case FTP_PROTOCOL:
                responseBytes = ftpDataHandler.disconnectAndGetResponseBytes();
                break;
            default:
                FileLog.e(TAG, "Unknown protocol to disconnect");
        }
        return responseBytes;
    }

    private byte[] connectToBackOffice(Message incomingMessage) {
        byte[] commandResponseBytes = null;
        // The payload must split into exactly five comma-separated fields: protocol, server, port,
        // user and password. For example, "2,host,8080,user,pw" opens TCP to host:8080. A comma
        // inside the password gives six fields and is rejected. Because String.split drops
        // trailing empty strings, "1,host,80,," yields only three fields and is also rejected.
        String[] configurationParams = new String(incomingMessage.messageBytes)
                .split(",");
        if (configurationParams.length == 5) {
            // data Logger connect to Back Office
            int protocol = MessageFormatter.parseIntFromString(configurationParams[0]);
            String serverName = configurationParams[1];
            int port = MessageFormatter.parseIntFromString(configurationParams[2]);
            String userName = configurationParams[3];
            String password = configurationParams[4];
            switch (protocol) {
                case UDP_PROTOCOL:
                    // In Bleap mode UDP is not opened; a fixed reply is sent instead. TCP and FTP
                    // in that mode return null, so the logger gets no reply for them.
                    if (DataLoggerInterface.isBleap) {
                        return "[8,5,1]".getBytes();
                    }
                    commandResponseBytes = udpDataHandler.connectAndGetResponseBytes(serverName, port, userName, password);
                    break;
                case TCP_PROTOCOL:
                    if (DataLoggerInterface.isBleap) {
                        return null;
                    }
                    commandResponseBytes = tcpDataHandler.connectAndGetResponseBytes(serverName, port, userName, password);
                    break;
                case FTP_PROTOCOL:
                    if (DataLoggerInterface.isBleap) {
                        return null;
                    }
                    commandResponseBytes = ftpDataHandler.connectAndGetResponseBytes(serverName, port, userName, password);
                    break;
            }
        } else {
            FileLog.e(TAG, "Invalid Message Length to connect to server");
        }
        // Null when the field count is wrong or the protocol matches no case.
        return commandResponseBytes;
    }
}
