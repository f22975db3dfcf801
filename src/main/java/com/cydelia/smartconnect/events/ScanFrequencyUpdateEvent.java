/*
 * Holds one integer, freq, in a public field that starts at zero.
 */
package com.cydelia.smartconnect.events;

public class ScanFrequencyUpdateEvent {
    public int freq;

    public ScanFrequencyUpdateEvent() {
    }
}
