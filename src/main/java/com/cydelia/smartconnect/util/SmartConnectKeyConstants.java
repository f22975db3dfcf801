/*
 * String constants used as SharedPreferences keys and Intent extra names, so code that stores a
 * value and code that reads it use the same spelling.
 */
package com.cydelia.smartconnect.util;

public class SmartConnectKeyConstants {
    public static final String SHARED_PREF_BATTERY_VOLTAGE = "battery";
    public static final String SHARED_PREF_VIN = "vin";
    public static final String SHARED_PREF_GPS_LONGITUDE = "gps_longitude";
    public static final String SHARED_PREF_GPS_LATITUDE = "gps_latitude";
    public static final String SHARED_PREF_BLEAP_FOTA_STATUS = "bleap_status";
    public static final String SHARED_PREF_LAST_CONNECTED_DEVICE = "last_device";
    public static final String SHARED_PREF_API_KEY = "API_KEY";
    /**
     * Read by PidInitializationHelper.getSavedPids. Its value must be a Base64 string of a
     * serialized ArrayList<Integer>, and the key's mere presence stops the default PID list from
     * being used.
     */
    public static final String SHARED_PREF_SAVED_PIDS_KEY = "savedPids";
    public static final String SHARED_PREF_IS_UDP_TIMELINE = "udpTimeline";

    public static final String INTENT_EXTRA_CONNECTED_DATALOGGER = "connectedDatalogger";
    public static final String INTENT_EXTRA_VEHICLE_SUPPORTED_PIDS = "vehicleSupportedPids";
    public static final String INTENT_EXTRA_DATALOGGER_SERIAL_NUMBER = "dataloggerSerialNumber";
    public static final String INTENT_EXTRA_LONGITUDE = "longitude";
    public static final String INTENT_EXTRA_LATITUDE = "latitude";
    public static final String INTENT_EXTRA_TPMS = "tpms";

    /**
     * Holds no state; all constants are static, so an instance is never needed.
     */
    public SmartConnectKeyConstants() {
        //Constructs SmartConnectKeyConstants object.
    }
}
