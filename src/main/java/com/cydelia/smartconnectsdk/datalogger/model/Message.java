/*
 * Holds one message as a channel ID, a request_response value, a command ID, a field count and its
 * raw bytes, and passes it between components as a Parcelable.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {
    public int channelID;
    public int request_response;
    public int commandID;
    public int numberOfFields;
    public byte[] messageBytes;

    public Message() {

    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor, which reads back the same four ints
        // in this order and then the byte array.
        dest.writeInt(channelID);
        dest.writeInt(request_response);
        dest.writeInt(commandID);
        dest.writeInt(numberOfFields);
        dest.writeByteArray(messageBytes);
    }

    public Message(Parcel in) {
        channelID = in.readInt();
        request_response = in.readInt();
        commandID = in.readInt();
        numberOfFields = in.readInt();
        messageBytes = in.createByteArray();
    }
}
