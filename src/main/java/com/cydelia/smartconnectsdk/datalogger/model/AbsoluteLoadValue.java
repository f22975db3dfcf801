/*
 * Holds an integer absolute load value, with the unit defaulting to percent.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class AbsoluteLoadValue {
    public int value;
    public String unit;

    public AbsoluteLoadValue() {
        this.unit = "%";
    }
}
