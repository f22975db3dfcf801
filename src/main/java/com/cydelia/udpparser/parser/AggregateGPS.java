/*
 * Decodes a run of packed GPS records back to back in one payload. Each record opens with a
 * two-byte big-endian header whose top two bits pick the format: an absolute record adds two
 * scaled 32-bit coordinates and one more byte (11 bytes in all), while a delta record adds three
 * bytes (5 in all). Each decoded field is added to the utilities report in order, and the loop
 * stops when the offset reaches the payload's end.
 */
package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import com.cydelia.udpparser.utils.UDPComUtils;
import com.cydelia.udpparser.utils.UDPConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateGPS {

	public static final Logger LOGGER = LoggerFactory.getLogger(AggregateGPS.class);
	
	private void parseAggregateGPS(byte[] payload, UDPParserUtilities utils) {

		int offset = 0;
		try {
			// A truncated final record throws on an index past the end; the catch logs it and
			// keeps the fields already added.
			while (offset < payload.length) {
				int highByte = payload[offset++] & 0xFF;
				// Bytes 0x45 0x21 give value 0x4521 and formatIdentifier 0x45 >> 6 = 1.
				int value = (highByte << 8) | (payload[offset++] & 0xFF);

				// format identifier is held in the top two bits of the first byte
				int formatIdentifier = (highByte >> 6);
				utils.setUDPAsciiReport(String.valueOf(formatIdentifier));

				if (formatIdentifier == UDPConstants.ABSOULTE_RECORD) {
					// Bits 13 to 5 form a 9-bit field: 0x4521 & 0x3FE0 = 0x0520, shifted right by
					// 5 is 41.
					utils.setUDPAsciiReport(String.valueOf((value & 0x3FE0) >> 5));
					utils.setUDPAsciiReport(String.valueOf((value & 0x10) >> 4));
					utils.setUDPAsciiReport(String.valueOf((value & 0xC) >> 2));
					utils.setUDPAsciiReport(String.valueOf((byte) (value & 0x3)));
					// A raw value of 123456789 scales to 12.3456789 degrees.
					final double latitude = UDPComUtils.toInt32(payload, offset) * Math.pow(10, -7);
					offset += 4;
					utils.setUDPAsciiReport(String.valueOf(utils.getDoubleValue(latitude)));
					final double longitude = UDPComUtils.toInt32(payload, offset) * Math.pow(10, -7);
					offset += 4;
					utils.setUDPAsciiReport(String.valueOf(utils.getDoubleValue(longitude)));
					utils.setUDPAsciiReport(String.valueOf(payload[offset++] & 0xFF));
				} else if (formatIdentifier == UDPConstants.DELTA_RECORD) {
					// Bits 12 to 6 are a 7-bit magnitude, and bit 13 (0x20 in the high byte)
					// carries its sign.
					int magnitude = (value & 0x1FC0) >> 6;
					int signBit = (highByte & 0x20) >> 5;

					String integerValue = String.valueOf(magnitude);
					if (signBit == 1)
						integerValue = "-" + integerValue;
					utils.setUDPAsciiReport(integerValue);
					utils.setUDPAsciiReport(String.valueOf((value & 0x30) >> 4));
					utils.setUDPAsciiReport(String.valueOf((value & 0xC) >> 2));

					String v1 = String.valueOf(payload[offset++] & 0xFF);
					// Header bit 1 is the sign of the next byte and bit 0 is the sign of the byte
					// after it.
					if (((value & 0x2) >> 1) == 1)
						v1 = "-" + v1;
					utils.setUDPAsciiReport(String.valueOf(v1));

					String v2 = String.valueOf(payload[offset++] & 0xFF);
					if ((byte) (value & 0x1) == 1)
						v2 = "-" + v2;
					utils.setUDPAsciiReport(String.valueOf(v2));

					// Any other format identifier consumes only the two header bytes before the
					// loop moves on.
					utils.setUDPAsciiReport(String.valueOf(payload[offset++] & 0xFF));
				}
			}
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("Aggregate GPS Event Parsing Error: "), LOGGER);
		}
	}

	public void handleAggregateGPS(byte[] payload, UDPParserUtilities utils) {
		parseAggregateGPS(payload, utils);
	}

}
