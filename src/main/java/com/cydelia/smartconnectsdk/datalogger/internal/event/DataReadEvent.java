/*
 * Carries one Message in a public field; it starts out null.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.event;

import com.cydelia.smartconnectsdk.datalogger.model.Message;

public class DataReadEvent {
    public Message message;
}
