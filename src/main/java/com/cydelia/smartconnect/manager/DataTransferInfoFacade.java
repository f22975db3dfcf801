/*
 * Collects data traffic and device events from the default EventBus into in-memory lists.
 * Subscriber methods run on the main thread. Raw DataTransferredEvent messages become LogItems
 * plus per-type byte totals. EPidDataReceivedEvent items are sorted into category lists plus one
 * combined list. BleapUDPDataEvent payloads are wrapped as AdvancedEventItems in a parallel set of
 * UDP lists. Most getters choose between the two sets using the global
 * SmartConnectApp.isUDPTimeline flag. A ConnectionStatusChangeEvent in the health-check state
 * empties every list and the byte counter.
 */
package com.cydelia.smartconnect.manager;

import android.util.Log;

import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnect.events.BleapUDPDataEvent;
import com.cydelia.smartconnect.events.ConnectionStatusChangeEvent;
import com.cydelia.smartconnect.events.DataTransferredEvent;
import com.cydelia.smartconnect.events.EPidDataReceivedEvent;
import com.cydelia.smartconnect.model.AdvancedEventItem;
import com.cydelia.smartconnect.model.LogItem;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.model.BatteryMetrics;
import com.cydelia.smartconnectsdk.datalogger.model.Connect_DisconnectEvent;
import com.cydelia.smartconnectsdk.datalogger.model.DTCEvent;
import com.cydelia.smartconnectsdk.datalogger.model.GPSEvent;
import com.cydelia.smartconnectsdk.datalogger.model.HardAccelerationData;
import com.cydelia.smartconnectsdk.datalogger.model.HardBrakingData;
import com.cydelia.smartconnectsdk.datalogger.model.HealthEvent;
import com.cydelia.smartconnectsdk.datalogger.model.ImpactEvent;
import com.cydelia.smartconnectsdk.datalogger.model.MILEvent;
import com.cydelia.smartconnectsdk.datalogger.model.TPMSEvent;
import com.cydelia.smartconnectsdk.datalogger.model.TripEnd;
import com.cydelia.smartconnectsdk.datalogger.model.TripStart;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All state is held in plain ArrayLists and a HashMap, which are changed only inside main-thread
 * subscribers. The getters return these live collections rather than copies, so a caller's
 * reference sees later appends and clears, and changes the caller makes go straight into this
 * object's state.
 */
public class DataTransferInfoFacade {
    public static final String TAG = "DataTransferInfoFacade";

    /**
     * Holds each accepted DataTransferredEvent in arrival order; messages filtered out by the
     * marker check never reach this list.
     */
    public ArrayList<LogItem> logItems = new ArrayList<>();
    /**
     * Maps a message type to the total number of bytes of accepted messages of that type; a type
     * with no entry counts as zero.
     */
    public HashMap<Integer, Long> dataCountMap = new HashMap<>();
    /**
     * Combined timeline for EPidDataReceivedEvent items; each item added here is also added to
     * exactly one of the category lists that follow.
     */
    public ArrayList<AdvancedEventItem> eventsArrayList = new ArrayList<>();
    public ArrayList<AdvancedEventItem> hardBreakList = new ArrayList<>();
    public ArrayList<AdvancedEventItem> hardAccelList = new ArrayList<>();
    public ArrayList<AdvancedEventItem> tripStartEndList = new ArrayList<>();
    public ArrayList<AdvancedEventItem> connectDisconnectList = new ArrayList<>();
    public ArrayList<AdvancedEventItem> deviceHealthList = new ArrayList<>();
    public ArrayList<AdvancedEventItem> batteryMetricsList = new ArrayList<>();
    public ArrayList<AdvancedEventItem> corneringList = new ArrayList<>();
    public ArrayList<AdvancedEventItem> milInfoList = new ArrayList<>();

    /**
     * UDP counterparts, filled only by onBleapUDPReceived; the GPS, TPMS and DTC lists have no
     * non-UDP twin.
     */
    public ArrayList<AdvancedEventItem> eventsArrayListUDP = new ArrayList<>();
    public ArrayList<AdvancedEventItem> hardBreakListUDP = new ArrayList<>();
    public ArrayList<AdvancedEventItem> hardAccelListUDP = new ArrayList<>();
    public ArrayList<AdvancedEventItem> tripStartEndListUDP = new ArrayList<>();
    public ArrayList<AdvancedEventItem> connectDisconnectListUDP = new ArrayList<>();
    public ArrayList<AdvancedEventItem> deviceHealthListUDP = new ArrayList<>();
    public ArrayList<AdvancedEventItem> batteryMetricsListUDP = new ArrayList<>();
    public ArrayList<AdvancedEventItem> corneringListUDP = new ArrayList<>();
    public ArrayList<AdvancedEventItem> milInfoListUDP = new ArrayList<>();
    public ArrayList<AdvancedEventItem> gpsListUDP = new ArrayList<>();
    public ArrayList<AdvancedEventItem> tpmsListUDP = new ArrayList<>();
    public ArrayList<AdvancedEventItem> dtcListUDP = new ArrayList<>();

    /**
     * Registering in the constructor means the instance collects events from the moment it is
     * built; every separately constructed instance registers on its own and keeps its own copies
     * of the data.
     */
    @Inject
    public DataTransferInfoFacade() {
        EventBus.getDefault().register(this);
    }

    public ArrayList<LogItem> getLogItems() {
        return logItems;
    }

    /**
     * Never returns null, because a missing entry falls back to zero. Example: two accepted
     * messages of type 2 with 10 and 5 bytes give 15, while a type that was never seen gives 0.
     */
    public Long getDataCount(int type) {
        Long counter = dataCountMap.get(type);
        return counter != null ? counter : 0;
    }

    /**
     * The flag is read on every call, so flipping it changes which list later calls return, but a
     * reference fetched earlier still points at the old list.
     */
    public ArrayList<AdvancedEventItem> getEventItems() {
        return SmartConnectApp.isUDPTimeline ? eventsArrayListUDP : eventsArrayList;
    }

    /**
     * Runs on the main thread and is the only writer of logItems and dataCountMap.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataTransferredEvent(DataTransferredEvent dataTransferredEvent) {
        LogItem logItem = new LogItem();
        logItem.type = dataTransferredEvent.type;
        logItem.messageBytes = dataTransferredEvent.messageBytes;

        // Converts the bytes to text with the platform default charset so that the bracketed
        // marker sequences can be searched as substrings.
        String dataToWrite = new String(logItem.messageBytes);
        // Messages containing any of these markers are neither logged nor counted.
        if (!(dataToWrite.contains("[8,4,1") || dataToWrite.contains("[8,4,2") || dataToWrite.contains("[8,4,4") ||
                dataToWrite.contains("[8,5,1") || dataToWrite.contains("[8,5,2") || dataToWrite.contains("[8,5,4") ||
                dataToWrite.contains("[8,6,1") || dataToWrite.contains("[8,6,2") || dataToWrite.contains("[8,6,4"))) {
            // The LogItem keeps the original byte array, not the decoded string.
            logItems.add(logItem);
            // Adds the raw byte length, not the decoded string length. Example: a 12-byte message
            // of type 1 after 30 bytes already counted stores 42 for type 1.
            dataCountMap.put(dataTransferredEvent.type, getDataCount(dataTransferredEvent.type) + dataTransferredEvent.messageBytes.length);
        }
    }

    /**
     * Only events with responseCode 0 are stored; any other code is dropped without a log line.
     * event.data must be an AdvancedEventItem, otherwise the cast throws before the switch is
     * reached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDataReceived(EPidDataReceivedEvent event) {
        if (event.responseCode == 0) {
            AdvancedEventItem item = (AdvancedEventItem) event.data;
            // Trip start (8) and trip end (9) share one list. An unknown EPid is logged and stored
            // nowhere, not even in the combined list.
            switch (event.EPid) {
                case 4: // hard brake
                    hardBreakList.add(item);
                    eventsArrayList.add(item);
                    break;
                case 5: // hard acceleration
                    hardAccelList.add(item);
                    eventsArrayList.add(item);
                    break;
                case 8: // trip start
                case 9: // trip end
                    tripStartEndList.add(item);
                    eventsArrayList.add(item);
                    break;
                case 14: // connect / disconnect
                    connectDisconnectList.add(item);
                    eventsArrayList.add(item);
                    break;
                case 15: // device health
                    deviceHealthList.add(item);
                    eventsArrayList.add(item);
                    break;
                case 33: // battery metrics
                    batteryMetricsList.add(item);
                    eventsArrayList.add(item);
                    break;
                case 43: // cornering
                    corneringList.add(item);
                    eventsArrayList.add(item);
                    break;
                case 50: // MIL
                    milInfoList.add(item);
                    eventsArrayList.add(item);
                    break;
                default:
                    Log.w(TAG, "Unknown Event Data received. Ignoring");
                    break;
            }
        }
    }

    /**
     * Runs on the main thread like the other subscribers, so a clear never interleaves with an
     * append from another handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStatusChangeEvent(ConnectionStatusChangeEvent event) {
        // Status 4: clear all collected data
        if (event.connectionStatus == DataLoggerInterface.STATE_CHECKING_HEALTH_STATUS) {
            // Any other connection status leaves all collected data in place.
            logItems.clear();
            dataCountMap.clear();
            eventsArrayList.clear();
            hardBreakList.clear();
            hardAccelList.clear();
            tripStartEndList.clear();
            connectDisconnectList.clear();
            deviceHealthList.clear();
            batteryMetricsList.clear();
            corneringList.clear();
            milInfoList.clear();

            // The UDP lists are cleared too, whatever the isUDPTimeline flag says, so both
            // timelines restart together.
            eventsArrayListUDP.clear();
            hardBreakListUDP.clear();
            hardAccelListUDP.clear();
            tripStartEndListUDP.clear();
            connectDisconnectListUDP.clear();
            deviceHealthListUDP.clear();
            batteryMetricsListUDP.clear();
            corneringListUDP.clear();
            milInfoListUDP.clear();
            gpsListUDP.clear();
            tpmsListUDP.clear();
            dtcListUDP.clear();
        }
    }

    /**
     * Each case casts data to the model class for its EPid and builds an AdvancedEventItem from
     * the header's deviceTime, latitude and longitude, the EPid and the model itself. A payload of
     * the wrong class throws a ClassCastException, and a null udpMessageHeader throws a
     * NullPointerException. Unlike onEventDataReceived, there is no response-code check here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBleapUDPReceived(BleapUDPDataEvent dataEvent) {
        switch (dataEvent.EPid) {
            case 1: // GPS
                GPSEvent gpsEvent = (GPSEvent) dataEvent.data;
                // Example: a GPSEvent arriving with EPid 1 becomes an item tagged 1 and is
                // appended to both gpsListUDP and eventsArrayListUDP.
                AdvancedEventItem advancedEventItem = new AdvancedEventItem(gpsEvent.udpMessageHeader.deviceTime,
                        1, gpsEvent, gpsEvent.udpMessageHeader.latitude, gpsEvent.udpMessageHeader.longitude);
                gpsListUDP.add(advancedEventItem);
                eventsArrayListUDP.add(advancedEventItem);
                break;
            case 4: // hard brake
                HardBrakingData hardBrakingData = (HardBrakingData) dataEvent.data;
                AdvancedEventItem hardBreakEvent = new AdvancedEventItem(hardBrakingData.udpMessageHeader.deviceTime,
                        4, hardBrakingData, hardBrakingData.udpMessageHeader.latitude, hardBrakingData.udpMessageHeader.longitude);
                hardBreakListUDP.add(hardBreakEvent);
                eventsArrayListUDP.add(hardBreakEvent);
                break;
            case 5: // hard acceleration
                HardAccelerationData hardAccelerationData = (HardAccelerationData) dataEvent.data;
                AdvancedEventItem hardAccelEvent = new AdvancedEventItem(hardAccelerationData.udpMessageHeader.deviceTime,
                        5, hardAccelerationData, hardAccelerationData.udpMessageHeader.latitude, hardAccelerationData.udpMessageHeader.longitude);
                hardAccelListUDP.add(hardAccelEvent);
                eventsArrayListUDP.add(hardAccelEvent);
                break;
            case 8: // trip start
                TripStart tripStart = (TripStart) dataEvent.data;
                AdvancedEventItem tripStartEvent = new AdvancedEventItem(tripStart.udpMessageHeader.deviceTime,
                        8, tripStart, tripStart.udpMessageHeader.latitude, tripStart.udpMessageHeader.longitude);
                tripStartEndListUDP.add(tripStartEvent);
                eventsArrayListUDP.add(tripStartEvent);
                break;
            case 9: // trip end
                TripEnd tripEnd = (TripEnd) dataEvent.data;
                AdvancedEventItem tripEndEvent = new AdvancedEventItem(tripEnd.udpMessageHeader.deviceTime,
                        9, tripEnd, tripEnd.udpMessageHeader.latitude, tripEnd.udpMessageHeader.longitude);
                tripStartEndListUDP.add(tripEndEvent);
                eventsArrayListUDP.add(tripEndEvent);
                break;
            case 14: // connect / disconnect
                Connect_DisconnectEvent connect_disconnectEvent = (Connect_DisconnectEvent) dataEvent.data;
                AdvancedEventItem connectDisconnectEvent = new AdvancedEventItem(connect_disconnectEvent.udpMessageHeader.deviceTime,
                        14, connect_disconnectEvent, connect_disconnectEvent.udpMessageHeader.latitude, connect_disconnectEvent.udpMessageHeader.longitude);
                connectDisconnectListUDP.add(connectDisconnectEvent);
                eventsArrayListUDP.add(connectDisconnectEvent);
                break;
            case 15: // device health
                HealthEvent healthEvent = (HealthEvent) dataEvent.data;
                AdvancedEventItem healthEventEvent = new AdvancedEventItem(healthEvent.udpMessageHeader.deviceTime,
                        15, healthEvent, healthEvent.udpMessageHeader.latitude, healthEvent.udpMessageHeader.longitude);
                deviceHealthListUDP.add(healthEventEvent);
                eventsArrayListUDP.add(healthEventEvent);
                break;
            case 33: // battery metrics
                BatteryMetrics batteryMetrics = (BatteryMetrics) dataEvent.data;
                AdvancedEventItem batteryMetricsAdvancedEvent = new AdvancedEventItem(batteryMetrics.udpMessageHeader.deviceTime,
                        33, batteryMetrics, batteryMetrics.udpMessageHeader.latitude, batteryMetrics.udpMessageHeader.longitude);
                batteryMetricsListUDP.add(batteryMetricsAdvancedEvent);
                eventsArrayListUDP.add(batteryMetricsAdvancedEvent);
                break;
            // EPid 43 payloads are ImpactEvent objects, yet they are stored in the cornering list,
            // so UDP-mode cornering items wrap ImpactEvent models.
            case 43: // impact / cornering
                ImpactEvent impactEvent = (ImpactEvent) dataEvent.data;
                AdvancedEventItem corneringAdvancedEvent = new AdvancedEventItem(impactEvent.udpMessageHeader.deviceTime,
                        43, impactEvent, impactEvent.udpMessageHeader.latitude, impactEvent.udpMessageHeader.longitude);
                corneringListUDP.add(corneringAdvancedEvent);
                eventsArrayListUDP.add(corneringAdvancedEvent);
                break;
            case 50: // MIL
                MILEvent milEvent = (MILEvent) dataEvent.data;
                AdvancedEventItem milEventAdvancedEvent = new AdvancedEventItem(milEvent.udpMessageHeader.deviceTime,
                        50, milEvent, milEvent.udpMessageHeader.latitude, milEvent.udpMessageHeader.longitude);
                milInfoListUDP.add(milEventAdvancedEvent);
                eventsArrayListUDP.add(milEventAdvancedEvent);
                break;
            // TPMS (34) and DTC (18) are accepted only on this UDP path; the same EPids arriving
            // through onEventDataReceived fall into its default branch.
            case 34: // TPMS
                TPMSEvent tpmsEvent = (TPMSEvent) dataEvent.data;
                AdvancedEventItem tpmsAdvancedEvent = new AdvancedEventItem(tpmsEvent.udpMessageHeader.deviceTime,
                        34, tpmsEvent, tpmsEvent.udpMessageHeader.latitude, tpmsEvent.udpMessageHeader.longitude);
                tpmsListUDP.add(tpmsAdvancedEvent);
                eventsArrayListUDP.add(tpmsAdvancedEvent);
                break;
            case 18: // DTC
                DTCEvent dtcEvent = (DTCEvent) dataEvent.data;
                AdvancedEventItem dtcAdvancedEvent = new AdvancedEventItem(dtcEvent.udpMessageHeader.deviceTime,
                        18, dtcEvent, dtcEvent.udpMessageHeader.latitude, dtcEvent.udpMessageHeader.longitude);
                dtcListUDP.add(dtcAdvancedEvent);
                eventsArrayListUDP.add(dtcAdvancedEvent);
                break;
            // As in the non-UDP handler, an unrecognised EPid is logged and kept out of every
            // list, including eventsArrayListUDP.
            default:
                Log.w(TAG, "Unknown Event Data received. Ignoring");
                break;
        }
    }

    /**
     * This and the following category getters follow the same rule as getEventItems: the UDP list
     * when isUDPTimeline is set, otherwise the non-UDP list, chosen anew on each call.
     */
    public ArrayList<AdvancedEventItem> getHardBreakList() {
        return SmartConnectApp.isUDPTimeline ? hardBreakListUDP : hardBreakList;
    }

    public ArrayList<AdvancedEventItem> getHardAccelList() {
        return SmartConnectApp.isUDPTimeline ? hardAccelListUDP : hardAccelList;
    }

    public ArrayList<AdvancedEventItem> getTripStartEndList() {
        return SmartConnectApp.isUDPTimeline ? tripStartEndListUDP : tripStartEndList;
    }

    public ArrayList<AdvancedEventItem> getConnectDisconnectList() {
        return SmartConnectApp.isUDPTimeline ? connectDisconnectListUDP : connectDisconnectList;
    }

    public ArrayList<AdvancedEventItem> getDeviceHealthList() {
        return SmartConnectApp.isUDPTimeline ? deviceHealthListUDP : deviceHealthList;
    }

    public ArrayList<AdvancedEventItem> getBatteryMetricsList() {
        return SmartConnectApp.isUDPTimeline ? batteryMetricsListUDP : batteryMetricsList;
    }

    public ArrayList<AdvancedEventItem> getCorneringList() {
        return SmartConnectApp.isUDPTimeline ? corneringListUDP : corneringList;
    }

    public ArrayList<AdvancedEventItem> getMilInfoList() {
        return SmartConnectApp.isUDPTimeline ? milInfoListUDP : milInfoList;
    }

    /**
     * These three getters ignore isUDPTimeline and always return the UDP lists, because these
     * categories exist only there.
     */
    public ArrayList<AdvancedEventItem> getGpsListUDP() {
        return gpsListUDP;
    }

    public ArrayList<AdvancedEventItem> getTpmsListUDP() {
        return tpmsListUDP;
    }

    public ArrayList<AdvancedEventItem> getDtcListUDP() {
        return dtcListUDP;
    }

}
