/*
 * Holds an integer ambient air temperature, with the unit defaulting to the Fahrenheit sign.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class AmbientAirTemperature {
    public int value;
    public String unit;

    public AmbientAirTemperature() {
        this.unit = "\u2109";
    }
}
