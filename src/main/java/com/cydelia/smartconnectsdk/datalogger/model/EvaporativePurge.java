/*
 * Holds a double evaporative purge value, with the unit defaulting to percent.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class EvaporativePurge {
    public double value;
    public String unit;

    public EvaporativePurge() {
        this.unit = "%";
    }
}
