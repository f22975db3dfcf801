/*
 * Holds an integer fuel rail gauge pressure, with the unit defaulting to kPa.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class FuelRailGaugePressure {
    public int value;
    public String unit;

    public FuelRailGaugePressure() {
        this.unit = "kPa";
    }
}
