/*
 * Holds the hybrid battery pack's remaining life as an integer, with the unit defaulting to
 * percent.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class HybridBatteryPackRemainingLife {
    public int value;
    public String unit;

    public HybridBatteryPackRemainingLife() {
        this.unit = "%";
    }
}
