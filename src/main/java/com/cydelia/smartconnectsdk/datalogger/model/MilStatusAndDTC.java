/*
 * Pairs a MIL status string, which is null until set, with a list of DTCInfo entries.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

import com.cydelia.smartconnectsdk.dtc.model.DTCInfo;

import java.util.ArrayList;

public class MilStatusAndDTC {
    public String milStatus=null;
    public ArrayList<DTCInfo> dtcInfoList;

    public MilStatusAndDTC() {
        // Starts the list empty, so callers can add entries without a null check.
        dtcInfoList = new ArrayList<>();
    }
}
