/*
 * Integer count value whose unit label is simply count.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class WarmUps {

    public int value;

    public String unit = "count";
}
