/*
 * Checked exception carrying the last validation result code and message, so a caller can see why
 * the SDK refused to run.
 */
package com.cydelia.smartconnectsdk.exception;

public class SdkNotAuthenticatedException extends Exception {
    public int lastKnownValidationResultCode;
    public String lastKnownValidationResultMessage;

    public SdkNotAuthenticatedException(int validationCode, String message) {
        this.lastKnownValidationResultCode = validationCode;
        this.lastKnownValidationResultMessage = message;
    }
}
