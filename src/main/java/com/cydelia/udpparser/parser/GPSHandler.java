/*
 * Decodes four location-related payload types into text fields, with handleGPS selecting the
 * parser by type code. Each parser reads fixed-width fields at a running index and passes every
 * decoded value to setUDPAsciiReport in wire order, catching and logging any exception such as one
 * from a short payload. parseGPSEvents and parseGSMMessage share one 18-byte layout: scaled
 * latitude and longitude, a time in seconds, an odometer value, then speed and HDOP bytes.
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

public class GPSHandler {
	public static final Logger LOGGER = LoggerFactory
			.getLogger(GPSHandler.class);

	/**
	 *
	 * This fun handle GPS Events messages
	 * 
	 */
	private void parseGPSEvents(byte[] udpPayload,
			UDPParserUtilities UDPAPIUtils) {
		try {
			int index = 0;
			// The signed raw value is scaled by 1e-7, so 123456789 becomes about 12.3456789, and
			// negative raw values give negative coordinates.
			double latitude = UDPComUtils.toInt32(udpPayload, index)
					* Math.pow(10, -7);
			index += Integer.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(UDPAPIUtils
					.getDoubleValue(latitude) + "");
			
			double longitude = UDPComUtils.toInt32(udpPayload, index)
					* Math.pow(10, -7);
			index += Integer.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(UDPAPIUtils
					.getDoubleValue(longitude) + "");
			
			long TS = UDPComUtils.toUInt32(udpPayload, index);			
			index += Integer.SIZE / 8;
			// Seconds since the epoch become milliseconds and are printed in GMT as month, day,
			// two-digit year, hour, minute and second; for example 86400 gives 010270000000.
			SimpleDateFormat inputFormat = new SimpleDateFormat("MMddyyHHmmss");
			inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String inputDateString = inputFormat.format(new Date(TS * 1000L));
			UDPAPIUtils.setUDPAsciiReport(inputDateString);

			long odometerKms = UDPComUtils.toUInt32(udpPayload, index);
			index += Integer.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(odometerKms+"");
			
			// Speed and HDOP are single unsigned bytes, 0 to 255.
			int speed = udpPayload[index] & 0xFF;
			UDPAPIUtils.setUDPAsciiReport(speed+"");
			++index;

			int hdop = (int) udpPayload[index] & 0xFF;
			++index;
			UDPAPIUtils.setUDPAsciiReport(hdop+"");
			
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("GPS Parsing Error: "), LOGGER);

		}
	}

	/**
	 *
	 * This fun handle GPS messages
	 * 
	 */
	private void parseGPSMessage(byte[] udpPayload,
			UDPParserUtilities UDPAPIUtils) {
		try {
			// Expects at least 15 bytes. The two 16-bit readings for temp and fuel level are
			// signed, so a raw value with its top bit set reports as negative, while the last two
			// 16-bit values are unsigned.
			int index = 0;
			int gpsStatus = udpPayload[index] & 0xFF;
			++index;
			UDPAPIUtils.setUDPAsciiReport(gpsStatus+"");
			
			short temp = UDPComUtils.toInt16(udpPayload, index);
			index += Short.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(temp+"");

			int statusByte = udpPayload[index] & 0xFF;
			++index;
			UDPAPIUtils.setUDPAsciiReport(statusByte+"");

			// Bits 0-2 give the sleep duration, bit 3 the sleep state and bits 4-7 the safe mode,
			// reported as state, duration, mode; 0xA5 gives state 0, duration 5, mode 10.
			int bitField = udpPayload[index] & 0xFF;
			int sleepState = (bitField & 0x08) >> 3;
			UDPAPIUtils.setUDPAsciiReport(sleepState+"");
			int sleepDur = (bitField & 0x07);
			UDPAPIUtils.setUDPAsciiReport(sleepDur+"");
			int safeMode = (bitField & 0xF0) >> 4;
			UDPAPIUtils.setUDPAsciiReport(safeMode+"");
			++index;

			int ignCycles = udpPayload[index] & 0xFF;
			++index;
			UDPAPIUtils.setUDPAsciiReport(ignCycles+"");
			
			int fuelLevel = (int) UDPComUtils.toInt16(udpPayload, index);
			index += Short.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(fuelLevel+"");

			int gsmStrength = udpPayload[index] & 0xFF;
			++index;
			UDPAPIUtils.setUDPAsciiReport(gsmStrength + "");
			int gpsStrength = udpPayload[index] & 0xFF;
			++index;
			UDPAPIUtils.setUDPAsciiReport(gpsStrength+"");
			int gpsCount = udpPayload[index] & 0xFF;
			++index;
			UDPAPIUtils.setUDPAsciiReport(gpsCount+"");
			
			// The unsigned 16-bit value is in tenths, so a raw 123 gives about 12.3 before it
			// passes through getDoubleValue.
			double intPlusFraction = UDPComUtils.toUInt16(udpPayload, index) * 0.1;
			index += Short.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(UDPAPIUtils
					.getDoubleValue(intPlusFraction)+"");

			int gsmFailure = UDPComUtils.toUInt16(udpPayload, index);
			index += Short.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(gsmFailure+"");

		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("GPS Parsing Error: "), LOGGER);
		}
	}

	/**
	 *
	 * This fun handle GSM messages
	 * 
	 */
	private void parseGSMMessage(byte[] udpPayload,
			UDPParserUtilities UDPAPIUtils) {
		try {
			int index = 0;
			// Same layout and scaling as parseGPSEvents; only the logged error text differs.
			double latitude = UDPComUtils.toInt32(udpPayload, index)
					* Math.pow(10, -7);
			index += Integer.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(UDPAPIUtils
					.getDoubleValue(latitude) + "");
			
			double longitude = UDPComUtils.toInt32(udpPayload, index)
					* Math.pow(10, -7);
			index += Integer.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(UDPAPIUtils
					.getDoubleValue(longitude) + "");
			
			long TS = UDPComUtils.toUInt32(udpPayload, index);			
			index += Integer.SIZE / 8;
			SimpleDateFormat inputFormat = new SimpleDateFormat("MMddyyHHmmss");
			inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String inputDateString = inputFormat.format(new Date(TS * 1000L));
			UDPAPIUtils.setUDPAsciiReport(inputDateString);

			long odometerKms = UDPComUtils.toUInt32(udpPayload, index);
			index += Integer.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(odometerKms+"");
			
			int speed = udpPayload[index] & 0xFF;
			UDPAPIUtils.setUDPAsciiReport(speed+"");
			++index;

			int hdop = (int) udpPayload[index] & 0xFF;
			++index;
			UDPAPIUtils.setUDPAsciiReport(hdop+"");
			
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("GSM Parsing Error: "), LOGGER);

		}
	}
	
	/**
	 *
	 * This fun handle GeoFence Events messages
	 * 
	 */
	private void parseGeoFenceEvents(byte[] udpPayload,
			UDPParserUtilities UDPAPIUtils) {
		// A one-byte zone ID, then a 20-byte name that is trimmed. Any failure, including a short
		// payload, is logged.
		try {
			int index = 0;
			int logicalZoneID = (int) udpPayload[index] & 0xFF;
			++index;
			UDPAPIUtils.setUDPAsciiReport(logicalZoneID+"");
			
			byte[] tmpBytes = new byte[20];
			// Reads bytes 1 to 20; a payload under 21 bytes makes arraycopy throw after the zone
			// ID has already been reported.
			System.arraycopy(udpPayload, index, tmpBytes, 0, tmpBytes.length);
			String logicalZoneName = UDPComUtils.buffertoString(tmpBytes);
			logicalZoneName = logicalZoneName.trim();
			UDPAPIUtils.setUDPAsciiReport(logicalZoneName);
			index += tmpBytes.length;
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("GeoFence Parsing Error: "), LOGGER);
		}
	}

	/**
	 * GPS Message Handler
	 */
	public void handleGPS(byte msg_payload[], int type,
			UDPParserUtilities UDPAPIUtils) {
		// Only the four listed type codes are handled; any other type does nothing.
		if (type == UDPConstants.UDP_MESSAGE_GPS) {
			parseGPSMessage(msg_payload, UDPAPIUtils);
		} else if (type == UDPConstants.UDP_GSM_EVENTS) {
			parseGSMMessage(msg_payload, UDPAPIUtils);
		} else if (type == UDPConstants.UDP_GPS_OUTAGE) {
			parseGPSEvents(msg_payload, UDPAPIUtils);
		} else if (type == UDPConstants.UDP_GPS_GEOFENCE_EVENT) {
			parseGeoFenceEvents(msg_payload, UDPAPIUtils);
		} 
	}
}
