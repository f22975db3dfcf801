/*
 * Holds a pid, its data as an untyped Object, and a response code.
 */
package com.cydelia.smartconnect.events;

public class BasicDataReceivedEvent {

    public int pid;
    public Object data;
    public int responseCode;

    public BasicDataReceivedEvent() {
    }
}
