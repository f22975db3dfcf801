/*
 * Holds a GPS event: a message header, trigger reason, OBD speeds, trip idling time and distance,
 * fix quality, satellites in view, hdop, speed and course over ground, height and odoStatus.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class GPSEvent {
    public UDPMessageHeader udpMessageHeader;
    public int triggerReason;

    public int obdSpeed;
    public int obdAverageSpeed;
    public int obdMaxSpeed;
    public int tripIdlingTime;
    public float tripDistance;

    // GPS data
    public int fixQuality;
    public int satellitesInView;
    public int hdop;
    public int speedOverGround;
    public int courseOverGround;
    public int height;
    public int odoStatus;
}
