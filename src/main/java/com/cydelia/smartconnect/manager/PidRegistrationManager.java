/*
 * Drives polling of a data logger over two channels: a basic channel read one pid at a time in a
 * repeating rotation, and an advanced channel where pid groups are registered one step at a time.
 * The constructor subscribes to the EventBus. While vehicleSupportedPids is null,
 * getVehicleSupportedPids schedules a read of pid 256, and the response picks the OBD or non-OBD
 * setup, which fills BASIC_DATA_PIDS, DPID_LIST and groupsOfPidForAdvancedChannel and starts both
 * loops. Each basic response schedules the next read 250 ms later, and each DPidRegisteredEvent
 * schedules the next registration 1000 ms later, but only while registerForEventsFromDataLogger's
 * handlers exist.
 */
package com.cydelia.smartconnect.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cydelia.smartconnect.SmartConnectApp;
import com.cydelia.smartconnect.events.BasicDataReceivedEvent;
import com.cydelia.smartconnect.events.DPidRegisteredEvent;
import com.cydelia.smartconnect.util.PidInitializationHelper;
import com.cydelia.smartconnect.util.SmartConnectKeyConstants;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.model.BatteryVoltage;
import com.cydelia.smartconnectsdk.datalogger.model.GPS;
import com.cydelia.smartconnectsdk.exception.BleNotSupportedException;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PidRegistrationManager {

    public static final String TAG = "PidRegistrationManager";
    /**
     * Null until registerForEventsFromDataLogger runs; while null, basic responses schedule no
     * next read, so the basic loop stops.
     */
    public Handler basicPidRequestHandler;
    /**
     * Not final because switchToOriginalArray replaces this list object.
     */
    public ArrayList<Integer> BASIC_DATA_PIDS = new ArrayList<>();
    /**
     * Order in which advanced-channel registrations are attempted; each entry is looked up as a
     * key of groupsOfPidForAdvancedChannel.
     */
    public final ArrayList<Integer> DPID_LIST = new ArrayList<>();

    public Context context;
    /**
     * While null, onDPIDRegistered schedules nothing, which ends the registration chain.
     */
    public Handler advancedDPidRegisterHandler;
    /**
     * Index of the last DPID_LIST entry attempted; -1 means none yet, so the first increment
     * reaches 0.
     */
    public int currentlyRequestedDPidIndex = -1;
    /**
     * Index into BASIC_DATA_PIDS of the last read; it wraps to 0 past the end.
     */
    public int currentlyRequestedPidIndex = -1;
    /**
     * Null until the pid 256 response arrives; responseCode 1 leaves it as an empty list.
     */
    public ArrayList<Integer> vehicleSupportedPids = null;
    public SharedPreferences sharedPreferences;
    public DataLoggerInterface dataLoggerInterface;
    /**
     * speed_LIST and rpm_LIST are shared list objects, so clearing them in the setup methods
     * changes every map entry that holds them.
     */
    public HashMap<Integer, ArrayList<Integer>> groupsOfPidForAdvancedChannel = new HashMap<>();
    public ArrayList<Integer> speed_LIST = new ArrayList<>();
    public ArrayList<Integer> rpm_LIST = new ArrayList<>();
    public ArrayList<Integer> BASIC_DATA_PIDS_ORIGINAL_COPY;

    /**
     * The context must be the SmartConnectApp instance or the cast throws; if
     * getDataLoggerInterface throws, dataLoggerInterface stays null here.
     */
    public PidRegistrationManager(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        EventBus.getDefault().register(PidRegistrationManager.this);
        try {
            this.dataLoggerInterface = ((SmartConnectApp) context).getDataLoggerInterface();
        } catch (BleNotSupportedException e) {
            e.printStackTrace();
        } catch (SdkNotAuthenticatedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the interface again, takes the basic list from the helper and registers one advanced
     * group under key 0 holding pid 13, then makes one step on each channel; later steps come from
     * the event handlers.
     */
    @DebugLog
    private void initializeNonOBDTrip() throws BleNotSupportedException, SdkNotAuthenticatedException {
        dataLoggerInterface = ((SmartConnectApp) context).getDataLoggerInterface();
        DPID_LIST.clear();
        BASIC_DATA_PIDS.clear();
        BASIC_DATA_PIDS.addAll(PidInitializationHelper.getNonOBDPids());
        groupsOfPidForAdvancedChannel.clear();
        speed_LIST.clear();
        speed_LIST.add(13);
        groupsOfPidForAdvancedChannel.put(0, speed_LIST);
        DPID_LIST.add(0);
        requestNextPidOnBasicChannel();
        registerNextDataPidsInAdvancedChannel();
    }

    /**
     * Starts the basic list with 310 and 262, then splits the saved pids: 13 and 12 go to the
     * advanced channel keyed by themselves, all others are appended to the basic list. Example:
     * saved [13, 5, 12] gives BASIC_DATA_PIDS [310, 262, 5] and DPID_LIST [13, 12]; a pid saved
     * twice is added twice.
     */
    @DebugLog
    private void initializeOBDTrip() {
        DPID_LIST.clear();
        BASIC_DATA_PIDS.clear();
        BASIC_DATA_PIDS.add(310);
        BASIC_DATA_PIDS.add(262);
        groupsOfPidForAdvancedChannel.clear();
        speed_LIST.clear();
        speed_LIST.add(13);
        rpm_LIST.clear();
        rpm_LIST.add(12);


        ArrayList<Integer> savedPids = PidInitializationHelper.getSavedPids(sharedPreferences);
        for (int i = 0; i < savedPids.size(); i++) {
            int savedPid = savedPids.get(i);
            switch (savedPid) {
                case 13:
                    groupsOfPidForAdvancedChannel.put(savedPids.get(i), speed_LIST);
                    DPID_LIST.add(savedPids.get(i));
                    break;
                case 12:
                    groupsOfPidForAdvancedChannel.put(savedPids.get(i), rpm_LIST);
                    DPID_LIST.add(savedPids.get(i));
                    break;
                default:
                    BASIC_DATA_PIDS.add(savedPids.get(i));
                    break;
            }
        }
        // BASIC_DATA_PIDS holds at least 310 and 262 here, so this read always starts.
        if (BASIC_DATA_PIDS.size() > 0) {
            requestNextPidOnBasicChannel();
        }
        if (groupsOfPidForAdvancedChannel.size() > 0) {
            registerNextDataPidsInAdvancedChannel();
        }
    }

    /**
     * Increments the index before use, so a call after the last entry returns without registering
     * and the index stays past the end until a reset. Example: with DPID_LIST [13, 12] the calls
     * register 13, then 12, then the third call sees index 2 and returns.
     */
    private void registerNextDataPidsInAdvancedChannel() {
        if (groupsOfPidForAdvancedChannel.size() > 0) {
            currentlyRequestedDPidIndex++;

            if (currentlyRequestedDPidIndex >= DPID_LIST.size()) {
                return;
            }
            // Index i of DPID_LIST names a key of groupsOfPidForAdvancedChannel; the map may hold
            // more keys than DPID_LIST, so the bound check above uses DPID_LIST's size.
            int dpid = DPID_LIST.get(currentlyRequestedDPidIndex);
            if (groupsOfPidForAdvancedChannel.containsKey(dpid)) {
                try {
                    dataLoggerInterface.registerDataPid(dpid, groupsOfPidForAdvancedChannel.get(dpid));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Rotates through the list: with [310, 262, 5] the index runs 0, 1, 2, 0, 1 and so on.
     * Exceptions from the read are printed, not rethrown.
     */
    private void requestNextPidOnBasicChannel() {
        if (BASIC_DATA_PIDS.size() > 0) {
            currentlyRequestedPidIndex++;
            if (currentlyRequestedPidIndex >= BASIC_DATA_PIDS.size()) {
                currentlyRequestedPidIndex = 0;
            }

            try {
                dataLoggerInterface.readBasicPidData(BASIC_DATA_PIDS.get(currentlyRequestedPidIndex));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each entry has its own try, so one failed unregister does not skip the rest.
     */
    private void unregisterDataPidsInAdvancedChannel() {
        for (int i = 0; i < DPID_LIST.size(); i++) {
            try {
                dataLoggerInterface.unregisterDataPid(DPID_LIST.get(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null and schedules a read of pid 256 after 200 ms; each call while the field is null
     * schedules another read, so callers poll until the response sets it. new Handler() binds to
     * the calling thread's Looper.
     */
    public ArrayList<Integer> getVehicleSupportedPids() {
        if (vehicleSupportedPids == null) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        dataLoggerInterface.readBasicPidData(256);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
            return null;
        } else {
            return vehicleSupportedPids;
        }

    }

    /**
     * The 256 and 301 cases return before the scheduling at the end, so they do not continue the
     * rotation; the 256 case starts a fresh one through the setup methods.
     */
    @DebugLog
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBasicDataReceived(BasicDataReceivedEvent event) throws BleNotSupportedException, SdkNotAuthenticatedException {
        switch (event.pid) {
            case 256:
                if (event.responseCode == 0) {
                    vehicleSupportedPids = new ArrayList<>();
                    // On responseCode 0 the event data is expected to be an ArrayList of Integer.
                    vehicleSupportedPids.addAll((ArrayList<Integer>) event.data);
                    initializeOBDTrip();
                } else if (event.responseCode == 1) {
                    vehicleSupportedPids = new ArrayList<>();
                    initializeNonOBDTrip();
                }
                return;
            case 301:
                return;
            case 260:
                // A null response writes null under the same key, replacing any stored value.
                if (event.data != null) {
                    sharedPreferences.edit().putString(SmartConnectKeyConstants.SHARED_PREF_VIN, (String) event.data).apply();
                } else {
                    sharedPreferences.edit().putString(SmartConnectKeyConstants.SHARED_PREF_VIN, null).apply();
                }
                break;
            case 310:
                if (event.data != null) {
                    // SharedPreferences has no double type, so each coordinate is stored as its
                    // raw long bits; read it back with Double.longBitsToDouble.
                    sharedPreferences.edit().putLong(SmartConnectKeyConstants.SHARED_PREF_GPS_LATITUDE, Double.doubleToLongBits(((GPS) (event.data)).latitude)).apply();
                    sharedPreferences.edit().putLong(SmartConnectKeyConstants.SHARED_PREF_GPS_LONGITUDE, Double.doubleToLongBits(((GPS) (event.data)).longitude)).apply();
                }
                break;
            case 262:
                if (event.data != null) {
                    sharedPreferences.edit().putFloat(SmartConnectKeyConstants.SHARED_PREF_BATTERY_VOLTAGE, ((BatteryVoltage) (event.data)).value).apply();
                }
                break;
            default:
                // Warns only for pids outside the current rotation.
                if (!BASIC_DATA_PIDS.contains(event.pid)) {
                    Log.w(TAG, "Receiving Basic Data for pidID:" + event.pid);
                }
                break;
        }

        // Every response except the 256 and 301 cases reaches this point and schedules the next
        // read.
        if (basicPidRequestHandler != null) {
            basicPidRequestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestNextPidOnBasicChannel();
                }
            }, 250);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDPIDRegistered(DPidRegisteredEvent event) {
        // Response code 7 steps the index back so the next scheduled call retries the same entry;
        // other codes move on. Example: a 7 for index 0 sets it to -1, and the next call
        // increments it back to 0.
        if (event.responseCode == 7) {
            currentlyRequestedDPidIndex--;
        }
        if (advancedDPidRegisterHandler != null) {
            advancedDPidRegisterHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerNextDataPidsInAdvancedChannel();
                }
            }, 1000);
        }

    }

    /**
     * Reads 260 first, resets both indices and creates both handlers on the calling thread; the
     * first advanced registration follows after 500 ms. The basic rotation is not started here but
     * resumes after the next basic response arrives.
     */
    public void registerForEventsFromDataLogger() throws Exception {
        dataLoggerInterface.readBasicPidData(260);  // 260 use this pid to get vin
        currentlyRequestedDPidIndex = -1;
        currentlyRequestedPidIndex = -1;
        basicPidRequestHandler = new Handler();
        advancedDPidRegisterHandler = new Handler();
        advancedDPidRegisterHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                registerNextDataPidsInAdvancedChannel();
            }
        }, 500);
    }

    /**
     * Saves a copy of the current list, then narrows the rotation to 310 and 262; the index is not
     * reset and wraps to 0 on its next step if it lies past the end.
     */
    public void switchToGPSArray() {
        BASIC_DATA_PIDS_ORIGINAL_COPY = new ArrayList<Integer>(BASIC_DATA_PIDS);
        BASIC_DATA_PIDS.clear();
        BASIC_DATA_PIDS.add(310);
        BASIC_DATA_PIDS.add(262);
    }

    /**
     * Replaces the list with a copy of the saved one and clears the saved copy.
     */
    public void switchToOriginalArray() {
        BASIC_DATA_PIDS = new ArrayList<Integer>(BASIC_DATA_PIDS_ORIGINAL_COPY);
        BASIC_DATA_PIDS_ORIGINAL_COPY = null;
    }

    /**
     * Nulling the handlers stops both loops at their next event; runnables already posted still
     * run once.
     */
    public void unregisterForEventsFromDataLogger() {
        basicPidRequestHandler = null;
        unregisterDataPidsInAdvancedChannel();
        advancedDPidRegisterHandler = null;
    }

    /**
     * Example: selectedPids [13, 5, 262] gives BASIC_DATA_PIDS [310, 262, 5], DPID_LIST [13], and
     * removes key 12 from the map. Only the first registration starts here; the rest follow
     * through onDPIDRegistered. currentlyRequestedPidIndex is not reset.
     */
    public synchronized void updatePidRegistration(ArrayList<Integer> selectedPids) throws Exception {
        BASIC_DATA_PIDS.clear();
        BASIC_DATA_PIDS.add(310);
        BASIC_DATA_PIDS.add(262);

        currentlyRequestedDPidIndex = -1;

        // Unregisters the DPIDs registered so far, before the list is rebuilt.
        unregisterDataPidsInAdvancedChannel();
        DPID_LIST.clear();
        if (selectedPids.contains(13)) {
            if (!groupsOfPidForAdvancedChannel.containsKey(13)) {
                groupsOfPidForAdvancedChannel.put(13, speed_LIST);
            }
            DPID_LIST.add(13);
        } else {
            groupsOfPidForAdvancedChannel.remove(13);
        }

        if (selectedPids.contains(12)) {
            if (!groupsOfPidForAdvancedChannel.containsKey(12)) {
                groupsOfPidForAdvancedChannel.put(12, rpm_LIST);
            }
            DPID_LIST.add(12);
        } else {
            groupsOfPidForAdvancedChannel.remove(12);
        }
        if (selectedPids.size() > 0) {
            for (int i = 0; i < selectedPids.size(); i++) {
                // Skips the four pids placed elsewhere; the comparisons unbox each Integer, and
                // duplicates are appended again.
                if (selectedPids.get(i) != 12 && selectedPids.get(i) != 13 && selectedPids.get(i) != 262 && selectedPids.get(i) != 310)
                    BASIC_DATA_PIDS.add(selectedPids.get(i));
            }
        }

        registerNextDataPidsInAdvancedChannel();

    }

}
