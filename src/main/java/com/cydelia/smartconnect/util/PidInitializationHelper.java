/*
 * Static lookup tables that map integer PID codes to what the app shows for them: which codes are
 * offered, which are shown by default, and for each code its display name, unit, grid layout type,
 * popup icon, popup title and popup text. getSavedPids reads the stored selection from
 * SharedPreferences under the savedPids key. It decodes a Base64 string back into a
 * Java-serialized ArrayList<Integer>, and falls back to getDefaultPids when nothing was ever
 * stored. The per-code lookups are independent switches with no shared state, so a code added to
 * one list must also be added to each switch that should know it. A code a switch does not list
 * gets that switch's fallback: generic icon, general layout, empty name or unit, or -1 for popup
 * strings.
 */
package com.cydelia.smartconnect.util;

import android.content.SharedPreferences;
import android.util.Base64;

import com.cydelia.smartconnect.R;
import com.cydelia.smartconnect.adapter.PidGridAdapter;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;

import hugo.weaving.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class PidInitializationHelper {
    /**
     * Fully qualified class name, used as the log tag when getSavedPids fails to read the stored
     * list.
     */
    public static final String TAG = PidInitializationHelper.class.getName();

    /**
     * The class holds no state and every member is static, so an instance is never needed to use
     * it.
     */
    public PidInitializationHelper() {
        // Empty constructor
    }

    /**
     * Builds a new list on each call, so a caller may modify it without affecting later calls. It
     * holds every value from 1 to 63 except 2 and 32, then eleven hex literals, in insertion
     * order. No value above 255 appears here; those codes come from dataloggerPids.
     */
    public static ArrayList<Integer> currentlySupportedPids() {
        ArrayList<Integer> currentlySupportedPids = new ArrayList<>();
        currentlySupportedPids.add(1);
        currentlySupportedPids.add(3);
        currentlySupportedPids.add(4);
        currentlySupportedPids.add(5);
        currentlySupportedPids.add(6);
        currentlySupportedPids.add(7);
        currentlySupportedPids.add(8);
        currentlySupportedPids.add(9);
        currentlySupportedPids.add(10);
        currentlySupportedPids.add(11);
        currentlySupportedPids.add(12);
        currentlySupportedPids.add(13);
        currentlySupportedPids.add(14);
        currentlySupportedPids.add(15);
        currentlySupportedPids.add(16);
        currentlySupportedPids.add(17);
        currentlySupportedPids.add(18);
        currentlySupportedPids.add(19);
        currentlySupportedPids.add(20);
        currentlySupportedPids.add(21);
        currentlySupportedPids.add(22);
        currentlySupportedPids.add(23);
        currentlySupportedPids.add(24);
        currentlySupportedPids.add(25);
        currentlySupportedPids.add(26);
        currentlySupportedPids.add(27);
        currentlySupportedPids.add(28);
        currentlySupportedPids.add(29);
        currentlySupportedPids.add(30);
        currentlySupportedPids.add(31);
        currentlySupportedPids.add(33);
        currentlySupportedPids.add(34);
        currentlySupportedPids.add(35);
        currentlySupportedPids.add(36);
        currentlySupportedPids.add(37);
        currentlySupportedPids.add(38);
        currentlySupportedPids.add(39);
        currentlySupportedPids.add(40);
        currentlySupportedPids.add(41);
        currentlySupportedPids.add(42);
        currentlySupportedPids.add(43);
        currentlySupportedPids.add(44);
        currentlySupportedPids.add(45);
        currentlySupportedPids.add(46);
        currentlySupportedPids.add(47);
        currentlySupportedPids.add(48);
        currentlySupportedPids.add(49);
        currentlySupportedPids.add(50);
        currentlySupportedPids.add(51);
        currentlySupportedPids.add(52);
        currentlySupportedPids.add(53);
        currentlySupportedPids.add(54);
        currentlySupportedPids.add(55);
        currentlySupportedPids.add(56);
        currentlySupportedPids.add(57);
        currentlySupportedPids.add(58);
        currentlySupportedPids.add(59);
        currentlySupportedPids.add(60);
        currentlySupportedPids.add(61);
        currentlySupportedPids.add(62);
        currentlySupportedPids.add(63);
        // Hex literals continue past 63: 0x42 to 0x46 are 66 to 70, 0x4D and 0x4E are 77 and 78,
        // 0x51 is 81, 0x5C is 92, 0x5E is 94 and 0x5B is 91. Each has a matching decimal case in
        // getPidName. The list keeps this written order, so 91 comes last.
        currentlySupportedPids.add(0x42);
        currentlySupportedPids.add(0x43);
        currentlySupportedPids.add(0x44);
        currentlySupportedPids.add(0x45);
        currentlySupportedPids.add(0x46);
        currentlySupportedPids.add(0x4D);
        currentlySupportedPids.add(0x4E);
        currentlySupportedPids.add(0x51);
        currentlySupportedPids.add(0x5C);
        currentlySupportedPids.add(0x5E);
        currentlySupportedPids.add(0x5B);
        return currentlySupportedPids;
    }

    /**
     * New list per call of codes above 255, which getPidName labels DTC, Odometer, Battery
     * Voltage, GPS and TPMS. None of them overlaps currentlySupportedPids.
     */
    public static ArrayList<Integer> dataloggerPids() {
        ArrayList<Integer> dataloggerPids = new ArrayList<>();
        dataloggerPids.add(258);
        dataloggerPids.add(261);
        dataloggerPids.add(262);
        dataloggerPids.add(310);
        dataloggerPids.add(323);
        return dataloggerPids;
    }

    /**
     * Returned by getSavedPids when no selection has been stored. It mixes seven codes from
     * currentlySupportedPids (12, 13, 47, 5, 16, 17, 4) with three from dataloggerPids (310, 262,
     * 258). Callers receive them in exactly this order. These ten are also the only codes that
     * have popup titles and text.
     */
    public static ArrayList<Integer> getDefaultPids() {
        ArrayList<Integer> defaultPids = new ArrayList<>();
        defaultPids.add(12);
        defaultPids.add(13);
        defaultPids.add(310);
        defaultPids.add(47);
        defaultPids.add(262);
        defaultPids.add(5);
        defaultPids.add(16);
        defaultPids.add(17);
        defaultPids.add(4);
        defaultPids.add(258);
        return defaultPids;
    }

    /**
     * Four of the five dataloggerPids codes; 258 (DTC) is in dataloggerPids but not in this list.
     * A new list is built on every call.
     */
    public static ArrayList<Integer> getNonOBDPids() {
        ArrayList<Integer> nonOBDPids = new ArrayList<>();
        nonOBDPids.add(262);
        nonOBDPids.add(310);
        nonOBDPids.add(323);
        nonOBDPids.add(261);
        return nonOBDPids;
    }

    @DebugLog
    public static ArrayList<Integer> getSavedPids(SharedPreferences prefs) {
        // There are three outcomes. If the key is absent, the defaults are returned. If the key is
        // present but its value is null or cannot be read, an empty list is returned. Otherwise
        // the stored list is returned. Checking contains first is what keeps a stored empty list
        // empty instead of reverting to the defaults.
        if (prefs.contains(SmartConnectKeyConstants.SHARED_PREF_SAVED_PIDS_KEY)) {
            String serializedPids = prefs.getString(SmartConnectKeyConstants.SHARED_PREF_SAVED_PIDS_KEY, null);
            // A present key with a null string is handled like a read failure: an empty list, not
            // the defaults.
            if (serializedPids == null) {
                return new ArrayList<>();
            }
            try {
                // Reverses the write side: the stored string must be Base64 text of a
                // Java-serialized ArrayList<Integer>, readable with Base64.DEFAULT. Base64.decode
                // throws IllegalArgumentException on malformed input, and the catch below does not
                // list that type, so it reaches the caller.
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(serializedPids, Base64.DEFAULT));
                ObjectInputStream ois = new ObjectInputStream(bais);
                // Because of erasure this cast checks only for ArrayList. A stored object of
                // another class throws ClassCastException here, which the catch does not handle. A
                // list holding non-Integer elements passes and fails later, when an element is
                // read as Integer.
                return (ArrayList<Integer>) ois.readObject();
            } catch (IOException | ClassNotFoundException exception) {
                // The error is logged through FileLog and not rethrown, so control falls through
                // to the empty-list return below.
                FileLog.e(TAG, "Exception", exception);
            }
            return new ArrayList<>();
        }
        // Key never written: a fresh copy of the ten default codes.
        return getDefaultPids();
    }

    /**
     * Maps a code to a drawable resource ID for its info popup. Many codes in
     * currentlySupportedPids, for example 6 to 11, have no case and fall to generic_icon. The
     * switch also covers 260, which appears in neither currentlySupportedPids nor dataloggerPids.
     */
    public static int getDrawableForPopup(int dialogueId) {
        switch (dialogueId) {
            case 310:
                return R.drawable.gps;
            case 4:
                return R.drawable.engine_load;
            case 5:
                return R.drawable.coolant_temp;
            case 12:
                return R.drawable.rpm;
            case 13:
                return R.drawable.vehicle_speed;
            case 16:
                return R.drawable.maf_air_flow_rate;
            case 17:
                return R.drawable.throttle_position;
            case 262:
                return R.drawable.battery;
            case 261:
                return R.drawable.odometer;
            case 260:
                return R.drawable.vin;
            case 15:
                return R.drawable.intake_air_temp;
            case 47:
                return R.drawable.fuel_level;
            case 31:
                return R.drawable.run_time_since_engine_start;
            case 92:
                return R.drawable.engine_oil_temp;
            case 33:
                return R.drawable.distance_traveled_with_mil_on;
            case 77:
                return R.drawable.time_run_with_mil_on;
            case 81:
                return R.drawable.fuel_type;
            case 70:
                return R.drawable.ambient_air_temp;
            case 78:
                return R.drawable.time_since_trouble_codes_cleared;
            case 91:
                return R.drawable.hybrid_battery;
            case 258:
                return R.drawable.dtc;
            case 1:
                return R.drawable.monitor_status_since_dtcs_cleared;
            case 48:
                return R.drawable.warmups_since_code_cleared;
            case 49:
                return R.drawable.distance_traveled_since_code_cleared;
            case 46:
                return R.drawable.evaporative_purge;
            default:
                return R.drawable.generic_icon;
        }
    }

    /**
     * Chooses which PidGridAdapter layout constant a grid cell uses. Only five groups differ from
     * general: 258 gets DTC, 310 GPS, 323 TPMS, 81 and 260 VIN, and 1, 3, 20 to 27, 36 to 43 and
     * 52 to 59 get dual values. Every other branch, including the default, returns
     * LAYOUT_TYPE_GENERAL, so the explicit general cases behave the same as leaving those codes
     * out.
     */
    public static int getLayoutType(int pid) {
        switch (pid) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 28:
            case 29:
            case 30:
            case 31:
            case 33:
            case 34:
            case 35:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 60:
            case 61:
            case 62:
            case 63:
            case 94:
                return PidGridAdapter.LAYOUT_TYPE_GENERAL;
            // Dual-values group: status codes 1 and 3, plus the oxygen sensor codes whose names in
            // getPidName pair two quantities, such as Voltage/Short term fuel trim.
            case 1:
            case 3:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                return PidGridAdapter.LAYOUT_TYPE_DUAL_VALUES;
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                return PidGridAdapter.LAYOUT_TYPE_GENERAL;
            // 81, named Fuel Type in getPidName, returns the same VIN layout constant as 260.
            case 81:
                return PidGridAdapter.LAYOUT_TYPE_VIN;
            case 77:
            case 78:
            case 91:
            case 92:
                return PidGridAdapter.LAYOUT_TYPE_GENERAL;
            case 258:
                return PidGridAdapter.LAYOUT_TYPE_DTC;
            case 261:
            case 262:
                return PidGridAdapter.LAYOUT_TYPE_GENERAL;
            case 260:
                return PidGridAdapter.LAYOUT_TYPE_VIN;
            case 310:
                return PidGridAdapter.LAYOUT_TYPE_GPS;
            case 323:
                return PidGridAdapter.LAYOUT_TYPE_TPMS;
            // Unknown codes, such as 2 or 32, get the general layout rather than an error.
            default:
                return PidGridAdapter.LAYOUT_TYPE_GENERAL;
        }
    }

    /**
     * Returns -1 instead of a resource ID for a code without popup text. Only ten codes have text,
     * the same ten as getStringTitleForPopup and getDefaultPids. A caller must test for -1 before
     * resolving the ID, because Resources.getString(-1) throws Resources.NotFoundException.
     */
    public static int getStringContentForPopup(int dialogueId) {
        switch (dialogueId) {
            case 310:
                return R.string.gps_dialogue_content;
            case 262:
                return R.string.battery_dialogue_content;
            case 4:
                return R.string.engineload_dialogue_content;
            case 5:
                return R.string.coolant_dialogue_content;
            case 12:
                return R.string.rpm_dialogue_content;
            case 13:
                return R.string.speed_dialogue_content;
            case 16:
                return R.string.maf_dialogue_content;
            case 17:
                return R.string.throttle_dialogue_content;
            case 258:
                return R.string.dtc_dialogue_content;
            case 47:
                return R.string.fuel_dialogue_content;
            default:
                return -1;
        }
    }

    /**
     * Handles the same ten codes and uses the same -1 sentinel as getStringContentForPopup. Keep
     * the two switches in step so no code gets a title without content, or content without a
     * title.
     */
    public static int getStringTitleForPopup(int dialogueId) {
        switch (dialogueId) {
            case 310:
                return R.string.gps_dialogue_title;
            case 262:
                return R.string.battery_dialogue_title;
            case 4:
                return R.string.engineload_dialogue_title;
            case 5:
                return R.string.coolant_dialogue_title;
            case 12:
                return R.string.rpm_dialogue_title;
            case 13:
                return R.string.speed_dialogue_title;
            case 16:
                return R.string.maf_dialogue_title;
            case 17:
                return R.string.throttle_dialogue_title;
            case 258:
                return R.string.dtc_dialogue_title;
            case 47:
                return R.string.fuel_dialogue_title;
            default:
                return -1;
        }
    }

    /**
     * The switch has no default, so any unlisted code, for example 2, 32, 64 or a negative value,
     * returns the initial empty string. Callers get "" rather than null or an exception.
     */
    public static String getPidName(int pid) {
        String pidName = "";
        switch (pid) {
            case 1:
                pidName = "Monitor Status Since DTC(s) Cleared";
                break;
            case 3:
                pidName = "Fuel System Status";
                break;
            case 4:
                pidName = "Engine Load";
                break;
            case 5:
                pidName = "Coolant temp";
                break;
            case 6:
                pidName = "Short Term Fuel Trim Bank 1";
                break;
            case 7:
                pidName = "Long Term Fuel Trim Bank 1";
                break;
            case 8:
                pidName = "Short Term Fuel Trim Bank 2";
                break;
            case 9:
                pidName = "Long Term Fuel Trim Bank 2";
                break;
            case 10:
                pidName = "Fuel Pressure";
                break;
            case 11:
                pidName = "Intake Manifold Absolute Pressure";
                break;
            case 12:
                pidName = "Engine RPM";
                break;
            case 13:
                pidName = "Vehicle Speed";
                break;
            case 14:
                pidName = "Timing Advance";
                break;
            case 15:
                pidName = "Intake Air Temperature";
                break;
            case 16:
                pidName = "MAF";
                break;
            case 17:
                pidName = "Throttle Position";
                break;
            case 18:
                pidName = "Commanded Secondary Air Status";
                break;
            case 19:
                pidName = "Oxygen Sensors Present (in 2 banks)";
                break;
            case 20:
                pidName = "Oxygen Sensor 1 (Voltage/Short term fuel trim)";
                break;
            case 21:
                pidName = "Oxygen Sensor 2 (Voltage/Short term fuel trim)";
                break;
            case 22:
                pidName = "Oxygen Sensor 3 (Voltage/Short term fuel trim)";
                break;
            case 23:
                pidName = "Oxygen Sensor 4 (Voltage/Short term fuel trim)";
                break;
            case 24:
                pidName = "Oxygen Sensor 5 (Voltage/Short term fuel trim)";
                break;
            case 25:
                pidName = "Oxygen Sensor 6 (Voltage/Short term fuel trim)";
                break;
            case 26:
                pidName = "Oxygen Sensor 7 (Voltage/Short term fuel trim)";
                break;
            case 27:
                pidName = "Oxygen Sensor 8 (Voltage/Short term fuel trim)";
                break;
            case 28:
                pidName = "OBD Standards This Vehicle Conforms To";
                break;
            case 29:
                pidName = "Oxygen Sensors Present (in 4 banks)";
                break;
            case 30:
                pidName = "Auxiliary Input Status";
                break;
            case 31:
                pidName = "Run Time Since Engine Start";
                break;
            case 33:
                pidName = "MIL On Dst.";
                break;
            case 34:
                pidName = "Fuel Rail Pressure";
                break;
            case 35:
                pidName = "Fuel Rail Gauge Pressure";
                break;
            case 36:
                pidName = "Oxygen Sensor 1 (Fuel-Air Equivalence Ratio/Voltage)";
                break;
            case 37:
                pidName = "Oxygen Sensor 2 (Fuel-Air Equivalence Ratio/Voltage)";
                break;
            case 38:
                pidName = "Oxygen Sensor 3 (Fuel-Air Equivalence Ratio/Voltage)";
                break;
            case 39:
                pidName = "Oxygen Sensor 4 (Fuel-Air Equivalence Ratio/Voltage)";
                break;
            case 40:
                pidName = "Oxygen Sensor 5 (Fuel-Air Equivalence Ratio/Voltage)";
                break;
            case 41:
                pidName = "Oxygen Sensor 6 (Fuel-Air Equivalence Ratio/Voltage)";
                break;
            case 42:
                pidName = "Oxygen Sensor 7 (Fuel-Air Equivalence Ratio/Voltage)";
                break;
            case 43:
                pidName = "Oxygen Sensor 8 (Fuel-Air Equivalence Ratio/Voltage)";
                break;
            case 44:
                pidName = "Commanded EGR";
                break;
            case 45:
                pidName = "EGR Error";
                break;
            case 46:
                pidName = "Commanded Evaporative Purge";
                break;
            case 47:
                pidName = "Fuel Level";
                break;
            case 48:
                pidName = "Warm-Ups Since Codes Cleared";
                break;
            case 49:
                pidName = "Codes-Cleared Dst.";
                break;
            case 50:
                pidName = "Evaporative System Vapor Pressure";
                break;
            case 51:
                pidName = "Absolute Barometric Pressure";
                break;
            case 52:
                pidName = "Oxygen Sensor 1 (Fuel-Air Equivalence Ratio/Current)";
                break;
            case 53:
                pidName = "Oxygen Sensor 2 (Fuel-Air Equivalence Ratio/Current)";
                break;
            case 54:
                pidName = "Oxygen Sensor 3 (Fuel-Air Equivalence Ratio/Current)";
                break;
            case 55:
                pidName = "Oxygen Sensor 4 (Fuel-Air Equivalence Ratio/Current)";
                break;
            case 56:
                pidName = "Oxygen Sensor 5 (Fuel-Air Equivalence Ratio/Current)";
                break;
            case 57:
                pidName = "Oxygen Sensor 6 (Fuel-Air Equivalence Ratio/Current)";
                break;
            case 58:
                pidName = "Oxygen Sensor 7 (Fuel-Air Equivalence Ratio/Current)";
                break;
            case 59:
                pidName = "Oxygen Sensor 8 (Fuel-Air Equivalence Ratio/Current)";
                break;
            case 60:
                pidName = "Catalyst Temperature: Bank 1, Sensor 1";
                break;
            case 61:
                pidName = "Catalyst Temperature: Bank 1, Sensor 2";
                break;
            case 62:
                pidName = "Catalyst Temperature: Bank 2, Sensor 1";
                break;
            case 63:
                pidName = "Catalyst Temperature: Bank 2, Sensor 2";
                break;
            case 66:
                pidName = "Control module voltage";
                break;
            case 67:
                pidName = "Absolute load value";
                break;
            case 68:
                // This label uses a non-ASCII en dash, not a hyphen, so the source must be
                // compiled as UTF-8.
                pidName = "Fuel–Air commanded equivalence ratio";
                break;
            case 69:
                pidName = "Relative throttle position";
                break;
            case 70:
                pidName = "Ambient air temperature";
                break;
            case 77:
                pidName = "Time run with MIL on";
                break;
            case 78:
                pidName = "Time since trouble codes cleared";
                break;
            case 81:
                pidName = "Fuel Type";
                break;
            case 91:
                pidName = "Hybrid battery pack remaining life";
                break;
            case 92:
                pidName = "Engine oil temperature";
                break;
            case 94:
                pidName = "Engine fuel rate";
                break;
            case 258:
                pidName = "DTC";
                break;
            case 260:
                pidName = "VIN";
                break;
            case 261:
                pidName = "Odometer";
                break;
            case 262:
                pidName = "Battery Voltage";
                break;
            case 310:
                pidName = "GPS";
                break;
            case 323:
                pidName = "TPMS";
                break;
        }
        return pidName;
    }

    /**
     * An empty string means no unit is shown. This happens for 3, 18 to 30, 36 to 43 and 52 to 59,
     * which break with the initial value; for 310 and 323, which assign it explicitly; and for any
     * unlisted code, such as 1 or 81, since there is no default. Temperature, speed and distance
     * use imperial labels (℉, mph, miles), while pressure and flow use metric ones (kPa, Pa,
     * grams/sec, L/h).
     */
    public static String getPidUnit(int pid) {
        String pidUnit = "";
        switch (pid) {
            case 3:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                break;
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 17:
            case 44:
            case 45:
            case 46:
            case 47:
            case 67:
            case 69:
            case 91:
                pidUnit = "%";
                break;
            case 5:
            case 60:
            case 61:
            case 62:
            case 63:
            case 70:
                // ℉ is the single Unicode character U+2109, not a degree sign followed by F. Cases
                // 15 and 92 below repeat the same string in separate branches.
                pidUnit = "℉";
                break;
            case 10:
            case 11:
            case 34:
            case 35:
            case 51:
                pidUnit = "kPa";
                break;
            case 12:
                pidUnit = "rpm";
                break;
            case 13:
                pidUnit = "mph";
                break;
            case 14:
                pidUnit = "° before TDC";
                break;
            case 15:
                pidUnit = "℉";
                break;
            case 16:
                pidUnit = "grams/sec";
                break;
            case 31:
                pidUnit = "seconds";
                break;
            case 33:
            case 49:
                pidUnit = "miles";
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                break;
            case 48:
                pidUnit = "count";
                break;
            case 50:
                pidUnit = "Pa";
                break;
            case 68:
                pidUnit = "ratio";
                break;
            case 77:
            case 78:
                pidUnit = "minutes";
                break;
            case 92:
                pidUnit = "℉";
                break;
            case 94:
                pidUnit = "L/h";
                break;
            // 66 (Control module voltage) shares the V label with 262 (Battery Voltage). The order
            // of case labels within a switch has no effect on the result.
            case 262:
            case 66:
                pidUnit = "V";
                break;
            case 310:
                pidUnit = "";
                break;
            case 323:
                pidUnit = "";
                break;
        }
        return pidUnit;
    }
}
