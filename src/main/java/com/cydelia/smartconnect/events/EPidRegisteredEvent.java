/*
 * Carries only a response code, which the no-argument constructor leaves at zero.
 */
package com.cydelia.smartconnect.events;

public class EPidRegisteredEvent {
    public int responseCode;

    public EPidRegisteredEvent() {
    }
}
