/*
 * Parcelable holding a logger's name and address, so it can travel in intent extras such as
 * "connectedDatalogger". The Parcel constructor must read the fields in the order writeToParcel
 * writes them.
 */
package com.cydelia.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DataLogger implements Parcelable {

    public String name;

    public String address;

    public DataLogger(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Reads name, then address, the same order writeToParcel writes them; swapping either side
     * would swap the two values.
     */
    public DataLogger(Parcel source) {
        name = source.readString();
        address = source.readString();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        // Zero, since no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
    }

    public static final Parcelable.Creator<DataLogger> CREATOR = new Parcelable.Creator<DataLogger>() {
        @Override
        public DataLogger createFromParcel(Parcel source) {
            return new DataLogger(source);
        }

        @Override
        public DataLogger[] newArray(int size) {
            return new DataLogger[size];
        }
    };
}
