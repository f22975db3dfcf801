/*
 * Holds an integer engine coolant temperature, with the unit defaulting to the Fahrenheit sign.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class EngineCoolantTemperature {
    public int value;
    public String unit;

    public EngineCoolantTemperature() {
        this.unit = "\u2109";
    }
}
