/*
 * Holds minimum, in-trip average and resting battery voltages, plus engine start time and a
 * message header.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class BatteryMetrics {
    public UDPMessageHeader udpMessageHeader;
    public float minimumBatteryVoltage;
    public float avgInTripVoltage;
    public float restingVoltage;
    public int engineStartTime;
}
