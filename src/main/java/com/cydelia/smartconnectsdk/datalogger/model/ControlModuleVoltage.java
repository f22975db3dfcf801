/*
 * Holds a float control module voltage, with the unit defaulting to volts.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class ControlModuleVoltage {
    public float value;
    public String unit;

    public ControlModuleVoltage() {
        this.unit = "V";
    }
}
