/*
 * Holds an oxygen sensor's fuel-air equivalence ratio and current, labelled "ratio" and mA.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class FuelairCurrentOxygenSensor {
    public double fuelAirEquivalenceRatio;
    public double current;
    public String unitRatio = "ratio";
    public String unitCurrent = "mA";
}
