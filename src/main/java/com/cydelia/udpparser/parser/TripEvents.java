/*
 * Decodes the payloads of trip start, trip end and fuel events at fixed byte offsets and appends
 * each field as text to the report held by the UDPParserUtilities passed in. handleTrip picks one
 * private parser by event ID. Each parser walks the buffer from offset 0 with a running index and
 * turns raw counts into scaled values where needed. An exception inside a parser is logged and
 * ends that parse, but the fields already appended stay in the report.
 */
package com.cydelia.udpparser.parser;

import com.cydelia.udpparser.utils.UDPComUtils;
import com.cydelia.udpparser.utils.UDPConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TripEvents {
    public static final Logger LOGGER = LoggerFactory.getLogger(TripEvents.class);

    /**
     * Reads three single unsigned bytes (0..255 each), then a 4-byte value at offset 3 that is
     * scaled by 0.001 and rounded to four decimals, so the buffer needs at least 7 bytes.
     */
    private void parseFuelEvent(final byte[] udpBuffer,
                                UDPParserUtilities parseUtil) {
        int startIndex = 0;
        try {
            parseUtil.setUDPAsciiReport(String.valueOf(udpBuffer[startIndex] & 0xFF));
            startIndex++;
            parseUtil.setUDPAsciiReport(String.valueOf(udpBuffer[startIndex] & 0xFF));
            startIndex++;
            parseUtil.setUDPAsciiReport(String.valueOf(udpBuffer[startIndex] & 0xFF));
            startIndex++;
            final long lagerTripFuel = UDPComUtils.toUInt32(udpBuffer, startIndex);
            // Example: a raw value of 12345 becomes 12.345.
            final double tripFuel = 0.001d * lagerTripFuel;
            parseUtil.setUDPAsciiReport(String.valueOf(parseUtil.getDoubleValue(tripFuel)));

        } catch (Exception e) {
            LOGGER.error("FuelEvent Parsing Error: " + e.getMessage());
        }
    }

    /**
     * Reads six 2-byte values (offsets 0 to 11) and two single bytes (12 and 13). It then reads
     * duration at 14, fuel at 16, two 4-byte values at 18 and 22, two 2-byte values at 26 and 28,
     * and a 4-byte value at 30, so a complete record is 34 bytes.
     */
    private void parseTripEndEvent(final byte[] udpBuffer,
                                   UDPParserUtilities parseUtil) {
        int startIndex = 0;
        try {
            parseUtil.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(udpBuffer, startIndex)));
            startIndex+=2;
            parseUtil.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(udpBuffer, startIndex)));
            startIndex+=2;
            parseUtil.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(udpBuffer, startIndex)));
            startIndex+=2;
            parseUtil.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(udpBuffer, startIndex)));
            startIndex+=2;
            parseUtil.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(udpBuffer, startIndex)));
            startIndex+=2;
            parseUtil.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(udpBuffer, startIndex)));
            startIndex+=2;
            parseUtil.setUDPAsciiReport(String.valueOf(udpBuffer[startIndex] & 0xFF));
            startIndex++;
            parseUtil.setUDPAsciiReport(String.valueOf(udpBuffer[startIndex] & 0xFF));
            startIndex++;
            final int uiLagerTripDuration = UDPComUtils.toUInt16(udpBuffer, startIndex);
            startIndex+=2;
            // A raw duration of 1234 becomes 123.4, and rounding through getDoubleValue drops
            // floating-point tails.
            final double tripDuration = 0.1d * uiLagerTripDuration;
            parseUtil.setUDPAsciiReport(String.valueOf(parseUtil.getDoubleValue(tripDuration)));
            int uiLagerTripFuel = UDPComUtils.toUInt16(udpBuffer, startIndex);
            startIndex+=2;
            // Fuel here is only a 2-byte value, unlike in the fuel event, so it tops out at 65535
            // * 0.001 = 65.535.
            double tripFuel = 0.001d * uiLagerTripFuel;
            parseUtil.setUDPAsciiReport(String.valueOf(parseUtil.getDoubleValue(tripFuel)));
            parseUtil.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt32(udpBuffer, startIndex)));
            startIndex+=4;
            parseUtil.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt32(udpBuffer, startIndex)));
            startIndex+=4;
            parseUtil.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(udpBuffer, startIndex)));
            startIndex+=2;
            parseUtil.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(udpBuffer, startIndex)));
            startIndex+=2;
            final long uiLagerTripStopLong = UDPComUtils.toUInt32(udpBuffer, startIndex);
            // Uses a scale of 0.01, so 4567 becomes 45.67.
            double tripStopLong = 0.01d * uiLagerTripStopLong;
            parseUtil.setUDPAsciiReport(String.valueOf(parseUtil.getDoubleValue(tripStopLong)));

        } catch (Exception e) {
            LOGGER.error("Trip End Message Parsing Error: " + e.getMessage());
        }
    }
    
    /**
     * Copies two 18-byte text fields, then reads a 2-byte value at offset 36 and one byte at 38.
     * System.arraycopy throws if the buffer is shorter than a field, and the catch logs it.
     */
    private void parseTripStartEvent(final byte[] udpBuffer,
                                     UDPParserUtilities parseUtil) {
        int startIndex = 0;
        try {
            byte[] byVin = new byte[18];
            System.arraycopy(udpBuffer, startIndex, byVin, 0, byVin.length);
            String vinNumber = UDPComUtils.buffertoString(byVin).trim();
            startIndex += byVin.length;
            parseUtil.setUDPAsciiReport(vinNumber);
            byte[] byIMEI = new byte[18];
            System.arraycopy(udpBuffer, startIndex, byIMEI, 0, byIMEI.length);
            String imeiNumber = UDPComUtils.buffertoString(byIMEI).trim();
            startIndex += byIMEI.length;
            // The IMEI is stored on parseUtil before the later reads, so it stays set even when
            // the rest of the record is short.
            parseUtil.setImeiNumber(imeiNumber);
            parseUtil.setUDPAsciiReport(imeiNumber);
            parseUtil.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(udpBuffer, startIndex)));
            startIndex+=2;
            parseUtil.setUDPAsciiReport(String.valueOf(udpBuffer[startIndex] & 0xFF));
        } catch (Exception e) {
            LOGGER.error("Trip Start Message Parsing Error: " + e.getMessage());
        }
    }

    /**
     * An event ID that matches none of the three constants is ignored and leaves parseUtil
     * untouched.
     */
    public void handleTrip(final byte[] udpBuffer, int eventId, UDPParserUtilities parseUtil) {
        // 8: trip start, 9: trip end, 19: fuel event
        if (eventId == UDPConstants.UDP_TRIP_START_EVENT) {
            parseTripStartEvent(udpBuffer, parseUtil);            
            // This is set after the parse returns, so the record is flagged as a trip start even
            // if parsing logged an error.
            parseUtil.getudpResponse().setTripStartRecord(true);
        } else if (eventId == UDPConstants.UDP_TRIP_END_EVENT) {
           parseTripEndEvent(udpBuffer, parseUtil);            
        } else if (eventId == UDPConstants.UDP_TRIP_FUELEVENT) {
            parseFuelEvent(udpBuffer, parseUtil);            
        }
    }
}
