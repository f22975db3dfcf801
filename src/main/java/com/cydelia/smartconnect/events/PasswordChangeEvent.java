/*
 * Carries a single response code, zero until a caller assigns it.
 */
package com.cydelia.smartconnect.events;

public class PasswordChangeEvent {

    public int responseCode;

    public PasswordChangeEvent() {
    }
}
