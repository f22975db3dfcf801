/*
 * Holds an integer engine load, with the unit defaulting to percent.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class EngineLoad {
    public int value;
    public String unit;

    public EngineLoad() {
        this.unit = "%";
    }
}
