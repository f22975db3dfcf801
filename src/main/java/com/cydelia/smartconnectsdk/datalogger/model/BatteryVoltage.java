/*
 * Holds a float battery voltage, with the unit defaulting to volts.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class BatteryVoltage {
    public float value;
    public String unit;

    public BatteryVoltage() {
        this.unit = "V";
    }

}
