/*
 * Holds two integer fuel system codes, both zero by default; its unit is null.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class FuelSystem {
    public int system1 = 0;
    public int system2 = 0;
    public String unit=null;

}
