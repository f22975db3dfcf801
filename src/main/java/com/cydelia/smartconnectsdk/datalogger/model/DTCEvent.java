/*
 * Holds a diagnostic trouble code event: a message header, MIL status, a count, and a list of
 * records that each pair a code with an fmi value.
 */
package com.cydelia.smartconnectsdk.datalogger.model;

import java.util.ArrayList;

public class DTCEvent {
    public UDPMessageHeader udpMessageHeader;
    public int dtcCount;
    public int milStatus;
    public ArrayList<DTCRecord> dtcRecords;

    public static class DTCRecord {
        public String dtcCode;
        public int fmi;

        public DTCRecord(String dtcCode, int fmi) {
            this.dtcCode = dtcCode;
            this.fmi = fmi;
        }
    }

    public DTCEvent() {
        // Starts the list empty so records can be added without a null check; nothing here keeps
        // dtcCount equal to the list size.
        dtcRecords = new ArrayList<>();
    }
}
