/*
 * Holds an integer fuel type code; its unit is null.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class FuelType {
    public int value;
    public String unit=null;

}
