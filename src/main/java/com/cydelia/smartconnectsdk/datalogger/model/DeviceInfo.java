/*
 * Holds identity details of a connected device and passes them between Android components as a
 * Parcelable; HeartBeat copies these fields into its payload.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {

    /**
     * Every text field starts as NOT AVAILABLE and serialNumber starts at -1, so an object that
     * was never filled still sends these values.
     */
    public String productInfo = "NOT AVAILABLE";
    public String IMEI = "NOT AVAILABLE";
    public long serialNumber = -1;
    public String firmwareVersion = "NOT AVAILABLE";
    public String configVersion = "NOT AVAILABLE";
    public String iccID = "NOT AVAILABLE";
    public String vin = "NOT AVAILABLE";
    public String udpProtocolVersion = "NOT AVAILABLE";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order. Adding or moving a field means changing both places together.
        dest.writeString(productInfo);
        dest.writeString(IMEI);
        dest.writeLong(serialNumber);
        dest.writeString(firmwareVersion);
        dest.writeString(configVersion);
        dest.writeString(iccID);
        dest.writeString(vin);
        dest.writeString(udpProtocolVersion);
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    public DeviceInfo(Parcel in) {
        productInfo = in.readString();
        IMEI = in.readString();
        serialNumber = in.readLong();
        firmwareVersion = in.readString();
        configVersion = in.readString();
        iccID = in.readString();
        vin = in.readString();
        udpProtocolVersion = in.readString();
    }

    public DeviceInfo() {

    }
}
