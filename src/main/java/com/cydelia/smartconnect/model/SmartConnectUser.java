/*
 * Record of the phone and app in use: the three-argument constructor fills device and OS fields
 * from android.os.Build and takes app name, phone number and date from the caller.
 */
package com.cydelia.smartconnect.model;

import android.os.Build;

public class SmartConnectUser {

    public SmartConnectUser() {
        // Leaves every field null.
        super();
    }

    public SmartConnectUser(String appName, String phone, String datetime) {
        super();
        this.brand = Build.BRAND;
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.serial = Build.SERIAL;
        this.platform = "Android";

        this.osVersion = Build.VERSION.RELEASE;
        this.osApiLevel = String.valueOf(Build.VERSION.SDK_INT);

        this.phoneNumber = phone;
        this.appName = appName;
        // App version is a fixed string, not read from the installed package.
        this.appVersion = "1.4";
        this.date = datetime;
    }

    public String brand;
    public String manufacturer;
    public String model;
    public String serial;
    public String platform;

    public String osVersion;
    public String osApiLevel;

    public String phoneNumber;
    public String appName;
    public String appVersion;
    public String date;

}
