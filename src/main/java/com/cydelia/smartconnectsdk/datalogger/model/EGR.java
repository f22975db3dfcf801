/*
 * Holds a double EGR value, with the unit defaulting to percent.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class EGR {
    public double value;
    public String unit;

    public EGR() {
        this.unit = "%";
    }
}
