/*
 * Holds a latitude, a longitude and a cog value, all as doubles.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class GPS {
    public double latitude;
    public double longitude;
    public double cog;
}
