/*
 * Holds a device fault as its group, ID and recovery action, plus a message header.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class HealthEvent {
    public UDPMessageHeader udpMessageHeader;
    public int faultGroup;
    public int faultID;
    public int faultRecoveryAction;
}
