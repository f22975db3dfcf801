/*
 * Holds an integer intake air temperature, with the unit defaulting to the Fahrenheit sign.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class IntakeAirTemperature {
    public int value;
    public String unit;

    public IntakeAirTemperature() {
        this.unit = "\u2109";
    }
}
