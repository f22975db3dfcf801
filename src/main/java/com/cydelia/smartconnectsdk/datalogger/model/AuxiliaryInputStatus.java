/*
 * Holds a PTOActive flag as a boolean; its unit is null.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class AuxiliaryInputStatus {
    public boolean PTOActive;
    public String unit=null;
}
