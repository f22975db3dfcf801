package com.cydelia.smartconnectsdk.datalogger.internal.datahandler;

import com.cydelia.smartconnectsdk.bleap.BleapInterface;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.model.Message;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Channel 9 (customization): Wi-Fi networks and FOTA. Requests are
 * "[9,1,<cmd>,<n>,<field1>,...,<fieldn>]". The logger replies "[9,2,<cmd>,<n>,<field1>,...]" on
 * success or "[9,3,<cmd>,1,<code>]" on failure. Every reply carries the count n (0 when no field
 * follows): channel 9 messageBytes is everything after "9,r,c,", i.e. "<n>,<field1>,...".
 * Fields are sent as given, so a value containing a comma reads as two fields.
 *
 * cmd  request fields                   success reply fields   callback
 * 1    none: "[9,1,1,0]"                <ssid1>,...,<ssidn>    onWifiList(ssids); a failure gives an empty list
 * 2    <ssid>,<password>,<securityType> none: "[9,2,2,0]"      onWifiAdded(true), failure onWifiAdded(false)
 * 3    <ssid>,<password>                none: "[9,2,3,0]"      onWifiDeleted(true), failure onWifiDeleted(false)
 * 4    <fileName>                       <status>,<detail>      onBleapFotaResponse(true, {status, detail}),
 *                                                              failure onBleapFotaResponse(false, {code})
 * Command 4 tells the logger a firmware file is ready in Downloads/DLDATA; the logger then reads
 * it in chunks over channel 3 (FTPDataHandler.getFOTA) and may reply to command 4 several times.
 * The app reads status "0" with detail "65" as a finished update, status "0" with any other
 * detail, or "2" with anything but "106", as a failed one, and ignores other pairs.
 */
public class CustomizationDataHandler {
    public static final String TAG = CustomizationDataHandler.class.getSimpleName();
    public final int POSITIVE_RESPONSE = 2;
    public final int WIFI_LIST_COMMAND = 1;
    public final int ADD_WIFI_COMMAND = 2;
    public final int DELETE_WIFI_COMMAND = 3;
    public final int FOTA_FILE_COMMAND = 4;

    public byte[] getWifiList() {
        return "[9,1,1,0]".getBytes();
    }

    public byte[] addWifiNetwork(String ssid, String password, String securityType) {
        return ("[9,1,2,3," + ssid + "," + password + "," + securityType + "]").getBytes();
    }

    public byte[] deleteWifiNetwork(String ssid, String password) {
        return ("[9,1,3,2," + ssid + "," + password + "]").getBytes();
    }

    public byte[] getFotaFile(String fileName) {
        return ("[9,1,4,1," + fileName + "]").getBytes();
    }

    // Drops the leading count from "<n>,<field1>,...", e.g. "2,0,65" gives {"0", "65"}.
    private String[] getReplyFields(Message message) {
        String[] values = new String(message.messageBytes).split(",");
        return Arrays.copyOfRange(values, 1, values.length);
    }

    public void handleMessage(Message message) {
        boolean success = message.request_response == POSITIVE_RESPONSE;
        String[] fields = getReplyFields(message);
        switch (message.commandID) {
            case WIFI_LIST_COMMAND:
                DataLoggerInterface.iDataLoggerCallback.onWifiList(success ? new ArrayList<>(Arrays.asList(fields)) : new ArrayList<String>());
                break;
            case ADD_WIFI_COMMAND:
                DataLoggerInterface.iDataLoggerCallback.onWifiAdded(success);
                break;
            case DELETE_WIFI_COMMAND:
                DataLoggerInterface.iDataLoggerCallback.onWifiDeleted(success);
                break;
            case FOTA_FILE_COMMAND:
                if (BleapInterface.iBleapCallback != null) {
                    BleapInterface.iBleapCallback.onBleapFotaResponse(success, fields);
                }
                break;
            default:
                FileLog.e(TAG, "Unknown Command. Command ID:" + message.commandID);
        }
    }
}
