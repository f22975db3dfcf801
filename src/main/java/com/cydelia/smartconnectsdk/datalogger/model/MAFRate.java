/*
 * Holds an integer MAF rate, with the unit defaulting to grams per second.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class MAFRate {
    public int value;
    public String unit;

    public MAFRate() {
        this.unit = "g/s";
    }

}
