/*
 * Holds a double fuel trim value, with the unit defaulting to percent.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class FuelTrim {
    public double value;
    public String unit;

    public FuelTrim() {
        this.unit = "%";
    }
}
