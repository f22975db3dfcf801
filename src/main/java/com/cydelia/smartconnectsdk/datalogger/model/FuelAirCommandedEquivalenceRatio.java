/*
 * Holds a float commanded fuel-air equivalence ratio; its unit label is "ratio".
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class FuelAirCommandedEquivalenceRatio {
    public float value;
    public String unit;

    public FuelAirCommandedEquivalenceRatio() {
        this.unit = "ratio";
    }
}
