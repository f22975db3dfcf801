/*
 * Holds an integer engine speed, with the unit defaulting to rpm.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class EngineRPM {
    public int value;
    public String unit;

    public EngineRPM() {
        this.unit = "rpm";
    }
}
