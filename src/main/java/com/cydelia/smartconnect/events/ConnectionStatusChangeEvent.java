/*
 * Carries a status code and a response code; ConnectionFragment acts only on connectionStatus.
 */
package com.cydelia.smartconnect.events;

public class ConnectionStatusChangeEvent {

    public int connectionStatus;
    public int responseCode;

    public ConnectionStatusChangeEvent() {
    }
}
