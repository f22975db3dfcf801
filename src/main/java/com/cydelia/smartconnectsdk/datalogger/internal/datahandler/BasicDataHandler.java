/*
 * Builds request payloads for basic parameters, turns the logger's replies into typed values
 * delivered through the static DataLoggerInterface callback, and collects asynchronously decoded
 * trouble codes. handleMessage routes each reply by response type to sendPositiveResponse or
 * sendNegativeResponse, and the value it returns tells the caller whether a health-check result
 * arrived. A device-info reply is handled by how many device-info requests getBasicPidRequestData
 * has counted, and it can also set the VIN used for decoding. onDtcDecoded gathers results into
 * processedMilStatusAndDTC, reports them once the expected count is reached and then clears
 * dtcDecodingInProgress.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.datahandler;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.IDataLoggerCallback;
import com.cydelia.smartconnectsdk.datalogger.internal.connection.ConnectionManager;
import com.cydelia.smartconnectsdk.datalogger.internal.event.ConnectionStatusChangeEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.internal.util.HeartBeat;
import com.cydelia.smartconnectsdk.datalogger.internal.util.MessageFormatter;
import com.cydelia.smartconnectsdk.datalogger.model.DeviceInfo;
import com.cydelia.smartconnectsdk.datalogger.model.Message;
import com.cydelia.smartconnectsdk.datalogger.model.MilStatusAndDTC;
import com.cydelia.smartconnectsdk.dtc.DTCDecoderInterface;
import com.cydelia.smartconnectsdk.dtc.IDTCDecoderCallback;
import com.cydelia.smartconnectsdk.dtc.model.DTCInfo;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;

import org.greenrobot.eventbus.EventBus;

public class BasicDataHandler implements IDTCDecoderCallback {

    public static final String TAG = "BasicDataHandler";
    /**
     * The values 2 and 3 are compared against Message.request_response.
     */
    public static final int NEGATIVE_RESPONSE = 3;
    public static final int POSITIVE_RESPONSE = 2;
    /**
     * The values 0 and 1 are returned by handleMessage to its caller.
     */
    public static final int RECEIVED_HEATH_STATUS = 1;
    public static final int NO_ACTION_REQUIRED = 0;
    public EventBus eventBus = EventBus.getDefault();
    /**
     * Incremented each time a device-info request is built and never reset in this class; a
     * device-info reply goes to the heartbeat only while the count is exactly 1.
     */
    public int deviceInfoRequestCount = 0;
    public Context context;
    /**
     * Passed to the decoder; stays null unless setVinForDTCDecoding accepts a value.
     */
    public String mVin = null;
    /**
     * Target count for onDtcDecoded; of the constructors here, only the one taking a
     * MilStatusAndDTC sets it.
     */
    public int totalNumberOfDTCsToBeProcessed = 0;
    public int numOfDTCsProcessed = 0;
    public DTCDecoderInterface dtcInterface;
    /**
     * Receives each decoded DTCInfo, so it must be non-null before onDtcDecoded runs.
     */
    public MilStatusAndDTC processedMilStatusAndDTC;
    /**
     * While true, getBasicPidRequestData refuses current-DTC requests; onDtcDecoded clears it
     * after the last expected code.
     */
    public boolean dtcDecodingInProgress = false;

    public BasicDataHandler(Context context) {
        this.context = context;

        try {
            // If getInstance throws SdkNotAuthenticatedException, the error is logged and
            // dtcInterface stays null.
            dtcInterface = DTCDecoderInterface.getInstance(context, this);
        } catch (SdkNotAuthenticatedException e) {
            FileLog.e(TAG, "Exception in BasicDataHandler", e);
            e.printStackTrace();
        }
    }

    /**
     * Leaves context, dtcInterface and processedMilStatusAndDTC null; only the bus and the
     * in-progress flag are set.
     */
    public BasicDataHandler(EventBus eventBus, boolean dtcDecodingInProgress) {
        this.eventBus = eventBus;
        this.dtcDecodingInProgress = dtcDecodingInProgress;
    }

    /**
     * A negative health-check reply during health checking becomes a
     * STATE_CHECKING_HEALTH_STATUS_FAILED event; every other negative reply goes to
     * onBasicDataReceived with null data. A parsed code of 0 is replaced by -1, so the callback
     * never receives the 0 that the positive path uses for success.
     */
    private int sendNegativeResponse(Message message) {
        try {
            if (message.commandID == DataLoggerInterface.PID_HEALTH_CHECK && ConnectionManager.mConnectionState == DataLoggerInterface.STATE_CHECKING_HEALTH_STATUS) {
                Log.w(TAG, "Received Health Check Response. But Negative Response");
                ConnectionStatusChangeEvent event = new ConnectionStatusChangeEvent();
                event.connectionStatus = DataLoggerInterface.STATE_CHECKING_HEALTH_STATUS_FAILED;
                event.responseCode = MessageFormatter.parseIntFromMessageBytes(message.messageBytes);
                eventBus.post(event);
            } else {
                int reponseCode = MessageFormatter.parseIntFromMessageBytes(message.messageBytes);
                DataLoggerInterface.iDataLoggerCallback.onBasicDataReceived(reponseCode == 0 ? -1 : reponseCode, message.commandID, null);
            }

        } catch (Exception e) {
            // Any exception, including one from the callback, is logged together with the payload
            // in hex and then swallowed.
            FileLog.e(TAG, new StringBuilder("Exception in sendNegativeResponse---")
                    .append(e.getMessage())
                    .append(" ")
                    .append(MessageFormatter.getFormattedHexData(message.messageBytes))
                    .toString(), e);
        }
        return NO_ACTION_REQUIRED;
    }

    private int sendPositiveResponse(Message message) {

        // Data starts as the raw payload, so an unmatched command, or a health-check reply outside
        // health checking, is delivered as raw bytes.
        Object data = message.messageBytes;
        try {
            switch (message.commandID) {
                case DataLoggerInterface.PID_SUPPORTED_PIDS:
                    data = MessageFormatter.processPids(message.messageBytes);
                    break;
                case DataLoggerInterface.PID_VIN:
                    data = MessageFormatter.processVin(message.messageBytes);
                    break;
                case DataLoggerInterface.PID_DEVICE_INFO:
                    data = MessageFormatter.getFormattedDeviceInfo(message.messageBytes);
                    // For the first counted device-info request, the reply only seeds the
                    // heartbeat and returns early, with no callback to the app; later replies set
                    // the decoding VIN and fall through to the callback.
                    if (deviceInfoRequestCount == 1) {
                        HeartBeat.mDeviceInfo = (DeviceInfo) data;
                        new HeartBeat(context).sendHeartbeatMessage(HeartBeat.mDeviceInfo, true);
                        return NO_ACTION_REQUIRED;
                    } else {
                        DeviceInfo deviceInfo = (DeviceInfo) data;
                        setVinForDTCDecoding(deviceInfo.vin);
                    }
                    break;
                case DataLoggerInterface.PID_ODOMETER:
                    data = MessageFormatter.processOdometer(message.messageBytes);
                    break;
                case DataLoggerInterface.PID_HEALTH_CHECK:
                    // Only during health checking is this reply consumed here: it stores
                    // MessageFormatter.isBleap of the payload and returns RECEIVED_HEATH_STATUS
                    // without calling the callback.
                    if (ConnectionManager.mConnectionState == DataLoggerInterface.STATE_CHECKING_HEALTH_STATUS) {
                        DataLoggerInterface.isBleap = MessageFormatter.isBleap(message.messageBytes);
                        return RECEIVED_HEATH_STATUS;
                    }
                    break;
                case DataLoggerInterface.PID_CURRENT_DTC:
                    data = MessageFormatter.getFormattedDTCInfoList(message.messageBytes);
                    break;
                // Literal numbers share this switch with the named DataLoggerInterface constants,
                // so a constant equal to one of these literals would be a duplicate label and fail
                // to compile.
                case 1:
                    data = MessageFormatter.getFormattedMonitorStatus(message.messageBytes);
                    break;
                case 3:
                    data = MessageFormatter.getFormattedFuelSystem(message.messageBytes);
                    break;
                case 4:
                    data = MessageFormatter.getFormattedEngineLoad(message.messageBytes);
                    break;
                case 5:
                    data = MessageFormatter.getFormattedEngineCoolantTemp(message.messageBytes);
                    break;
                // Several adjacent numbers map to one formatter, and that formatter receives only
                // the payload, not the command number.
                case 6:
                case 7:
                case 8:
                case 9:
                    data = MessageFormatter.getFormattedFuelTrim(message.messageBytes);
                    break;
                case 10:
                    data = MessageFormatter.getFormattedFuelPressure(message.messageBytes);
                    break;
                case 11:
                    data = MessageFormatter.getFormattedIntakeManifoldPressure(message.messageBytes);
                    break;
                case 12:
                    data = MessageFormatter.getFormattedEngineRPM(message.messageBytes);
                    break;
                case 13:
                    data = MessageFormatter.getFormattedSpeed(message.messageBytes);
                    break;
                case 14:
                    data = MessageFormatter.getFormattedTimingAdvance(message.messageBytes);
                    break;
                case 15:
                    data = MessageFormatter.getFormattedIntakeAirTemp(message.messageBytes);
                    break;
                case 16:
                    data = MessageFormatter.getFormattedMAFRate(message.messageBytes);
                    break;

                case 17:
                    data = MessageFormatter.getFormattedThrottlePosition(message.messageBytes);
                    break;

                case 18:
                    data = MessageFormatter.getFormattedCommandedSecondaryAirStatus(message.messageBytes);
                    break;
                case 19:
                    data = MessageFormatter.getFormattedOxygenSensorsPresent(message.messageBytes);
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    data = MessageFormatter.getFormattedOxygenSensor(message.messageBytes);
                    break;
                case 28:
                    data = MessageFormatter.getFormattedOBDStandard(message.messageBytes);
                    break;
                case 29:
                    data = MessageFormatter.getFormattedOxygenSensorsPresent_4Banks(message.messageBytes);

                    break;
                case 30:
                    data = MessageFormatter.getFormattedAuxiliaryInputStatus(message.messageBytes);
                    break;
                case 31:
                    data = MessageFormatter.getFormattedEngineRunTime(message.messageBytes);
                    break;
                case 33:
                    data = MessageFormatter.getFormattedDistanceMIL(message.messageBytes);
                    break;
                case 34:
                    data = MessageFormatter.getFormattedFuelRailPressure(message.messageBytes);
                    break;
                case 35:
                    data = MessageFormatter.getFormattedFuelRailGaugePressure(message.messageBytes);
                    break;
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                    data = MessageFormatter.getFormattedFuelAirVoltageOxygenSensor(message.messageBytes);
                    break;
                case 44:
                    data = MessageFormatter.getFormattedCommandedEGR(message.messageBytes);
                    break;
                case 45:
                    data = MessageFormatter.getFormattedEGRError(message.messageBytes);
                    break;
                case 46:
                    data = MessageFormatter.getFormattedEvaporativePurge(message.messageBytes);
                    break;
                case 47:
                    data = MessageFormatter.getFormattedFuelLevel(message.messageBytes);
                    break;
                case 48:
                    data = MessageFormatter.getFormattedWarmUpsSinceCodesCleared(message.messageBytes);
                    break;
                case 49:
                    data = MessageFormatter.getFormattedDistanceTraveledSinceCodesCleared(message.messageBytes);
                    break;
                case 50:
                    data = MessageFormatter.getFormattedEvapSystemVaporPressure(message.messageBytes);
                    break;
                case 51:
                    data = MessageFormatter.getFormattedBarometricPressure(message.messageBytes);
                    break;
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                    data = MessageFormatter.getFormattedFuelAirCurrentOxygenSensor(message.messageBytes);
                    break;
                case 60:
                case 61:
                case 62:
                case 63:
                    data = MessageFormatter.getFormattedCatalystTemperatureSensor(message.messageBytes);
                    break;
                case 66:
                    data = MessageFormatter.getFormattedControlModuleVoltage(message.messageBytes);
                    break;
                case 67:
                    data = MessageFormatter.getFormattedAbsoluteLoadValue(message.messageBytes);
                    break;
                case 68:
                    data = MessageFormatter.getFormattedFuelAirCommandedEquivalenceRatio(message.messageBytes);
                    break;
                case 69:
                    data = MessageFormatter.getFormattedRelativeThrottlePosition(message.messageBytes);
                    break;
                case 70:
                    data = MessageFormatter.getFormattedAmbientAirTemperature(message.messageBytes);
                    break;
                case 91:
                    data = MessageFormatter.getFormattedHybridBatteryPackRemainingLife(message.messageBytes);
                    break;
                case 92:
                    data = MessageFormatter.getFormattedEngineOilTemperature(message.messageBytes);
                    break;
                case 94:
                    data = MessageFormatter.getFormattedEngineFuelRate(message.messageBytes);
                    break;
                case DataLoggerInterface.PID_BATTERY_VOLTAGE:
                    data = MessageFormatter.getFormattedBatteryVoltage(message.messageBytes);
                    break;
                case DataLoggerInterface.PID_TPMS:
                    data = MessageFormatter.getFormattedTPMS(message.messageBytes);
                    break;
                case 78:
                    data = MessageFormatter.getFormattedTimeSinceTroubleCodesCleared(message.messageBytes);
                    break;
                case 81:
                    data = MessageFormatter.getFormattedFuelType(message.messageBytes);
                    break;
                case 77:
                    data = MessageFormatter.getFormattedTimeRunWithMilOn(message.messageBytes);
                    break;
                case DataLoggerInterface.PID_GPS:
                    data = MessageFormatter.getFormattedGPS(message.messageBytes);
                    break;
            }
        } catch (Exception e) {
            // When a formatter throws, data keeps its prior value, normally the raw bytes, and the
            // callback still reports code 0.
            FileLog.e(TAG, "Exception", e);
        }
        DataLoggerInterface.iDataLoggerCallback.onBasicDataReceived(0, message.commandID, data);
        return NO_ACTION_REQUIRED;
    }

    /**
     * While decoding is in progress, a current-DTC request is answered at once with
     * DTC_DECODING_ALREADY_IN_PROGRESS and null is returned, so callers must handle null.
     * Otherwise the result is "[5,1,N]", e.g. command 12 gives "[5,1,12]".
     */
    public byte[] getBasicPidRequestData(int basicPidCommand) {
        if (basicPidCommand == DataLoggerInterface.PID_DEVICE_INFO) {
            deviceInfoRequestCount = deviceInfoRequestCount + 1;
        }
        if (dtcDecodingInProgress && basicPidCommand == DataLoggerInterface.PID_CURRENT_DTC) {
            DataLoggerInterface.iDataLoggerCallback.onBasicDataReceived(IDataLoggerCallback.DTC_DECODING_ALREADY_IN_PROGRESS, DataLoggerInterface.PID_CURRENT_DTC, null);
            return null;
        } else {
            StringBuilder strBuilder = new StringBuilder("[");
            strBuilder.append("5,1,".concat(String.valueOf(basicPidCommand)));
            strBuilder.append("]");
            return strBuilder.toString().getBytes();
        }
    }

    public byte[] getHealthStatusRequestData() {
        // The health check uses the same request format and also passes through the in-progress
        // and device-info checks.
        return getBasicPidRequestData(DataLoggerInterface.PID_HEALTH_CHECK);
    }

    /**
     * Returns RECEIVED_HEATH_STATUS only for a positive health-check reply during health checking,
     * and NO_ACTION_REQUIRED otherwise; unknown response types are only logged.
     */
    public int handleMessage(Message message) {
        int result;
        switch (message.request_response) {
            case POSITIVE_RESPONSE:
                result = sendPositiveResponse(message);
                break;
            case NEGATIVE_RESPONSE:
                result = sendNegativeResponse(message);
                break;
            default:
                FileLog.e(TAG, new StringBuilder("Unknown Response Code from DataLogger. Response Code:")
                        .append(message.request_response)
                        .append(" \nchannel:")
                        .append(message.channelID)
                        .append(" \ncommand:")
                        .append(message.commandID)
                        .toString());
                result = NO_ACTION_REQUIRED;
                break;
        }
        return result;
    }

    @Override
    public void onDtcDecoded(DTCInfo dtcInfo) {
        processedMilStatusAndDTC.dtcInfoList.add(dtcInfo);
        numOfDTCsProcessed++;

        if (numOfDTCsProcessed == totalNumberOfDTCsToBeProcessed) {
            DataLoggerInterface.iDataLoggerCallback.onBasicDataReceived(0, DataLoggerInterface.PID_CURRENT_DTC, processedMilStatusAndDTC);
            numOfDTCsProcessed = 0;
            dtcDecodingInProgress = false;
        }
    }

    /**
     * Keeps a VIN only when it is not "NOT AVAILABLE" and is longer than 15 characters, e.g. 17
     * characters are kept and 15 give null; a null vin throws NullPointerException.
     */
    public void setVinForDTCDecoding(String vin) {

        if (vin.equals("NOT AVAILABLE") || vin.length() <= 15) {
            mVin = null;
        } else {
            mVin = vin;
        }
    }

    public BasicDataHandler(DTCDecoderInterface dtcInterface, MilStatusAndDTC processedMilStatusAndDTC) {
        this.dtcInterface = dtcInterface;
        this.processedMilStatusAndDTC = processedMilStatusAndDTC;
        // Sets the target to the size of the list at construction time.
        totalNumberOfDTCsToBeProcessed = processedMilStatusAndDTC.dtcInfoList.size();
    }

    /**
     * Calls decodeDTC off the main thread with the current mVin; the decoder was created with this
     * handler as its callback.
     */
    public class GetDataFromMitchellEndPoint extends AsyncTask<String, Void, Void> {

        @Override
        public Void doInBackground(String... strings) {
            // Needs at least one argument, otherwise strings[0] throws.
            dtcInterface.decodeDTC(mVin, strings[0]);
            return null;
        }
    }


}
