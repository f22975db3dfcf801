/*
 * Pairs a raw TPMS byte payload with the name of the device that sent it.
 */
package com.cydelia.smartconnectsdk.tpms.internal.event;

/**
 * This class provides TPMS Data
 */
public class TPMSDataEvent {
    public byte[] data;
    public String tpmsDeviceName;

    public TPMSDataEvent(String tpmsDeviceName, byte[] data) {
        this.tpmsDeviceName = tpmsDeviceName;
        this.data = data;
    }
}
