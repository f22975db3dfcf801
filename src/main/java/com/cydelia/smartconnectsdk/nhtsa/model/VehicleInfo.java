/*
 * Holds a vehicle's make, model and year, which default to the string "null" and -1 until
 * assigned.
 */
package com.cydelia.smartconnectsdk.nhtsa.model;

public class VehicleInfo {
    public String make = "null";
    public String model = "null";
    public Integer year = -1;
}
