/*
 * Holds a double evap system vapor pressure, with the unit defaulting to Pa.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class EvapSystemVaporPressure {
    public double value;
    public String unit;

    public EvapSystemVaporPressure() {
        this.unit = "Pa";
    }
}
