/*
 * Holds the current fuel level as an integer, with the unit defaulting to percent.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class FuelLevel {
    public int currentFuelLevel;
    public String unit;

    public FuelLevel() {
        this.unit = "%";
    }
}
