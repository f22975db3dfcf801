/*
 * Holds an integer duration, labelled in minutes by default.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class TimeRunWithMilOn {

    public int value;

    public String unit = "minutes";
}
