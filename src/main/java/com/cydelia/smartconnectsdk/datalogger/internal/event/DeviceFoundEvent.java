/*
 * Pairs a device name with an address, both set through the constructor and publicly mutable.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.event;

public class DeviceFoundEvent {
    public String deviceName;
    public String deviceAddress;

    public DeviceFoundEvent(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }
}
