/*
 * Wraps a list of strings, keeping the same list reference the constructor receives.
 */
package com.cydelia.smartconnect.events;

import java.util.ArrayList;

public class WifiListReceivedEvent {
    public ArrayList<String> wifiList;

    public WifiListReceivedEvent(ArrayList<String> wifiList) {
        this.wifiList = wifiList;
    }
}
