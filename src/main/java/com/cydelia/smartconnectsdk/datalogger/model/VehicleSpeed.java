/*
 * Holds an integer speed, labelled mph by default.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class VehicleSpeed {
    public int value;
    public String unit = "mph";
}
