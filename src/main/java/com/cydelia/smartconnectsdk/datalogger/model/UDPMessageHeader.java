/*
 * Common header referenced by TripStart, TripEnd and TPMSEvent, holding message type, device time
 * string, time zone, trip number, position, odometer, vehicle protocol, trip state and fix
 * quality; every field stays public and mutable.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class UDPMessageHeader {

    public int messageType;
    public String deviceTime;
    public int timeZone;
    public int tripNumber;
    public float latitude;
    public float longitude;
    public int odo;
    public int vehicleProtcol;
    public int tripState;
    public int fixQuality;

    /**
     * Each parameter is copied into the field of the same name, with no validation or range
     * checks.
     */
    public UDPMessageHeader(int messageType, String deviceTime, int timeZone, int tripNumber,
            float latitude, float longitude, int odo, int vehicleProtcol, int tripState,
            int fixQuality) {
        super();
        this.messageType = messageType;
        this.deviceTime = deviceTime;
        this.timeZone = timeZone;
        this.tripNumber = tripNumber;
        this.latitude = latitude;
        this.longitude = longitude;
        this.odo = odo;
        this.vehicleProtcol = vehicleProtcol;
        this.tripState = tripState;
        this.fixQuality = fixQuality;
    }
}
