/*
 * Eight presence flags laid out as four banks of two sensors, unlike OxygenSensorsPresent's two
 * banks of four; all default to false.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

public class OxygenSensorsPresent_4Banks {
    public boolean bank1_sensor1;
    public boolean bank1_sensor2;
    public boolean bank2_sensor1;
    public boolean bank2_sensor2;
    public boolean bank3_sensor1;
    public boolean bank3_sensor2;
    public boolean bank4_sensor1;
    public boolean bank4_sensor2;
}
