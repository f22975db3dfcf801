/*
 * Holds an EPid, its data as an untyped Object, and a response code.
 */
package com.cydelia.smartconnect.events;

public class EPidDataReceivedEvent {

    public int EPid;
    public Object data;
    public int responseCode;
    public EPidDataReceivedEvent() {
    }
}
