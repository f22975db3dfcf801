/*
 * Builds acknowledgement frames for the connected data logger and holds a shared BLEAP setting.
 * getInstance checks authentication on every call and creates the single instance on first use,
 * storing the callback in a static field. sendBleapAcknowledgement reads the connected device name
 * from DataLoggerInterface, frames it with the status byte and a checksum, and passes the bytes to
 * WriteQueueService. The auto-acknowledgement flag is static, so every caller sees the same
 * setting.
 */
package com.cydelia.smartconnectsdk.bleap;

import android.content.Context;

import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.service.WriteQueueService;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;

public class BleapInterface {
	public static final String TAG = BleapInterface.class.getName();
	public static BleapInterface bleapInterface = null;
	/**
	 * Static, so each construction replaces the callback for every holder of an instance.
	 */
	public static IBleapCallback iBleapCallback = null;
	public static boolean enableBleapAutoAcknowledgement = true;
	
	public BleapInterface(IBleapCallback callback) {
		iBleapCallback = callback;
	}
	
	
	/**
	 * The callback is checked and used only when no instance exists yet; later calls return the
	 * existing instance and ignore their callback, even a null one. Without valid authentication
	 * it throws the last known validation exception instead.
	 */
	public static BleapInterface getInstance(Context context, final IBleapCallback callback) throws SdkNotAuthenticatedException, IllegalArgumentException{
		if(AuthInterface.isAuthenticationValid(context)){
			if(bleapInterface ==null){
				if( callback == null ){
					throw new IllegalArgumentException("Argument passed is null or invalid");
				}else{
					bleapInterface = new BleapInterface(callback);
				}
			}
			return bleapInterface;
		}else{
			throw AuthInterface.getLastKnownValidationException();
		}
	}


	/**
	 * Frame layout is "[1,5,1," then a binary length byte, ",", "#" plus the name after the first
	 * hyphen, a zero byte, the status byte, the checksum and "]". Example for name DL-ABC and
	 * status 1: "#ABC\0" sums to 233, plus 1 gives 234, checksum 255-234=21, length 5+1+1=7, frame
	 * 17 bytes.
	 */
	public void sendBleapAcknowledgement(byte ucMessageType) {
		byte acknowledgement[] = {'[', '1', ',', '5', ',', '1' , ','};
		byte suffix[] = { ']' };
		byte status[] = { ucMessageType };
		String currentDevice = DataLoggerInterface.currentlyConnectedDeviceName;
		// Without a hyphen indexOf returns -1, so substring(0) keeps the whole name.
		currentDevice = currentDevice.substring(currentDevice.indexOf("-") + 1);
		currentDevice = "#" + currentDevice;
		// The terminating zero byte is counted in both the checksum and the length.
		currentDevice = currentDevice + '\0';
		byte[] byteArr = currentDevice.getBytes();
		int ucFinalChecksum =0;
		for(byte b: byteArr){
		    ucFinalChecksum += b;
		}

		ucFinalChecksum += status[0];

		// Checksum is 255 minus the sum of name and status bytes modulo 256.
		byte checksumValue = (byte)(255 - (ucFinalChecksum % 256));
		byte[] checksum = { checksumValue };
		// Counts the name, status and checksum bytes only, and is stored as one binary byte, not
		// ASCII digits.
		int length = byteArr.length + checksum.length + status.length;
		byte[] lengthField = { (byte) length, ',' };
		byte[] combined = new byte[lengthField.length + suffix.length + byteArr.length + checksum.length
				+ status.length + acknowledgement.length];
		// Copying to combined

		System.arraycopy(acknowledgement, 0, combined, 0, acknowledgement.length);
		System.arraycopy(lengthField, 0, combined, acknowledgement.length, lengthField.length);

		System.arraycopy(byteArr, 0, combined, acknowledgement.length + lengthField.length, byteArr.length);
		System.arraycopy(status, 0, combined, acknowledgement.length + lengthField.length + byteArr.length, status.length);
		System.arraycopy(checksum, 0, combined, acknowledgement.length + lengthField.length + byteArr.length
				+ status.length, checksum.length);
		System.arraycopy(suffix, 0, combined, acknowledgement.length + lengthField.length + byteArr.length
				+ checksum.length + status.length, suffix.length);
		WriteQueueService.getInstance().processMessage(combined);
	}


	/**
	 * Writes the static flag, so the setting applies to every instance and every reader of
	 * enableBleapAutoAcknowledgement.
	 */
	public void setBleapAutoAcknowledgement(boolean isAutoAcknowledgement) {

		enableBleapAutoAcknowledgement = isAutoAcknowledgement;
	}


	
	
	
}
