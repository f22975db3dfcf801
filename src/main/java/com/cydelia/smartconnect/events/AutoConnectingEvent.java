/*
 * Plain holder pairing a device name with its address, set through public fields.
 */
package com.cydelia.smartconnect.events;

public class AutoConnectingEvent {
    public String deviceName;
    public String deviceAddress;

    public AutoConnectingEvent(){
    }
}
