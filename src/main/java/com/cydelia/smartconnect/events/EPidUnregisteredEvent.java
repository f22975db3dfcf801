/*
 * Carries only a response code, which the empty constructor leaves at zero.
 */
package com.cydelia.smartconnect.events;

public class EPidUnregisteredEvent {
    public int responseCode;

    public EPidUnregisteredEvent() {

    }
}
