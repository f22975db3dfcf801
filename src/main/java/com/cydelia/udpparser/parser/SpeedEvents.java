/*
 * Decodes speed-related event payloads into text values, which are passed one at a time to
 * UDPParserUtilities.setUDPAsciiReport. handleSpeed picks the decoder by event id, and two ids map
 * to each of the overspeed, braking and acceleration decoders. Decoders read fixed offsets and
 * format GPS seconds as MMddyyHHmmss in GMT. They log and stop at the first exception, keeping any
 * values already passed, and an unmatched id passes nothing.
 */
package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import com.cydelia.udpparser.utils.UDPComUtils;
import com.cydelia.udpparser.utils.UDPConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeedEvents {
    /**
     * Passes the three leading bytes as unsigned values. Hard braking uses this same three-byte
     * layout.
     */
    private void parseHardAcceleration(byte[] bytes, UDPParserUtilities udpParserUtilities) {
        try {
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[0] & 0xFF));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[1] & 0xFF));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[2] & 0xFF));
        } catch (Exception ex) {
            LogHelper.logError(ex, LogHelper.newLogBuilder("HardAcceleration Event Parsing Error: "), LOGGER);
        }
    }
    private void parseHardBraking(byte[] bytes, UDPParserUtilities udpParserUtilities) {
        try {
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[0] & 0xFF));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[1] & 0xFF));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[2] & 0xFF));
        } catch (Exception ex) {
            LogHelper.logError(ex, LogHelper.newLogBuilder("HardBraking Event Parsing Error: "), LOGGER);
        }
    }
    private void parseIdling(byte[] bytes, UDPParserUtilities udpParserUtilities) {
        try {
            // Treated as seconds since 1970. Multiplying the long by 1000 gives the milliseconds
            // Date expects without int overflow, and a value of 0 formats as "010170000000".
            long gpsTime = UDPComUtils.toUInt32(bytes, 0);
            SimpleDateFormat sdf = new SimpleDateFormat ("MMddyyHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            udpParserUtilities.setUDPAsciiReport(sdf.format(new Date(gpsTime*1000)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(bytes, 4)));
        } catch (Exception ex) {
            LogHelper.logError(ex, LogHelper.newLogBuilder("Idling Event Parsing Error: "), LOGGER);
        }
    }
    private void parseOverSpeed(byte[] bytes, UDPParserUtilities udpParserUtilities) {
        try {
            // Reads signed 32-bit values scaled by 10^-7, so 454000000 gives 45.4 and negative raw
            // values stay negative, before getDegreeValue is applied.
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDegreeValue((double)UDPComUtils.toInt32(bytes, 0) * Math.pow (10, -7))));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDegreeValue((double)UDPComUtils.toInt32(bytes, 4) * Math.pow (10, -7))));
            // After the two coordinates come the time at offset 8, a 32-bit value at 12, a 16-bit
            // value at 16, bytes at 18 and 19, a 16-bit value at 20 scaled by 0.1, and a byte at
            // 22.
            long gpsTime = UDPComUtils.toUInt32(bytes, 8);
            SimpleDateFormat sdf = new SimpleDateFormat ("MMddyyHHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            udpParserUtilities.setUDPAsciiReport(sdf.format(new Date(gpsTime*1000)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt32(bytes, 12)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(bytes, 16)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[18] & 0xFF));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[19] & 0xFF));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDoubleValue((double)UDPComUtils.toUInt16(bytes, 20) * 0.1)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[22] & 0xFF));
        } catch (Exception ex) {
            LogHelper.logError(ex, LogHelper.newLogBuilder("OverSpeed Events Parsing Error: "), LOGGER);
        }
    }

    /**
     * The ids are checked in order, and each id reaches at most one decoder.
     */
    public void handleSpeed(byte[] bytes, int eventId, UDPParserUtilities udpParserUtilities) {
        if (eventId == UDPConstants.UDP_SPEED_OVERSPEEDING || eventId == UDPConstants.UDP_SPEED_OVERSPEED_START) {
            this.parseOverSpeed(bytes, udpParserUtilities);
        } else if (eventId == UDPConstants.UDP_SPEED_HARD_BREAKING || eventId == UDPConstants.UDP_SPEED_HARD_BREAKING_ACCEL_CONFIRM) {
            this.parseHardBraking(bytes, udpParserUtilities);
        } else if (eventId == UDPConstants.UDP_SPEED_HARD_ACCELERATION || eventId == UDPConstants.UDP_SPEED_HARD_ACCELERATION_ACCEL_CONFIRM) {
            this.parseHardAcceleration(bytes, udpParserUtilities);
        } else if (eventId == UDPConstants.UDP_SPEED_IDLING) {
            this.parseIdling(bytes, udpParserUtilities);
        }
    }
    public static final Logger LOGGER = LoggerFactory.getLogger(SpeedEvents.class);
}
