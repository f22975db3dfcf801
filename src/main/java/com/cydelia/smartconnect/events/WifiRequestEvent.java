/*
 * Event carrying two flags: whether a Wi-Fi request was an add, and whether it completed
 * successfully.
 */
package com.cydelia.smartconnect.events;

public class WifiRequestEvent {
    public boolean isWifiAddRequest;
    public boolean isCompletedSuccessfully;

    public WifiRequestEvent(boolean isWifiAddRequest, boolean isCompletedSuccessfully) {
        this.isWifiAddRequest = isWifiAddRequest;
        this.isCompletedSuccessfully = isCompletedSuccessfully;
    }
}
