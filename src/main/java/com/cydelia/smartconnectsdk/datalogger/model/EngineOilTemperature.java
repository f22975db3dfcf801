/*
 * Holds an integer engine oil temperature, with the unit defaulting to the Fahrenheit sign.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class EngineOilTemperature {
    public int value;
    public String unit;

    public EngineOilTemperature() {
        this.unit = "\u2109";
    }
}
