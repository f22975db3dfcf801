/*
 * Holds a check-engine flag and a count of flagged trouble codes; unit starts null.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class MonitorStatus {

    public boolean checkEngineLightOn;

    public int numberOfDtcFlagged;

    public String unit = null;
}
