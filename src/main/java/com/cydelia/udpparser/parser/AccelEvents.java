/*
 * Decodes an accelerometer payload into three report values added to the shared utilities: the
 * unsigned first byte, then 16-bit values read at offsets 1 and 3.
 */
package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import com.cydelia.udpparser.utils.UDPComUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccelEvents {

	public static final Logger LOGGER = LoggerFactory.getLogger(AccelEvents.class);
	
	private void parseAccelEvents(byte[] payload, UDPParserUtilities utils) {

		try {
			// Masking with 0xFF turns a byte such as -1 into 255.
			utils.setUDPAsciiReport(String.valueOf(payload[0] & 0xFF));
			utils.setUDPAsciiReport(String.valueOf(UDPComUtils.toInt16(payload, 1)));
			utils.setUDPAsciiReport(String.valueOf(UDPComUtils.toInt16(payload, 3)));
		} catch (Exception e) {
			// An exception, such as one from an empty payload, is logged, and any values already
			// added stay in the report.
			LogHelper.logError(e, LogHelper.newLogBuilder("Accel Event Parsing Error: "), LOGGER);
		}
	}

	public void handleAccel(byte[] payload, UDPParserUtilities utils) {
		parseAccelEvents(payload, utils);
	}
	
}
