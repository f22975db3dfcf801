/*
 * Holds fuel consumed as gasoline, diesel and propane doubles, plus a pidID and a message header.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class FuelConsumedEvent {
    public UDPMessageHeader udpMessageHeader;
    public int pidID;
    public double gasolineFuelConsumed;
    public double dieselFuelConsumed;
    public double propaneFuelConsumed;
}
