package com.cydelia.smartconnectsdk.tpms;

import app.logging.LogHelper;

import android.content.Context;

import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.cydelia.smartconnectsdk.bluetooth.BluetoothInterface;
import com.cydelia.smartconnectsdk.bluetooth.internal.BluetoothScanner;
import com.cydelia.smartconnectsdk.datalogger.internal.util.MessageFormatter;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;
import com.cydelia.smartconnectsdk.tpms.internal.dao.TpmsSharedPreferencesDao;
import com.cydelia.smartconnectsdk.tpms.internal.event.TPMSDataEvent;
import com.cydelia.smartconnectsdk.tpms.model.TpmsElement;

import hugo.weaving.DebugLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TPMSInterface {
    /**
     * Interface for the TPMS component of the SDK.
     * Used for doing various TPMS related operations.
     * Implement ITPMSDataCallback to get info from TPMS sensors.
     */
    public BluetoothScanner bluetoothScanner;
    public static final int FRONT_LEFT_TIRE = 1;
    public static final int FRONT_RIGHT_TIRE = 2;
    public static final int REAR_LEFT_TIRE = 3;
    public static final int REAR_RIGHT_TIRE = 4;
    public static final String TAG = TPMSInterface.class.getName();
    public ArrayList<TpmsElement> tpmsElements = new ArrayList<>();
    public TpmsSharedPreferencesDao tpmsSharedPreferencesDao;
    public ITPMSDataCallback iTpmsDataCallback;
    public BluetoothInterface bluetoothInterface;
    public static TPMSInterface tpmsInterface;

    public TPMSInterface(Context context, BluetoothInterface bluetoothInterface,ITPMSDataCallback iTpmsDataCallback) {
        this.bluetoothInterface = bluetoothInterface;
        // Registering with EventBus here is what delivers onTPMSDataEvent; this singleton is never
        // unregistered.
        EventBus.getDefault().register(this);
        this.iTpmsDataCallback = iTpmsDataCallback;
        this.bluetoothScanner = BluetoothScanner.getInstance(bluetoothInterface.getBluetoothAdapter());
        this.tpmsSharedPreferencesDao = new TpmsSharedPreferencesDao(context);
        tpmsElements = this.tpmsSharedPreferencesDao.getTPMSElements();
    }


    public static TPMSInterface getInstance(Context context, BluetoothInterface bluetoothInterface, ITPMSDataCallback iTpmsDataCallback) throws IllegalArgumentException, SdkNotAuthenticatedException {
        /*
        Validate Authentication
         */
        if (!AuthInterface.isAuthenticationValid(context)) {
            throw AuthInterface.getLastKnownValidationException();
        }
        // Later calls return the first instance and ignore their arguments.
        if (tpmsInterface == null) {
            if (bluetoothInterface == null || iTpmsDataCallback == null) {
                throw new IllegalArgumentException("Argument passed is null or invalid");
            }
            tpmsInterface = new TPMSInterface(context, bluetoothInterface,iTpmsDataCallback);
        }
        return tpmsInterface;
    }

    @DebugLog
    private Integer getTirePositionFromTpmsID(String elementID) {
        for (int i = 0; i < tpmsElements.size(); i++) {
            TpmsElement tpmsElement = tpmsElements.get(i);
            if (tpmsElement.tpmsID.equals(elementID)) {
                return tpmsElement.tirePosition;
            }
        }
        // -1 means the ID is not registered.
        return -1;
    }

    /**
     * This constructor neither registers with EventBus nor loads saved sensors, so it starts with
     * an empty list and no data events.
     */
    public TPMSInterface(BluetoothInterface bluetoothInterface, ITPMSDataCallback iTpmsDataCallback, BluetoothScanner bluetoothScanner, TpmsSharedPreferencesDao tpmsSharedPreferencesDao) {
        this.bluetoothInterface = bluetoothInterface;
        this.iTpmsDataCallback = iTpmsDataCallback;
        this.bluetoothScanner = bluetoothScanner;
        this.tpmsSharedPreferencesDao = tpmsSharedPreferencesDao;
    }

    /**
     * Use this function to get a list of Registered TPMS sensors.
     *
     * @return list of TpmsElement
     */
    public ArrayList<TpmsElement> getRegisteredTPMSInfo() {
        // A shallow copy keeps callers from changing the list itself, but the TpmsElement objects
        // are shared.
        return (ArrayList<TpmsElement>) tpmsElements.clone();
    }

    /**
     * Use this function to find if a TPMS is registered or not for a particular TirePosition
     *
     * @param tirePosition Any one of the following values are allowed
     *                     TPMSInterface.FRONT_LEFT_TIRE
     *                     TPMSInterface.FRONT_RIGHT_TIRE
     *                     TPMSInterface.REAR_LEFT_TIRE
     *                     TPMSInterface.REAR_RIGHT_TIRE
     * @return boolean True if registered else False
     */
    public boolean isTirePositionRegistered(Integer tirePosition) {
        for (int i = 0; i < tpmsElements.size(); i++) {
            TpmsElement element = tpmsElements.get(i);
            if (element.tirePosition.equals(tirePosition)) {
                return true;
            }
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @DebugLog
    public void onTPMSDataEvent(TPMSDataEvent tPMSDataEvent) {
        String message = LogHelper.newLogBuilder("New TPMS Data device:")
                .append(tPMSDataEvent.tpmsDeviceName)
                .append("\n")
                .append("Data:")
                .append(MessageFormatter.getFormattedHexData(tPMSDataEvent.data))
                .toString();

        byte[] data = tPMSDataEvent.data;

        // Frames shorter than 25 bytes are ignored, since bytes 11 through 22 are read below.
        if (data.length >= 25) {

            // The temperature byte is offset by 55, so a byte of 80 gives 25.
            int temperature = MessageFormatter.byteToInt(data[13]) - 55;

            // The pressure byte is scaled by 1.572 * 2 and then by 0.145037738007, e.g. 100 gives
            // about 45.6 psi.
            double pressurePsi = MessageFormatter.byteToInt(tPMSDataEvent.data[12]) * 1.572 * 2 * 0.145037738007;

            // The voltage byte is scaled by 0.11 with 1.22 added, so 20 gives 3.42.
            double voltage = (MessageFormatter.byteToInt(tPMSDataEvent.data[11]) * 0.11) + 1.22;
            // The sensor ID is bytes 22, 21 and 20 joined as hex in that order, which must match
            // the tpmsID stored by registerTPMS.
            String tpmsID = MessageFormatter.getFormattedHexDataNoSpace(new byte[]{tPMSDataEvent.data[22]}) +
                    MessageFormatter.getFormattedHexDataNoSpace(new byte[]{tPMSDataEvent.data[21]}) +
                    MessageFormatter.getFormattedHexDataNoSpace(new byte[]{tPMSDataEvent.data[20]});

            Integer tirePosition = getTirePositionFromTpmsID(tpmsID);
            // Data from unregistered sensors is dropped without a callback.
            if (tirePosition != -1) {
                iTpmsDataCallback.onTpmsData(tirePosition, voltage, pressurePsi, temperature);
            }

            message = "Temperature:" + temperature + "\n" +
                    "Pressure:" + pressurePsi + "\n" +
                    "Voltage:" + voltage + "\n" +
                    "DeviceName:" + tpmsID + "\n" +
                    "TirePosition:" + tirePosition;
        }
    }

    /**
     * This function will be used to RegisterTPMS for a particular tire position.
     * Any existing TPMS already registered will be overridden.
     *
     * @param tirePosition one of the following values are allowed
     *                     TPMSInterface.FRONT_LEFT_TIRE
     *                     TPMSInterface.FRONT_RIGHT_TIRE
     *                     TPMSInterface.REAR_LEFT_TIRE
     *                     TPMSInterface.REAR_RIGHT_TIRE
     * @param tpmsID This id represents the TPMS Id of the TPMS sensor which is the last 3 bytes (6 Hex characters) of the TPMS address.
     */

    public void registerTPMS(Integer tirePosition, String tpmsID) {
        boolean exists = false;
        for (int i = 0; i < tpmsElements.size(); i++) {
            // Only one sensor is kept per tire position; registering again overwrites its ID.
            if (tpmsElements.get(i).tirePosition.equals(tirePosition)) {
                TpmsElement tpmsElement = tpmsElements.get(i);
                tpmsElement.tpmsID = tpmsID;
                exists = true;
                break;
            }
        }
        if (!exists) {
            tpmsElements.add(new TpmsElement(tirePosition, tpmsID));
        }
        // The whole list is saved after every change so it matches what the constructor loads.
        tpmsSharedPreferencesDao.saveTpmsSensors(tpmsElements);
    }

    /**
     * Passes the scan flag to the Bluetooth scanner to scan for TPMS data.
     * Data is delivered via the {@link ITPMSDataCallback} interface.
     *
     * @return false if Bluetooth is disabled, true otherwise.
     */
    public boolean scanDataFromTpms(boolean startScan) {
        if (bluetoothInterface.isBluetoothEnabled()) {
            bluetoothScanner.scanForTpms(startScan);
            return true;
        }
        return false;
    }

    /**
     * This function can be used to UnRegister a TPMS for a particular tire position.
     *
     * @param tirePosition one of the following values are allowed
     *                     TPMSInterface.FRONT_LEFT_TIRE
     *                     TPMSInterface.FRONT_RIGHT_TIRE
     *                     TPMSInterface.REAR_LEFT_TIRE
     *                     TPMSInterface.REAR_RIGHT_TIRE
     */
    public void unRegisterTpms(Integer tirePosition) {
        for (int i = 0; i < tpmsElements.size(); i++) {
            TpmsElement tpmsElement = tpmsElements.get(i);
            if (tpmsElement.tirePosition.equals(tirePosition)) {
                // Only the first match is removed, and the list is saved only if something was
                // removed.
                tpmsElements.remove(i);
                tpmsSharedPreferencesDao.saveTpmsSensors(tpmsElements);
                return;
            }
        }
    }
}
