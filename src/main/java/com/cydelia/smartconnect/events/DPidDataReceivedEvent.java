/*
 * Holds a DPid, a map from Integer keys to Object data, and a response code.
 */
package com.cydelia.smartconnect.events;

import java.util.HashMap;

public class DPidDataReceivedEvent {
    public int DPid;
    public HashMap<Integer,Object> PID_Data;
    public int responseCode;
    public DPidDataReceivedEvent() {
    }
}
