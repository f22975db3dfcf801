/*
 * Builds the authentication and password-change payloads for the connected data logger and
 * interprets the device's replies to them. The request builders read the device name and address
 * from static ConnectionManager fields, so those fields must be set before any builder is called.
 * getPasswordMessageData stores the new password in a field, and handleMessage saves that value
 * when a positive set-password reply arrives, so the request must be built before its reply is
 * handled. Authentication outcomes are posted as ConnectionStatusChangeEvent on the event bus,
 * while password-change outcomes go straight to the static DataLoggerInterface callback.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.datahandler;

import android.content.Context;

import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.connection.ConnectionManager;
import com.cydelia.smartconnectsdk.datalogger.internal.dao.SharedPreferencesDao;
import com.cydelia.smartconnectsdk.datalogger.internal.event.ConnectionStatusChangeEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.internal.util.MessageFormatter;
import com.cydelia.smartconnectsdk.datalogger.model.Message;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

public class AuthDataHandler {

    public static final String TAG = "AuthDataHandler";

    /**
     * Compared against Message.request_response in handleMessage: 2 marks a positive reply and 3 a
     * negative one.
     */
    public final int RESPONSE_POSITIVE = 2;
    public final int RESPONSE_NEGETIVE = 3;
    /**
     * Compared against Message.commandID; SET_PASSWORD_COMMAND shares the number 2 with
     * RESPONSE_POSITIVE, but the two are matched against different fields.
     */
    public final int AUTHENTICATE_COMMAND = 1;
    public final int SET_PASSWORD_COMMAND = 2;

    public EventBus eventBus;
    public SharedPreferencesDao sharedPreferencesDao;
    /**
     * Written by getPasswordMessageData and read by handleMessage on a positive set-password
     * reply; it holds only the most recently built request's value.
     */
    public String newPassword;

    /**
     * Uses the process-wide default EventBus and a preferences store bound to the given context.
     */
    public AuthDataHandler(Context context) {
        eventBus = EventBus.getDefault();
        sharedPreferencesDao = new SharedPreferencesDao(context);
    }

    /**
     * Lets the caller supply both the bus and the store instead of creating them.
     */
    public AuthDataHandler(EventBus eventBus, SharedPreferencesDao sharedPreferencesDao) {
        this.eventBus = eventBus;
        this.sharedPreferencesDao = sharedPreferencesDao;
    }

    /**
     * Returns the password saved for the connected device name, or else the name minus its first
     * three characters, e.g. "ABC12345" gives "12345"; a name shorter than three characters makes
     * substring throw.
     */
    private String getPasswordFromStorage() {
        String storedPassword = sharedPreferencesDao.getDevicePassword(ConnectionManager.currentlyConnectedDeviceName);
        if (storedPassword != null) {
            return storedPassword;
        }
        // Fall back to the device name without its three-character prefix
        return ConnectionManager.currentlyConnectedDeviceName.substring(3);
    }

    /**
     * Allocates a new array on each call, so a caller that changes the returned bytes does not
     * affect later calls.
     */
    public byte[] getAuthTokenData() {
        byte[] pktResponse = new byte[4];
        {
            // Fixed auth token bytes
            pktResponse[0] = (byte) 0xDA;
            pktResponse[1] = (byte) 0xDA;
            pktResponse[2] = (byte) 18;
            pktResponse[3] = (byte) 0x98;
        }
        return pktResponse;
    }

    /**
     * Produces bracketed comma-separated text: the fixed header fields, the name after its first
     * three characters, the address with colons removed, then the password; e.g. name "ABC123",
     * address "AA:BB" and no stored password give "[255,1,1,3,123,AABB,123]", encoded with the
     * platform default charset.
     */
    public byte[] getLoginRequestData() {
        {
            StringBuilder strBuilder = new StringBuilder("[");
            strBuilder.append("255,1,1,3");
            strBuilder.append(",");
            strBuilder.append(ConnectionManager.currentlyConnectedDeviceName.substring(3));
            strBuilder.append(",");
            strBuilder.append(ConnectionManager.currentlyConnectedDeviceAddress.replace(":", ""));
            strBuilder.append(",");
            strBuilder.append(getPasswordFromStorage());
            strBuilder.append("]");
            return strBuilder.toString().getBytes();
        }
    }

    /**
     * Uses the same layout as the login request, with a different fixed header and the old then
     * the new password; the passwords are appended unescaped, so a comma inside one adds a field.
     */
    public byte[] getPasswordMessageData(String oldPassword, String newPassword) {
        this.newPassword = newPassword;
        {
            StringBuilder strBuilder = new StringBuilder("[");
            strBuilder.append("255,1,2,4");
            strBuilder.append(",");
            strBuilder.append(ConnectionManager.currentlyConnectedDeviceName.substring(3));
            strBuilder.append(",");
            strBuilder.append(ConnectionManager.currentlyConnectedDeviceAddress.replace(":", ""));
            strBuilder.append(",");
            strBuilder.append(oldPassword);
            strBuilder.append(",");
            strBuilder.append(newPassword);
            strBuilder.append("]");
            return strBuilder.toString().getBytes();
        }
    }

    /**
     * Dispatches on request_response, then on commandID; any other combination is ignored and
     * produces no event or callback.
     */
    public void handleMessage(Message message) {

        switch (message.request_response) {
            case RESPONSE_POSITIVE:
                switch (message.commandID) {
                    case AUTHENTICATE_COMMAND:
                        // Success requires the payload to be exactly the two bytes of byteArrayOK;
                        // any other positive payload is reported as a failure, with its code
                        // parsed from the payload.
                        if (Arrays.equals(byteArrayOK, message.messageBytes)) {
                            ConnectionStatusChangeEvent event = new ConnectionStatusChangeEvent();
                            event.connectionStatus = DataLoggerInterface.STATE_CONNECTED;
                            eventBus.post(event);
                        } else {
                            ConnectionStatusChangeEvent event = new ConnectionStatusChangeEvent();
                            event.connectionStatus = DataLoggerInterface.STATE_AUTHENTICATION_FAILED;
                            event.responseCode = MessageFormatter.parseIntFromMessageBytes(message.messageBytes);
                            eventBus.post(event);
                        }
                        break;
                    case SET_PASSWORD_COMMAND:
                        // Persists the remembered password under the current name so that the next
                        // getPasswordFromStorage returns it; 0 reports success to the app.
                        sharedPreferencesDao.saveDevicePassword(ConnectionManager.currentlyConnectedDeviceName, newPassword);
                        DataLoggerInterface.iDataLoggerCallback.onPasswordChange(0);
                        break;

                }
                break;
            case RESPONSE_NEGETIVE:
                switch (message.commandID) {
                    case AUTHENTICATE_COMMAND:
                        // A negative authentication reply always yields
                        // STATE_AUTHENTICATION_FAILED, with the code parsed from the payload.
                        FileLog.e(TAG, "Login Request Written, but Failed");
                        ConnectionStatusChangeEvent event = new ConnectionStatusChangeEvent();
                        event.connectionStatus = DataLoggerInterface.STATE_AUTHENTICATION_FAILED;
                        event.responseCode = MessageFormatter.parseIntFromMessageBytes(message.messageBytes);
                        eventBus.post(event);
                        break;
                    case SET_PASSWORD_COMMAND:
                        // Passes the parsed payload code as the result and leaves the stored
                        // password unchanged.
                        DataLoggerInterface.iDataLoggerCallback.onPasswordChange(MessageFormatter.parseIntFromMessageBytes(message.messageBytes));
                        break;
                }

                break;
        }

    }

    // "OK"
    public final byte[] byteArrayOK = new byte[]{(byte) 0x4F, (byte) 0x4B};


}
