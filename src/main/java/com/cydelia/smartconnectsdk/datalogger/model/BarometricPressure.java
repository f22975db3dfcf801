/*
 * Holds an integer barometric pressure, with the unit defaulting to kPa.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class BarometricPressure {
    public int value;
    public String unit;

    public BarometricPressure() {
        this.unit = "kPa";
    }
}
