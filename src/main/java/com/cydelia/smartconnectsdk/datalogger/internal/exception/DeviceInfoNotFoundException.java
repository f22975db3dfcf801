/*
 * Checked exception that wraps another exception as its cause, with an optional integer error
 * code.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.exception;

public class DeviceInfoNotFoundException extends Exception {
    public int errorCode;

    public DeviceInfoNotFoundException(int errorCode, Exception exception) {
        super(exception);
        this.errorCode = errorCode;
    }

    /**
     * Leaves errorCode at its default of zero.
     */
    public DeviceInfoNotFoundException(Exception exception) {
        super(exception);
    }
}
