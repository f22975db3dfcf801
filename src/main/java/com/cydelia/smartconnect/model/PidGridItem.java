/*
 * Grid cell model for one id: up to two value strings with their units, a layout type and an
 * optional attached object.
 */
package com.cydelia.smartconnect.model;

import com.cydelia.smartconnect.util.PidInitializationHelper;

public class PidGridItem {

    public PidGridItem(int pidID) {
        this.pidID = pidID;
        this.value = null;
        this.value2 = null;
        this.unit1 = null;
        this.unit2 = null;
        // Layout type is looked up once from the id; values and units start null.
        this.layoutType = PidInitializationHelper.getLayoutType(pidID);
        this.customObject = null;
    }

    public int pidID;
    public String value;
    public String value2;
    public String unit1;
    public String unit2;
    public int layoutType;

    public Object customObject;


}
