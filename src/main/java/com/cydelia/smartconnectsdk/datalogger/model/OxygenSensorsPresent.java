/*
 * Eight presence flags covering two banks of four sensors each; as primitive booleans, every flag
 * defaults to false.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class OxygenSensorsPresent {
    public boolean bank1_sensor1;
    public boolean bank1_sensor2;
    public boolean bank1_sensor3;
    public boolean bank1_sensor4;
    public boolean bank2_sensor1;
    public boolean bank2_sensor2;
    public boolean bank2_sensor3;
    public boolean bank2_sensor4;
}
