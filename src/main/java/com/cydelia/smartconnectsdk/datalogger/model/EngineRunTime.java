/*
 * Holds an integer engine run time, with the unit defaulting to seconds.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class EngineRunTime {
    public int value;
    public String unit;

    public EngineRunTime() {
        this.unit = "seconds";
    }
}
