/*
 * Carries a byte array in a public field; it starts out null.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.event;

public class DataWrittenEvent {
    public byte[] data;
}
