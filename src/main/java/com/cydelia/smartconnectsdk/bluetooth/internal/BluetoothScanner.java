/*
 * Runs one shared BLE scan for two consumers, data loggers and TPMS sensors, and reports results
 * on an EventBus. scanForDataLoggers and scanForTpms call scanForDevice before updating their own
 * flag, so scanForDevice sees the old state: it starts the radio scan only for the first consumer
 * and stops it only for the last. ApiLevel21Scanner or DeprecatedScanner, chosen by API level,
 * posts DeviceFoundEvent once per data logger address, TPMSDataEvent for each TPMS advertisement,
 * and ScanStoppedEvent on stop or timeout. A Handler runnable ends the data logger part after
 * SCAN_PERIOD.
 */
package com.cydelia.smartconnectsdk.bluetooth.internal;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.cydelia.smartconnectsdk.datalogger.internal.event.DeviceFoundEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.event.ScanStoppedEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.tpms.internal.event.TPMSDataEvent;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BluetoothScanner {

    public static String TAG = BluetoothScanner.class.getSimpleName();

    // Stops scanning after 10 seconds.
    public static long SCAN_PERIOD = 1 * 10 * 1000;
    /**
     * Shared instance for getInstance; deleteInstance clears it so the next call builds a new one
     * with the adapter then given.
     */
    public static BluetoothScanner bluetoothScanner;
    /**
     * Maps address to name for data loggers reported since the last data logger scan start, so
     * each address is reported once.
     */
    public HashMap<String , String> mDeviceHashMap;
    /**
     * Read by scan callbacks to decide which results to post; set by the public scan methods after
     * scanForDevice has run.
     */
    public boolean isScanningForDataLogger = false;
    public boolean isScanningForTpms = false;
    public BluetoothAdapter mBluetoothAdapter;
    public ApiLevel21Scanner apiLevel21Scanner;
    public DeprecatedScanner deprecatedScanner;
    /**
     * Created on the constructing thread, so timeout runnables run on that thread's Looper.
     */
    public Handler mHandler;
    public EventBus eventBus;

    /**
     * Uses the scanners as given and sets neither mHandler nor eventBus.
     */
    public BluetoothScanner(BluetoothAdapter adapter, ApiLevel21Scanner apiLevel21Scanner, DeprecatedScanner deprecatedScanner){
        mDeviceHashMap = new HashMap<>();
        mBluetoothAdapter = adapter;
        this.apiLevel21Scanner = apiLevel21Scanner;
        this.deprecatedScanner = deprecatedScanner;
    }

    /**
     * Posts to the default EventBus and creates only the scanner matching the running API level.
     */
    public BluetoothScanner(BluetoothAdapter adapter){
        mDeviceHashMap = new HashMap<>();
        mBluetoothAdapter = adapter;
        mHandler = new Handler();
        this.eventBus = EventBus.getDefault();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            apiLevel21Scanner = new ApiLevel21Scanner();
        }else{
            deprecatedScanner = new DeprecatedScanner();
        }
    }

    /**
     * Same as the adapter-only constructor, but posts to the given EventBus.
     */
    public BluetoothScanner(BluetoothAdapter adapter, EventBus eventBus){
        mDeviceHashMap = new HashMap<>();
        mBluetoothAdapter = adapter;
        this.eventBus = eventBus;
        mHandler = new Handler();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            apiLevel21Scanner = new ApiLevel21Scanner();
        }else{
            deprecatedScanner = new DeprecatedScanner();
        }
    }

    /**
     * The adapter is used only when the instance is first created.
     */
    public static BluetoothScanner getInstance(BluetoothAdapter adapter){
        if (bluetoothScanner == null){
            bluetoothScanner = new BluetoothScanner(adapter);
        }
        return bluetoothScanner;
    }
    public static void  deleteInstance() {
        bluetoothScanner = null;
    }
    public boolean isScanningForDataLogger(){
        return isScanningForDataLogger;
    }

    public boolean isScanningForTpms(){
        return  isScanningForTpms;
    }

    /**
     * Null for addresses not seen as data loggers since the last data logger scan start.
     */
    public String getDeviceNameFromDeviceAddress(String deviceAddress){
        if(mDeviceHashMap.containsKey(deviceAddress)){
            return mDeviceHashMap.get(deviceAddress);
        }
        return null;
    }

    /**
     * Writes the static SCAN_PERIOD (10 000 ms by default), so it applies to all instances. It is
     * read when a scan starts, so a pending timeout keeps its old delay.
     */
    public void setScanTime(long scanTime){
        SCAN_PERIOD = scanTime;
    }

    /**
     * Starting clears the found-device map even when a TPMS scan already runs, so data loggers
     * seen before are reported again.
     */
    public void scanForDataLoggers(boolean enable) {
        if(enable){
            clearDevices();
        }
        // A stop while no data logger scan runs leaves the TPMS scan running.
        if (!enable && !isScanningForDataLogger) {
            return;
        }
        // Runs before the flag update. Example: with TPMS scanning, enable=true returns early in
        // scanForDevice, and the flag set below makes the running scan also report data loggers.
        scanForDevice(enable);
        isScanningForDataLogger = enable;
    }

    public void scanForTpms(boolean enable){
        // A stop while no TPMS scan runs leaves the data logger scan running.
        if (!enable && !isScanningForTpms) {
            return;
        }
        scanForDevice(enable);
        isScanningForTpms = enable;
    }


    /**
     * On API 21 and above, fetches the LE scanner from the adapter again; does nothing on older
     * levels.
     */
    public void initializeBluetoothLeScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            apiLevel21Scanner.initializeBluetoothLeScanner();
        }
    }

    /**
     * Synchronized on this scanner. Starting does nothing if either consumer already scans.
     * Stopping acts only when exactly one flag is set: with both set the other consumer keeps the
     * scan, with none it has already stopped. IllegalStateException from a scanner is logged, not
     * rethrown, so the caller still updates its flag.
     */
    synchronized public void scanForDevice(boolean enable) {
        if(enable == true){
            if (isScanningForDataLogger || isScanningForTpms){
                Log.w(TAG, "Scanning is already in Progress");
                return;
            }
        }else {
            if (!(isScanningForTpms ^ isScanningForDataLogger)) {
                if (isScanningForDataLogger && isScanningForTpms) {
                    Log.w(TAG, "Other one is still scanning, scanning will not be stopped");
                } else {
                    Log.w(TAG, "Scanning has stopped Already");
                }
                return;
            }else{
                Log.w(TAG, "Only one is scanning, stop the scan");
            }
        }

        try {
            if(apiLevel21Scanner!=null){
                apiLevel21Scanner.scanDevice(enable);
            }else{
                deprecatedScanner.scanLeDevice(enable);
            }
        } catch (IllegalStateException e) {
           FileLog.e(TAG, "scanForDataLoggers Called "+enable+" Exception:", e);
        }
    }

    /**
     * Path for API levels below 21, using BluetoothAdapter.startLeScan with no filter.
     */
    @Deprecated
    public class DeprecatedScanner {
        // Device scan callback.
        public BluetoothAdapter.LeScanCallback mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {

                    @Override
                    @DebugLog
                    public void onLeScan(final BluetoothDevice device, int rssi,
                                         byte[] scanRecord) {
                        String deviceName = device.getName();
                        String deviceAddress = device.getAddress();

                        // DL names are reported once per address while a data logger scan is
                        // active; the map entry blocks later duplicates.
                        if (deviceName != null && deviceName.startsWith("DL")) {
                            if (isScanningForDataLogger && !mDeviceHashMap.containsKey(deviceAddress)) {
                                mDeviceHashMap.put(deviceAddress, deviceName);
                                DeviceFoundEvent deviceFoundEvent = new DeviceFoundEvent(deviceName,deviceAddress);
                                eventBus.post(deviceFoundEvent);
                            }
                        }
                        // TPMS names are posted for every advertisement with the raw scan record,
                        // so repeated readings all reach listeners.
                        if (deviceName != null && deviceName.startsWith("TPMS")) {
                            if (isScanningForTpms) {
                                TPMSDataEvent tpmsDataEvent = new TPMSDataEvent(deviceName, scanRecord);
                                eventBus.post(tpmsDataEvent);
                            }
                        }
                    }
                };

        @DebugLog
        public void scanLeDevice(final boolean enable) throws IllegalStateException {
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    @DebugLog
                    public void run() {
                        // The timeout always ends the data logger part. The radio scan stops and a
                        // timed-out ScanStoppedEvent is posted only if no TPMS scan runs, so a
                        // TPMS scan has no time limit here.
                        isScanningForDataLogger = false;
                        if(!isScanningForTpms) {
                            try {
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                ScanStoppedEvent scanStoppedEvent = new ScanStoppedEvent();
                                scanStoppedEvent.scanStoppedDueToTimeOut = true;
                                eventBus.post(scanStoppedEvent);

                            }catch(IllegalStateException e){
                                FileLog.e(TAG, "Bluetooth Turned Off Exception", e);
                            }
                        }
                    }
                }, SCAN_PERIOD);

                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                // Stopping posts a not-timed-out ScanStoppedEvent before stopping the scan.
                ScanStoppedEvent scanStoppedEvent = new ScanStoppedEvent();
                scanStoppedEvent.scanStoppedDueToTimeOut = false;
                eventBus.post(scanStoppedEvent);
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // Removes every message on this Handler, which cancels the pending timeout so it
                // cannot post a second stop event.
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public class ApiLevel21Scanner{

        public BluetoothLeScanner mBluetoothLeScanner;
        public ApiLevel21Scanner(){
            initializeBluetoothLeScanner();
        }

        /**
         * With a null adapter it only logs and keeps the current scanner.
         */
        public void initializeBluetoothLeScanner(){
            if(mBluetoothAdapter!=null) {
                this.mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }else{
                FileLog.e(TAG, "mBluetoothAdapter is null");
            }
        }

        /**
         * Reacquires the LE scanner lazily, since the adapter can return null while Bluetooth is
         * off; with none to be had it throws IllegalStateException, as the platform does for a
         * scan while Bluetooth is off.
         */
        public void scanDevice(boolean enable) throws IllegalStateException {
            if(mBluetoothLeScanner==null){
                initializeBluetoothLeScanner();
            }
            if(mBluetoothLeScanner==null){
                throw new IllegalStateException("No Bluetooth LE scanner, Bluetooth is off");
            }
            if (enable) {
                // Stops scanning after a pre-defined scan period.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Same timeout rule as DeprecatedScanner: the data logger part always
                            // ends, and the scan stops only when no TPMS scan runs.
                            isScanningForDataLogger = false;
                            if (!isScanningForTpms) {
                                mBluetoothLeScanner.stopScan(mScanCallback);
                                ScanStoppedEvent scanStoppedEvent = new ScanStoppedEvent();
                                scanStoppedEvent.scanStoppedDueToTimeOut = true;
                                eventBus.post(scanStoppedEvent);
                            }
                        }catch(IllegalStateException e){
                            FileLog.e(TAG, "Bluetooth Turned Off Exception", e);
                        }
                    }
                }, SCAN_PERIOD);


                // Low-power mode with a service UUID filter: only advertisements carrying that
                // UUID reach mScanCallback, whatever the device name.
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
                List<ScanFilter> scanFilters = new ArrayList<>();
                ScanFilter wakMeterScanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("14839ac4-7d7e-415c-9a42-167340cf2339")).build();
                scanFilters.add(wakMeterScanFilter);
                mBluetoothLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
            } else {
                ScanStoppedEvent scanStoppedEvent = new ScanStoppedEvent();
                scanStoppedEvent.scanStoppedDueToTimeOut = false;
                eventBus.post(scanStoppedEvent);
                mBluetoothLeScanner.stopScan(mScanCallback);
                mHandler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * Both result callbacks apply the same DL and TPMS name rules as DeprecatedScanner; the
         * TPMS event carries the raw advertisement bytes from getScanRecord.
         */
        public ScanCallback mScanCallback = new ScanCallback() {

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                // Each batched result gets the same handling as in onScanResult.
                for (ScanResult result : results) {

                    BluetoothDevice device = result.getDevice();

                    String deviceName = device.getName();

                    String deviceAddress = device.getAddress();



                    if (deviceName != null && deviceName.startsWith("DL")) {
                        if (isScanningForDataLogger && !mDeviceHashMap.containsKey(deviceAddress)) {
                            mDeviceHashMap.put(deviceAddress, deviceName);
                            DeviceFoundEvent deviceFoundEvent = new DeviceFoundEvent(deviceName, deviceAddress);
                            eventBus.post(deviceFoundEvent);
                        }
                    }
                    if (deviceName != null && deviceName.startsWith("TPMS")) {
                        if (isScanningForTpms) {
                            byte[] scanRecord = result.getScanRecord().getBytes();
                            TPMSDataEvent tpmsDataEvent = new TPMSDataEvent(deviceName, scanRecord);
                            eventBus.post(tpmsDataEvent);
                        }
                    }

                }
            }

            @Override
            @DebugLog
            public void onScanFailed(int errorCode) {
                // The scan did not start: both consumers' flags are cleared and listeners are told
                // it ended as a timed-out scan does, so a new scan can be started.
                super.onScanFailed(errorCode);
                isScanningForDataLogger = false;
                isScanningForTpms = false;
                // Cancels the pending timeout, which would otherwise stop the scan and post a
                // second ScanStoppedEvent.
                mHandler.removeCallbacksAndMessages(null);
                ScanStoppedEvent scanStoppedEvent = new ScanStoppedEvent();
                scanStoppedEvent.scanStoppedDueToTimeOut = true;
                eventBus.post(scanStoppedEvent);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                BluetoothDevice device = result.getDevice();

                String deviceName = device.getName();

                String deviceAddress = device.getAddress();

                if (deviceName != null && deviceName.startsWith("DL")) {
                    if (isScanningForDataLogger && !mDeviceHashMap.containsKey(deviceAddress)) {
                        mDeviceHashMap.put(deviceAddress, deviceName);
                        DeviceFoundEvent deviceFoundEvent = new DeviceFoundEvent(deviceName, deviceAddress);
                        eventBus.post(deviceFoundEvent);
                    }
                }
                if (deviceName != null && deviceName.startsWith("TPMS")) {
                    if (isScanningForTpms) {
                        byte[] scanRecord = result.getScanRecord().getBytes();
                        TPMSDataEvent tpmsDataEvent = new TPMSDataEvent(deviceName, scanRecord);
                        eventBus.post(tpmsDataEvent);
                    }
                }




            }
        };
    }

    /**
     * Called only when a data logger scan is started.
     */
    private void clearDevices() {
        mDeviceHashMap.clear();
    }
}
