/*
 * Plain data holder for one diagnostic trouble code, its failed components and its description.
 */
package com.cydelia.smartconnectsdk.dtc.model;

import java.util.ArrayList;

public class DTCInfo {
    public String dtcCode = null;
    public ArrayList<String> failedComponents = new ArrayList<>();
    public String description = null;
}
