/*
 * Holds an idling period's start time and duration as boxed Integers, which may be null, plus a
 * message header.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

import java.io.Serializable;

public class IdlingData implements Serializable {
    public UDPMessageHeader udpMessageHeader;
    public Integer startTime;
    public Integer duration;
}
