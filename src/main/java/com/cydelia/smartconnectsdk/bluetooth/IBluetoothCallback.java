/*
 * Single callback that BluetoothEnabler invokes with whether enabling the adapter succeeded.
 */
package com.cydelia.smartconnectsdk.bluetooth;

public interface IBluetoothCallback {
	void onBluetoothEnabled(boolean isEnabled);
}
