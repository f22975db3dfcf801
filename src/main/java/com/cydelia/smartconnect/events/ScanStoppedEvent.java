/*
 * Carries one boolean, scanTimeOut, which stays false until set.
 */
package com.cydelia.smartconnect.events;

public class ScanStoppedEvent {
    public boolean scanTimeOut;

    public ScanStoppedEvent() {
    }
}
