/*
 * Turns on the Bluetooth adapter in the background and reports the result through
 * IBluetoothCallback. enableBluetooth starts EnableBluetoothAdapterTask only when the adapter is
 * off. The task's result reaches the callback through AsyncTask's onPostExecute on the main
 * thread.
 */
package com.cydelia.smartconnectsdk.bluetooth.internal;

import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;

import com.cydelia.smartconnectsdk.bluetooth.IBluetoothCallback;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;

public class BluetoothEnabler {
	public static final String TAG = BluetoothEnabler.class.getName();
	public BluetoothAdapter bluetoothAdapter;
	public IBluetoothCallback bluetoothCallback;

	public BluetoothEnabler(BluetoothAdapter bluetoothAdapter, IBluetoothCallback bluetoothCallback) {
		this.bluetoothAdapter = bluetoothAdapter;
		this.bluetoothCallback = bluetoothCallback;
	}

	public boolean enableBluetooth() {
		if(!bluetoothAdapter.isEnabled()) {
			new EnableBluetoothAdapterTask().execute();
			return true;
		}
		return false;
	}

	public class EnableBluetoothAdapterTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		public Boolean doInBackground(Void... params) {
			// enable() only requests the change; the adapter turns on later, hence the polling.
			bluetoothAdapter.enable();
			/* Poll every 100 ms until the adapter is on, giving up after 50 attempts. */
			int btEnableWaitCount = 0;
			while (!bluetoothAdapter.isEnabled()) {
				btEnableWaitCount++;
				try {
					Thread.sleep(100);
					// Checked after each sleep, so giving up takes about 50 x 100 ms = 5 s.
					if (btEnableWaitCount == 50) {
						return false;
					}
				} catch (InterruptedException e) {
					// An interrupted sleep is logged and polling continues.
					FileLog.e(TAG, "Interrupted Exception:", e);
				}
			}

			return true;
		}

		@Override
		public void onPostExecute(Boolean isBluetoothEnabled) {
			bluetoothCallback.onBluetoothEnabled(isBluetoothEnabled);
		}
	}
}
