/*
 * Holds an oxygen sensor's fuel-air equivalence ratio and voltage, labelled "ratio" and V.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class FuelairVoltageOxygenSensor {
    public double fuelAirEquivalenceRatio;
    public double voltage;
    public String unitRatio = "ratio";
    public String unitVoltage = "V";
}
