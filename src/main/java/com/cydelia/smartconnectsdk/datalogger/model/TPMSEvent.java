/*
 * Groups a message header with a list of tire sensor entries; numberOfDevices is set separately
 * and is not tied to devices.size() here.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

import java.util.ArrayList;

public class TPMSEvent {

    public UDPMessageHeader udpMessageHeader;

    public int numberOfDevices;
    public int flag;
    public ArrayList<TPMSElement> devices = new ArrayList<TPMSElement>();

    /**
     * Same fields and unit labels as TPMS, but not Serializable and without a constructor.
     */
    public static class TPMSElement {
        public String tpmsID;
        public int pressure;
        public int temperature;
        public float voltage;
        public String unitPressure = "psi";
        public String unitVoltage = "V";
        public String unitTemperature = "\u2109";

    }
}
