/*
 * Pairs an EPid integer with its data as an untyped Object value.
 */
package com.cydelia.smartconnect.events;

public class BleapUDPDataEvent {

    public int EPid;
    public Object data;

    public BleapUDPDataEvent() {
    }
}
