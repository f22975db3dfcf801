/*
 * Interface reporting that delete was pressed for the Wi-Fi network with the given SSID.
 */
package com.cydelia.smartconnect.util;

public interface WifiAdapterInterface {
    void onWifiDeletePressed(String ssid);
}
