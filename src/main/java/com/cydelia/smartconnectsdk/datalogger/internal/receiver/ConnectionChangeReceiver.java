/*
 * Reacts to connectivity broadcasts by asking AutoConnectManager to scan for dataloggers and
 * connect. It does so when the broadcast flags no connectivity, or when a Wi-Fi network state
 * change reports a non-Wi-Fi network or a disconnected Wi-Fi one.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.cydelia.smartconnectsdk.datalogger.AutoConnectApp;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.AutoConnectManager;

public class ConnectionChangeReceiver extends BroadcastReceiver {
	public static final String TAG = ConnectionChangeReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// Broadcasts are ignored unless the application context is an AutoConnectApp.
		if (!(context.getApplicationContext() instanceof AutoConnectApp))
			return;

		AutoConnectManager autoConnectManager = AutoConnectManager.getInstance(context);
		// Defaults to false when the extra is absent, so only an explicit no-connectivity flag
		// triggers this scan.
		boolean notConnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		if (notConnected) {
			autoConnectManager.ScanForDataloggersAndConnect();
		}
		if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

			if (info != null) {
				// A connected or connecting Wi-Fi network leads to no scan here.
				if (info.getType() != ConnectivityManager.TYPE_WIFI 
						|| info.getType() == ConnectivityManager.TYPE_WIFI && info.getState() == NetworkInfo.State.DISCONNECTED) {
					// Network is not Wi-Fi, or Wi-Fi got disconnected: start scanning
					autoConnectManager.ScanForDataloggersAndConnect();
				}
			}
		}

	}

}
