/*
 * Serializable record of one tire sensor reading: ID, pressure, temperature and voltage, each
 * paired with a fixed unit label.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

import java.io.Serializable;

public class TPMS implements Serializable {

    public String tpmsID;
    public int pressure;
    public int temperature;
    public float voltage;
    public String unitPressure = "psi";
    public String unitVoltage = "V";
    public String unitTemperature = "\u2109";

    /**
     * Argument order differs from field order: voltage comes second, before pressure and
     * temperature.
     */
    public TPMS(String tpmsID, float voltage, int pressure, int temperature) {
        this.tpmsID = tpmsID;
        this.pressure = pressure;
        this.temperature = temperature;
        this.voltage = voltage;
    }

}
