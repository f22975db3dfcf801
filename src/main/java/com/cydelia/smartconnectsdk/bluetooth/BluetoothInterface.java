/*
 * Entry point for Bluetooth access. getInstance checks authentication on every call and creates
 * one shared instance, whose constructor gets the system BLE adapter and wraps it in a
 * BluetoothEnabler with the caller's callback. enableBluetooth and isBluetoothEnabled then act on
 * that adapter.
 */
package com.cydelia.smartconnectsdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.cydelia.smartconnectsdk.auth.AuthInterface;
import com.cydelia.smartconnectsdk.bluetooth.internal.BluetoothEnabler;
import com.cydelia.smartconnectsdk.exception.BleNotSupportedException;
import com.cydelia.smartconnectsdk.exception.SdkNotAuthenticatedException;

public class BluetoothInterface {

	public BluetoothAdapter bluetoothAdapter;
	public BluetoothEnabler bluetoothEnabler;

	public static BluetoothInterface bluetoothInterface = null;
	/**
	 * The adapter stays null when the BLE feature is missing, and the null check below turns that
	 * into BleNotSupportedException.
	 */
	public BluetoothInterface(Context context, IBluetoothCallback bluetoothCallback)
			throws BleNotSupportedException {

		// Use this check to determine whether BLE is supported on the device.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (bluetoothAdapter == null) {
			throw new BleNotSupportedException();
		}
		bluetoothEnabler = new BluetoothEnabler(bluetoothAdapter, bluetoothCallback);
	}

	/**
	 * The callback is required only on first creation; later ones are ignored. If construction
	 * throws BleNotSupportedException the static field stays null, so the next call tries again.
	 */
	public static BluetoothInterface getInstance(Context context, IBluetoothCallback iBluetoothCallback)
			throws BleNotSupportedException, IllegalArgumentException, SdkNotAuthenticatedException {
		if (AuthInterface.isAuthenticationValid(context)) {
			if (bluetoothInterface == null) {
				if (iBluetoothCallback == null) {
					throw new IllegalArgumentException("Argument passed is null or invalid");
				} else {
					bluetoothInterface = new BluetoothInterface(context, iBluetoothCallback);
				}
			}
			return bluetoothInterface;
		} else {
			throw AuthInterface.getLastKnownValidationException();
		}
	}

	/**
	 * True when an asynchronous enable was started and the callback will follow; false when the
	 * adapter was already on, in which case no callback is made.
	 */
	public boolean enableBluetooth(){
		return bluetoothEnabler.enableBluetooth();
	}

	public BluetoothAdapter getBluetoothAdapter(){
		return bluetoothAdapter;
	}

	public boolean isBluetoothEnabled(){
		return bluetoothAdapter.isEnabled();
	}

}
