package com.cydelia.smartconnectsdk.datalogger.model;

import java.io.Serializable;

/**
 * Holds a hard acceleration event's initial and final speeds and its maximum acceleration as boxed
 * Integers, so each may be null, plus a message header.
 */
public class HardAccelerationData implements Serializable {
    public UDPMessageHeader udpMessageHeader;
    public Integer initialSpeed;
    public Integer finalSpeed;
    public Integer maxAcceleration;
}
