/*
 * Holds an integer fuel pressure, with the unit defaulting to kPa.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class FuelPressure {
    public int value;
    public String unit;

    public FuelPressure() {
        this.unit = "kPa";
    }
}
