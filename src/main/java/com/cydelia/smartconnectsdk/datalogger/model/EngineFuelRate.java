/*
 * Holds an integer engine fuel rate, with the unit defaulting to litres per hour.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class EngineFuelRate {
    public int value;
    public String unit;

    public EngineFuelRate() {
        this.unit = "L/h";
    }
}
