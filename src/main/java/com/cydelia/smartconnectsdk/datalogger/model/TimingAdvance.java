/*
 * Float timing angle; its unit label is a degree sign followed by before TDC.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class TimingAdvance {

    public float value;

    public String unit = "\u00b0 before TDC";
}
