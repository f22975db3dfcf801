/*
 * Holds a connection status and response code; both default to zero.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.event;

public class ConnectionStatusChangeEvent {
    public int connectionStatus = 0;
    public int responseCode = 0;
}
