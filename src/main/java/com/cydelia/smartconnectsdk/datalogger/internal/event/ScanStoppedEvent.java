package com.cydelia.smartconnectsdk.datalogger.internal.event;

/**
 * used to indicate that the Scanner has been stopped.
 *
 */
public class ScanStoppedEvent {
    /**
     * True when the scan ended because its timeout elapsed rather than by an explicit stop.
     */
    public boolean scanStoppedDueToTimeOut;
}
