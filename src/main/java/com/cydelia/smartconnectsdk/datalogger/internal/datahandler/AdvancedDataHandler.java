/*
 * Builds bracketed, comma-separated command strings that register, erase and read data PIDs and
 * event PIDs, and turns the device's replies into calls on
 * DataLoggerInterface.iDataLoggerCallback. handleMessage dispatches each incoming Message by
 * commandID: register and erase replies become a response code, while data replies are split on
 * commas and each value is decoded by a MessageFormatter routine chosen by its PID. The one piece
 * of shared state is dPidAndRegisteredPidsMap, which getRegisterDPidData fills and
 * handleDPidDataCommand reads. A data PID must therefore be registered through this same instance
 * before its data replies arrive.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.datahandler;

import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.internal.util.MessageFormatter;
import com.cydelia.smartconnectsdk.datalogger.model.Message;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;

public class AdvancedDataHandler {
    public static final String TAG = AdvancedDataHandler.class.getSimpleName();
    /**
     * These are the values of Message.request_response that mark a reply as accepted or rejected;
     * the two data handlers ignore any other value.
     */
    public final int POSITIVE_RESPONSE = 2;
    public final int NEGATIVE_RESPONSE = 3;
    /**
     * These command IDs are matched against Message.commandID in handleMessage, and the same
     * numbers form the third field of the outgoing strings, e.g. the 1 in "[6,1,1,...".
     */
    public final int DPID_REGISTER_COMMAND = 1;
    public final int DPID_DATA_COMMAND = 2;
    public final int DPID_ERASE_COMMAND = 3;
    public final int EPID_REGISTER_COMMAND = 4;
    public final int EPID_ERASE_COMMAND = 5;
    public final int EPID_DATA_COMMAND = 6;


    /**
     * Maps each data PID to the list of PIDs registered under it, in the order they were sent. The
     * value at position i of a data reply belongs to list entry i-2. Registering the same data PID
     * again replaces its list.
     */
    public HashMap<Integer, ArrayList<Integer>> dPidAndRegisteredPidsMap = new HashMap<>();

    // Appends each PID as ",<pid>" and closes the command with "]"
    private String appendPids(ArrayList<Integer> pids) {
        // For [4,12] this yields ",4,12]"; an empty list yields just "]".
        String pidsText = "";
        for (int pid : pids) {
            pidsText = pidsText + "," + pid;
        }
        return pidsText + "]";
    }

    /**
     * On a positive reply the payload holds the data PID the reply refers to; any other reply
     * gives -1, because its payload is an error code.
     */
    private int getResponseDPid(Message message) {
        if (message.request_response == POSITIVE_RESPONSE) {
            return MessageFormatter.parseIntFromMessageBytes(message.messageBytes);
        } else {
            return -1;
        }
    }

    /**
     * This mirrors getResponseDPid: 0 means success, and any reply that is not positive has its
     * payload parsed as the device's error code.
     */
    private int getResponseCode(Message message) {
        if (message.request_response == POSITIVE_RESPONSE) {
            return 0;
        } else {
            return MessageFormatter.parseIntFromMessageBytes(message.messageBytes);
        }
    }

    private void handleDPidDataCommand(Message message) {
        String responseData = new String(message.messageBytes);
        HashMap<Integer, Object> dPidDataMap = new HashMap<>();
        Integer pid;
        if (message.request_response == POSITIVE_RESPONSE) {
            // A positive reply reads "<dPid>,<field>,<v1>,...,<vn>". values[0] is the data PID,
            // values[1] is not used, and values[2] onward line up one-to-one with the registered
            // PID list.
            String[] values = responseData.split(",");
            pid = MessageFormatter.parseIntFromString(values[0]);
            ArrayList<Integer> dPidAndRegisteredPids = dPidAndRegisteredPidsMap.get(pid);
            // Reports code -1 with an empty map when this data PID was never registered here or
            // the value count disagrees. For example, three registered PIDs require values.length
            // of 5.
            if (dPidAndRegisteredPids == null || dPidAndRegisteredPids.size() != (values.length - 2)) {
                DataLoggerInterface.iDataLoggerCallback.onDataPidDataReceived(-1, pid, dPidDataMap);
                return;
            }
            for (int i = 2; i < values.length; i++) {
                Object dPidData;
                try {
                    // Format each value according to the PID it was registered for
                    int dataPid = dPidAndRegisteredPids.get(i - 2);
                    // The registered PID selects the formatter. Runs of PIDs share one routine
                    // (6–9, 20–27, 36–43, 52–59, 60–63), and a PID with no case keeps its raw
                    // bytes.
                    switch (dataPid) {
                        case 1:
                            dPidData = MessageFormatter.getFormattedMonitorStatus(values[i].getBytes());
                            break;
                        case 3:
                            dPidData = MessageFormatter.getFormattedFuelSystem(values[i].getBytes());
                            break;
                        case 4:
                            dPidData = MessageFormatter.getFormattedEngineLoad(values[i].getBytes());
                            break;
                        case 5:
                            dPidData = MessageFormatter.getFormattedEngineCoolantTemp(values[i].getBytes());
                            break;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            dPidData = MessageFormatter.getFormattedFuelTrim(values[i].getBytes());
                            break;
                        case 10:
                            dPidData = MessageFormatter.getFormattedFuelPressure(values[i].getBytes());
                            break;
                        case 11:
                            dPidData = MessageFormatter.getFormattedIntakeManifoldPressure(values[i].getBytes());
                            break;
                        case 12:
                            dPidData = MessageFormatter.getFormattedEngineRPM(values[i].getBytes());
                            break;
                        case 13:
                            dPidData = MessageFormatter.getFormattedSpeed(values[i].getBytes());
                            break;
                        case 14:
                            dPidData = MessageFormatter.getFormattedTimingAdvance(values[i].getBytes());
                            break;
                        case 15:
                            dPidData = MessageFormatter.getFormattedIntakeAirTemp(values[i].getBytes());
                            break;
                        case 16:
                            dPidData = MessageFormatter.getFormattedMAFRate(values[i].getBytes());
                            break;
                        case 17:
                            dPidData = MessageFormatter.getFormattedThrottlePosition(values[i].getBytes());
                            break;
                        case 18:
                            dPidData = MessageFormatter.getFormattedCommandedSecondaryAirStatus(values[i].getBytes());
                            break;
                        case 19:
                            dPidData = MessageFormatter.getFormattedOxygenSensorsPresent(values[i].getBytes());
                            break;
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                            dPidData = MessageFormatter.getFormattedOxygenSensor(values[i].getBytes());
                            break;
                        case 28:
                            dPidData = MessageFormatter.getFormattedOBDStandard(values[i].getBytes());
                            break;
                        case 29:
                            dPidData = MessageFormatter.getFormattedOxygenSensorsPresent_4Banks(values[i].getBytes());
                            break;
                        case 30:
                            dPidData = MessageFormatter.getFormattedAuxiliaryInputStatus(values[i].getBytes());
                            break;
                        case 31:
                            dPidData = MessageFormatter.getFormattedEngineRunTime(values[i].getBytes());
                            break;
                        case 33:
                            dPidData = MessageFormatter.getFormattedDistanceMIL(values[i].getBytes());
                            break;
                        case 34:
                            dPidData = MessageFormatter.getFormattedFuelRailPressure(values[i].getBytes());
                            break;
                        case 35:
                            dPidData = MessageFormatter.getFormattedFuelRailGaugePressure(values[i].getBytes());
                            break;
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                            dPidData = MessageFormatter.getFormattedFuelAirVoltageOxygenSensor(values[i].getBytes());
                            break;
                        case 44:
                            dPidData = MessageFormatter.getFormattedCommandedEGR(values[i].getBytes());
                            break;
                        case 45:
                            dPidData = MessageFormatter.getFormattedEGRError(values[i].getBytes());
                            break;
                        case 46:
                            dPidData = MessageFormatter.getFormattedEvaporativePurge(values[i].getBytes());
                            break;
                        case 47:
                            dPidData = MessageFormatter.getFormattedFuelLevel(values[i].getBytes());
                            break;
                        case 48:
                            dPidData = MessageFormatter.getFormattedWarmUpsSinceCodesCleared(values[i].getBytes());
                            break;
                        case 49:
                            dPidData = MessageFormatter.getFormattedDistanceTraveledSinceCodesCleared(values[i].getBytes());
                            break;
                        case 50:
                            dPidData = MessageFormatter.getFormattedEvapSystemVaporPressure(values[i].getBytes());
                            break;
                        case 51:
                            dPidData = MessageFormatter.getFormattedBarometricPressure(values[i].getBytes());
                            break;
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                            dPidData = MessageFormatter.getFormattedFuelAirCurrentOxygenSensor(values[i].getBytes());
                            break;
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                            dPidData = MessageFormatter.getFormattedCatalystTemperatureSensor(values[i].getBytes());
                            break;
                        case 66:
                            dPidData = MessageFormatter.getFormattedControlModuleVoltage(values[i].getBytes());
                            break;
                        case 67:
                            dPidData = MessageFormatter.getFormattedAbsoluteLoadValue(values[i].getBytes());
                            break;
                        case 68:
                            dPidData = MessageFormatter.getFormattedFuelAirCommandedEquivalenceRatio(values[i].getBytes());
                            break;
                        case 69:
                            dPidData = MessageFormatter.getFormattedRelativeThrottlePosition(values[i].getBytes());
                            break;
                        case 70:
                            dPidData = MessageFormatter.getFormattedAmbientAirTemperature(values[i].getBytes());
                            break;
                        case 77:
                            dPidData = MessageFormatter.getFormattedTimeRunWithMilOn(values[i].getBytes());
                            break;
                        case 78:
                            dPidData = MessageFormatter.getFormattedTimeSinceTroubleCodesCleared(values[i].getBytes());
                            break;
                        case 81:
                            dPidData = MessageFormatter.getFormattedFuelType(values[i].getBytes());
                            break;
                        case 91:
                            dPidData = MessageFormatter.getFormattedHybridBatteryPackRemainingLife(values[i].getBytes());
                            break;
                        case 92:
                            dPidData = MessageFormatter.getFormattedEngineOilTemperature(values[i].getBytes());
                            break;
                        case 94:
                            dPidData = MessageFormatter.getFormattedEngineFuelRate(values[i].getBytes());
                            break;
                        case DataLoggerInterface.PID_DEVICE_INFO:
                            dPidData = MessageFormatter.getFormattedDeviceInfo(values[i].getBytes());
                            break;
                        case DataLoggerInterface.PID_GPS:
                            dPidData = MessageFormatter.getFormattedGPS(values[i].getBytes());
                            break;
                        default:
                            dPidData = values[i].getBytes();
                            break;
                    }
                } catch (Exception e) {
                    // A formatter failure does not drop the value: it is logged and the raw bytes
                    // are stored instead, so every registered position still yields a map entry.
                    FileLog.e(TAG, "Exception", e);
                    dPidData = values[i].getBytes();
                }
                // The map is keyed by the registered PID, so if that list contains a PID twice,
                // the later value overwrites the earlier one.
                dPidDataMap.put(dPidAndRegisteredPids.get(i - 2), dPidData);
            }
            // Code 0 tells the callback the map holds decoded data.
            DataLoggerInterface.iDataLoggerCallback.onDataPidDataReceived(0, pid, dPidDataMap);
        } else if (message.request_response == NEGATIVE_RESPONSE) {
            // On rejection the payload is the error code and no data PID is known, so -1 is passed
            // along with the empty map.
            int responseCode = MessageFormatter.parseIntFromMessageBytes(message.messageBytes);
            DataLoggerInterface.iDataLoggerCallback.onDataPidDataReceived(responseCode, -1, dPidDataMap);
        }
    }

    private void handleEPidDataCommand(Message message) {
        byte[] epidData = message.messageBytes;
        Object data = null;
        int ePid = 0;
        if (message.request_response == POSITIVE_RESPONSE) {
            // A positive event reply reads "<ePid>,<field>,<data>". Only the first two commas are
            // searched, so the data bytes after them may themselves contain commas. For example,
            // "7,0,ABC" gives ePid 7 and data "ABC".
            int sepPos = ArrayUtils.indexOf(epidData, (byte) ',');
            ePid = MessageFormatter.parseIntFromMessageBytes(ArrayUtils.subarray(epidData, 0, sepPos));
            sepPos = ArrayUtils.indexOf(epidData, (byte) ',', sepPos + 1);
            epidData = ArrayUtils.subarray(epidData, sepPos + 1, epidData.length);
            // data starts as the raw byte slice, so an ePid with no matching case is delivered
            // undecoded.
            data = epidData;
            try {
                // Impact and cornering events share one parser; unlisted ePids leave data as raw
                // bytes.
                switch (ePid) {
                    case DataLoggerInterface.PID_EVENT_HARD_BRAKING:
                        data = MessageFormatter.getHardBrakingData(epidData);
                        break;
                    case DataLoggerInterface.PID_EVENT_HARD_ACCEL:
                        data = MessageFormatter.getHardAccelData(epidData);
                        break;
                    case DataLoggerInterface.PID_EVENT_IDLING:
                        data = MessageFormatter.getIdlingData(epidData);
                        break;
                    case DataLoggerInterface.PID_EVENT_TRIP_FUEL_CONSUMED:
                        data = MessageFormatter.getFuelConsumedEvent(epidData);
                        break;
                    case DataLoggerInterface.PID_EVENT_TRIP_START:
                        data = MessageFormatter.getTripStart(epidData);
                        break;
                    case DataLoggerInterface.PID_EVENT_TRIP_END:
                        data = MessageFormatter.getTripEnd(epidData);
                        break;
                    case DataLoggerInterface.PID_EVENT_IMPACT_EVENT:
                    case DataLoggerInterface.PID_EVENT_CORNERING:
                        data = MessageFormatter.getImpactEvent(epidData);
                        break;
                    case DataLoggerInterface.PID_EVENT_MIL_INFO:
                        data = MessageFormatter.getMILInfoEvent(epidData);
                        break;
                    case DataLoggerInterface.PID_EVENT_CONNECT_DISCONNECT:
                        data = MessageFormatter.getConnect_DisconnectEvent(epidData);
                        break;
                    case DataLoggerInterface.PID_EVENT_DEVICE_HEALTH:
                        data = MessageFormatter.getDeviceHealthEvent(epidData);
                        break;
                    case DataLoggerInterface.PID_EVENT_BATTERY_METRICS:
                        data = MessageFormatter.getBatteryMetrics(epidData);
                        break;
                }
            } catch (Exception e) {
                // data is reassigned only when a formatter returns, so after a failure the
                // callback still receives the raw byte slice.
                FileLog.e(TAG, "Exception in formatting ePid Data", e);
            }

            DataLoggerInterface.iDataLoggerCallback.onEventPidDataReceived(0, ePid, data);
        } else if (message.request_response == NEGATIVE_RESPONSE) {
            int responseCode = MessageFormatter.parseIntFromMessageBytes(message.messageBytes);
            // On rejection ePid is still 0 and data is still null, because both are set only in
            // the positive branch.
            DataLoggerInterface.iDataLoggerCallback.onEventPidDataReceived(responseCode, ePid, data);
        }
    }

    public byte[] getEraseEPidData(ArrayList<Integer> pidsToErase) {
        // Builds "[6,1,5,<count>,<pids>]": [20,21] gives "[6,1,5,2,20,21]", and an empty list
        // gives "[6,1,5,0]".
        String strMessage = "[6,1,5,";
        strMessage += pidsToErase.size();
        strMessage += appendPids(pidsToErase);
        return strMessage.getBytes();
    }

    public byte[] getRegisterDPidData(int pidToRegister, ArrayList<Integer> registeredPids) {
        String strMessage = "[6,1,1,";

        // The count also covers the data PID and the 0 field. Data PID 200 with [12,13] gives
        // "[6,1,1,4,200,0,12,13]".
        strMessage += registeredPids.size() + 2;
        strMessage += ",";
        strMessage += pidToRegister;
        strMessage += ",";
        strMessage += 0;
        strMessage += appendPids(registeredPids);
        // The caller's list is stored as the same object, so later changes to it change how data
        // replies are matched. The entry is recorded before any reply, and nothing in this class
        // removes it, including the erase path.
        dPidAndRegisteredPidsMap.put(pidToRegister, registeredPids);
        return strMessage.getBytes();
    }

    public byte[] getRegisterEPidData(ArrayList<Integer> pidsToRegister) {
        // This uses the same layout as the erase form, with command 4: [30,31] gives
        // "[6,1,4,2,30,31]".
        String strMessage = "[6,1,4,";
        strMessage = strMessage + pidsToRegister.size();
        strMessage += appendPids(pidsToRegister);
        return strMessage.getBytes();
    }

    public byte[] getEraseDPidData(int dPid) {
        String strMessage = "[6,1,3,";
        // Since the left side is already a String, the 1 is appended as text and fixes the count
        // at one PID; data PID 200 gives "[6,1,3,1,200]".
        strMessage = strMessage + 1 + ",";
        strMessage += dPid + "]";
        return strMessage.getBytes();
    }

    public void handleMessage(Message message) {
        // A register or erase reply reports code 0 plus the data PID on success, or the error code
        // plus -1 on failure. The event-PID register and erase callbacks receive only the code.
        switch (message.commandID) {
            case DPID_REGISTER_COMMAND:
                DataLoggerInterface.iDataLoggerCallback.onDataPidRegistered(getResponseCode(message), getResponseDPid(message));
                break;
            case DPID_DATA_COMMAND:
                handleDPidDataCommand(message);
                break;
            case DPID_ERASE_COMMAND:
                DataLoggerInterface.iDataLoggerCallback.onDataPidUnregistered(getResponseCode(message), getResponseDPid(message));
                break;
            case EPID_REGISTER_COMMAND:
                DataLoggerInterface.iDataLoggerCallback.onEventPidRegistered(getResponseCode(message));
                break;
            case EPID_ERASE_COMMAND:
                DataLoggerInterface.iDataLoggerCallback.onEventPidUnregistered(getResponseCode(message));
                break;
            case EPID_DATA_COMMAND:
                handleEPidDataCommand(message);
                break;
            default:
                // An unknown command ID is only logged, and no callback fires.
                FileLog.e(TAG, "Unknown Command. Command ID:" + message.commandID);
        }
    }
}
