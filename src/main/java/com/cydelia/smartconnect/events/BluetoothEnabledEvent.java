/*
 * Carries one flag, isEnabled, which the no-argument constructor leaves false.
 */
package com.cydelia.smartconnect.events;

public class BluetoothEnabledEvent {
    public boolean isEnabled;

    public BluetoothEnabledEvent() {
    }
}
