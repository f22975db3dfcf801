/*
 * Serializable holder for one event with its date string, type code, untyped value and
 * coordinates; Java serialization succeeds only if the object held in eventValue is itself
 * serializable.
 */
package com.cydelia.smartconnect.model;

import java.io.Serializable;

public class AdvancedEventItem implements Serializable {


    public String date;
    public int eventType;
    public Object eventValue;
    public double latitude;
    public double longitude;

    public AdvancedEventItem(String date, int eventType, Object eventValue, double latitude, double longitude) {
        this.date = date;
        this.eventType = eventType;
        this.eventValue = eventValue;
        this.latitude = latitude;
        this.longitude = longitude;
    }

}
