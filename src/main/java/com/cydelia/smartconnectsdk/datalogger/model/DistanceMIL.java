/*
 * Holds an integer MIL distance in miles, set to -1 until a reading is stored.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class DistanceMIL {
    public int value;
    public String unit;

    public DistanceMIL() {
        value = -1;
        this.unit = "mi";
    }
}
