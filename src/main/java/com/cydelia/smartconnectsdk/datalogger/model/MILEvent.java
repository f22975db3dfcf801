/*
 * Holds MIL state: status, DTC count, MIL time and distance, clear time and distance, and device
 * trip time and distance, plus a message header.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class MILEvent {
    public UDPMessageHeader udpMessageHeader;
    public int clrTime;
    public int clrDistance;

    public int milStatus;
    public int dtcCount;
    public int milTime;
    public int milDistance;

    public int deviceTriptime;
    public int deviceTripDistance;
}
