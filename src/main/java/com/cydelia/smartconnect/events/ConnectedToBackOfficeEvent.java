/*
 * Holds a protocol number and a boolean connection status in public fields.
 */
package com.cydelia.smartconnect.events;

public class ConnectedToBackOfficeEvent {
    public int protocol;
    public boolean connectionStatus;

    public ConnectedToBackOfficeEvent() {
    }
}
