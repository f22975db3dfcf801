/*
 * Holds an impact event's type, maximum value and trigger value, plus a message header.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class ImpactEvent {
    public UDPMessageHeader udpMessageHeader;
    public int eventType;
    public int maximumValue;
    public int triggerValue;
}
