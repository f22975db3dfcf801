package com.cydelia.smartconnect.events;

public class DataTransferredEvent {

    public byte[] messageBytes;
    /**
     * One of the six codes listed below; ConnectionFragment sums 3 with 5 and 4 with 6.
     */
    public int type;

    public DataTransferredEvent() {
    }
    /*Types
    1. Data Received
    2. Data Sent
    3. Cloud Data Sent
    4. Cloud Data Received
    5. Cloud Data Sent
    6. Cloud Data Received */
}
