/*
 * Opening record of a trip: IMEI, MIL status, trip number, VIN and message header.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class TripStart {
    public String imei;
    public int milStatus;
    public int tripNumber;
    public String vin;
    public UDPMessageHeader udpMessageHeader;
}
