/*
 * Persists two separate device records in SharedPreferences: a favorite device's name and address,
 * and one device name paired with a password. getDevicePassword returns the password only for the
 * name most recently given to saveDevicePassword, so that call must come first.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesDao {

    public SharedPreferences sharedPref;

    public static final String DEVICE_PASSWORD = "DEVICE_PASSWORD";

    public static final String DEVICE_NAME = "DEVICE_NAME";

    public static final String FAV_DEVICE_NAME = "FAV_DEVICE_NAME";

    public static final String FAV_DEVICE_ADDRESS = "FAV_DEVICE_ADDRESS";

    public SharedPreferencesDao(SharedPreferences preferences) {
        sharedPref = preferences;
    }

    public SharedPreferencesDao(Context context) {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getDevicePassword(String deviceName) {
        String device = sharedPref.getString(SharedPreferencesDao.DEVICE_NAME, null);
        // Only one name/password pair is kept, so a lookup with any other name, or before any
        // save, yields null.
        if (device != null && device.equals(deviceName)) {
            return sharedPref.getString(SharedPreferencesDao.DEVICE_PASSWORD, null);
        }
        return null;
    }

    public void forgetDevice() {
        // Each key is removed in its own asynchronous edit, so a reader in between may briefly see
        // one key without the other.
        sharedPref.edit().remove(FAV_DEVICE_NAME).apply();
        sharedPref.edit().remove(FAV_DEVICE_ADDRESS).apply();
    }

    public String getFavoriteDeviceAddress() {
        return sharedPref.getString(FAV_DEVICE_ADDRESS, null);
    }

    public String getFavoriteDeviceName() {
        return sharedPref.getString(FAV_DEVICE_NAME, null);
    }

    public void saveDevice(String name, String address) {
        sharedPref.edit().putString(FAV_DEVICE_NAME, name).apply();
        sharedPref.edit().putString(FAV_DEVICE_ADDRESS, address).apply();
    }

    public void saveDevicePassword(String name, String password) {
        sharedPref.edit().putString(DEVICE_NAME, name).apply();
        sharedPref.edit().putString(DEVICE_PASSWORD, password).apply();
    }

}
