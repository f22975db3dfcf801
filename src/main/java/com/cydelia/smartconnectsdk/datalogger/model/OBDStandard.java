/*
 * Carries one integer value whose unit label starts as null.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class OBDStandard {

    public int value;

    public String unit = null;
}
