/*
 * Event object holding one flag, false until set, for whether data logger validation succeeded.
 */
package com.cydelia.smartconnectsdk.auth.event;

public class DataLoggerValidatedEvent {
	public boolean validationSuccessful = false;

}
