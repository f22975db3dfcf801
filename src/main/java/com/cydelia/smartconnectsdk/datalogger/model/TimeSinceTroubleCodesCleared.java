/*
 * Integer elapsed time since codes were cleared, labelled in minutes.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class TimeSinceTroubleCodesCleared {
    public int value;
    public String unit = "minutes";
}
