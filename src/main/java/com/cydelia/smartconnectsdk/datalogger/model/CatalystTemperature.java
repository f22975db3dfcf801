/*
 * Holds an integer catalyst temperature, with the unit defaulting to the Fahrenheit sign.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class CatalystTemperature {
    public int value;
    public String unit;

    public CatalystTemperature() {
        this.unit = "\u2109";
    }
}
