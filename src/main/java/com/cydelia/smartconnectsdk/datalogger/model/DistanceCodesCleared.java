/*
 * Holds an integer distance since codes were cleared, with the unit defaulting to miles.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class DistanceCodesCleared {
    public int value;
    public String unit;

    public DistanceCodesCleared() {
        this.unit = "mi";
    }
}
