package com.cydelia.smartconnectsdk.tpms.model;

import java.io.Serializable;

/**
 * This class provides Tpms Element which contains tire position and id
 */
public class TpmsElement implements Serializable {
    public Integer tirePosition;
    public String tpmsID;
    /**
     * Every element starts with "psi" as its unit.
     */
    public String unit = "psi";

    public TpmsElement(Integer tirePosition, String tpmsID) {
        this.tirePosition = tirePosition;
        this.tpmsID = tpmsID;
    }
}
