/*
 * Holds an integer commanded secondary air status code; its unit is null.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class CommandedSecondaryAirStatus {
    public int value;
    public String unit = null;

}
