/*
 * Integer percentage labelled %; RelativeThrottlePosition holds the float form.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class ThrottlePosition {

    public int value;

    public String unit = "%";
}
