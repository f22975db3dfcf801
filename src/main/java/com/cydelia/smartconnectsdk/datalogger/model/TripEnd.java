/*
 * Summary figures for a finished trip: speed-band durations and event counts, hard acceleration
 * and braking counts, times, speeds, air and fuel totals, plus the message header; no unit labels
 * are stored.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class TripEnd {

    public int criticalSpeedDuration;
    public int criticalSpeedEventCounts;
    public int highSpeedDuration;
    public int highSpeedEventCounts;
    public int hardAccelerationCounts;
    public int hardBreakingCounts;
    public int tripIdleTime;
    public int tripTime;
    public int maxSpeed;
    public UDPMessageHeader udpMessageHeader;
    public int averageSpeed;
    public float consumedAir;
    public int cumulativeRunningTime;
    public int cumulativeIdleTime;
    public double calculatedFuelConsumed;
    public double distanceTravelled;
}
