/*
 * Parcelable log record holding a timestamp, a numeric type and raw message bytes, so records can
 * pass between Android components through a Parcel.
 */
package com.cydelia.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class LogItem implements Parcelable {

	public long timeInMilliSeconds;
	
	public int type;
	
	public byte[] messageBytes;
	
	public LogItem()
	{
		// Stamps creation time in epoch milliseconds; the Parcel constructor skips this and
		// restores the sent time instead.
		timeInMilliSeconds = new Date().getTime();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the reads in LogItem(Parcel): long, then int, then byte array.
		dest.writeLong(timeInMilliSeconds);
		dest.writeInt(type);
		dest.writeByteArray(messageBytes);
	}
	
	public static final Parcelable.Creator<LogItem> CREATOR = new Parcelable.Creator<LogItem>()
	{
		 @Override
		public LogItem createFromParcel(Parcel source) {
			return new LogItem(source);
		}

		@Override
		public LogItem[] newArray(int size) {
			return new LogItem[size];
		}
	};

	public LogItem(Parcel source)
	{
		timeInMilliSeconds = source.readLong();
		type = source.readInt();
		messageBytes = source.createByteArray();
	}
}
