/*
 * Float percentage labelled %, unlike ThrottlePosition, which stores an int.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class RelativeThrottlePosition {

    public float value;

    public String unit = "%";
}
