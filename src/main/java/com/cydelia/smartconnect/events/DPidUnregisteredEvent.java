/*
 * Holds a dPid and a response code; the constructor sets neither field.
 */
package com.cydelia.smartconnect.events;

public class DPidUnregisteredEvent {
    public int dPid;
    public int responseCode;

    public DPidUnregisteredEvent() {
    }
}
