/*
 * Holds a connect or disconnect event: firmware and config versions, odometer value and type,
 * event type, disconnect type, event time and time zone, and a message header.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class Connect_DisconnectEvent {
    public String firmwareVersion;
    public String cfgVersion;
    public UDPMessageHeader udpMessageHeader;
    public int odometerType;
    public int odometer;
    public int eventTimeZone;
    public int disconnectType;
    public int eventType;
    public String eventTime;
}
