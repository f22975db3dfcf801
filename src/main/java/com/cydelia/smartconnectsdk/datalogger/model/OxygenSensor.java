/*
 * Holds a voltage and a shortTrimFuelTrim reading, labelled V and %.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class OxygenSensor {

    public double voltage;

    public double shortTrimFuelTrim;

    public String unitVoltage = "V";

    public String unitFuelTrim = "%";
}
