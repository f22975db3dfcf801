/*
 * Holds a device name and address as public fields, null until assigned.
 */
package com.cydelia.smartconnect.events;

public class OBDDevicesFoundEvent {
    public String deviceName;
    public String deviceAddress;

    public OBDDevicesFoundEvent(){
    }
}
