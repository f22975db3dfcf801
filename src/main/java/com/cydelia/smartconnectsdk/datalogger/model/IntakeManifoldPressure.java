/*
 * Holds an integer intake manifold pressure, with the unit defaulting to kPa.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class IntakeManifoldPressure {
    public int value;
    public String unit;

    public IntakeManifoldPressure() {
        this.unit = "kPa";
    }
}
