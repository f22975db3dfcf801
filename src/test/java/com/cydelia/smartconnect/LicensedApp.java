package com.cydelia.smartconnect;

import android.preference.PreferenceManager;

/** The app as tests run it: behind the licence check, by a validation expiry stored by test code alone. */
public class LicensedApp extends SmartConnectApp {
    @Override
    public void onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("VALIDATION_EXPIRY", System.currentTimeMillis() + 86400000L).commit();
        super.onCreate();
    }
}
