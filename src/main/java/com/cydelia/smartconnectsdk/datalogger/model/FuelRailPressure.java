/*
 * Holds a double fuel rail pressure, with the unit defaulting to kPa.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class FuelRailPressure {
    public double value;
    public String unit;

    public FuelRailPressure() {
        this.unit = "kPa";
    }
}
