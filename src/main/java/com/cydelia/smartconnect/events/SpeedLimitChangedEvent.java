/*
 * Pairs the current and old speed limit integers in public fields.
 */
package com.cydelia.smartconnect.events;

public class SpeedLimitChangedEvent {
    public int currentSpeedLimit;
    public int oldSpeedLimit;

    public SpeedLimitChangedEvent() {
    }
}
