/*
 * Decodes diagnostic trouble code messages: a current code list, a MIL status record, or a pending
 * code list, chosen by handleDTC from the message type. Each decoder adds fields to the utilities
 * report in order, and the current-code decoder also reads the vehicle protocol from the utilities
 * to choose how codes are built. Exceptions are logged, and fields already added stay in the
 * report.
 */
package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import com.cydelia.udpparser.utils.UDPComUtils;
import com.cydelia.udpparser.utils.UDPConstants;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTCEvents {
	public static final Logger LOGGER = LoggerFactory.getLogger(DTCEvents.class);
	private void parseCurrentDTC(byte[] payload, UDPParserUtilities utils) {
		try {
			int offset = 0;
			String report = "";
			// A leading byte is reported before the count.
			utils.setUDPAsciiReport(String.valueOf(payload[offset++] & 0xFF));
			int count = payload[offset++] & 0xFF;
			utils.setUDPAsciiReport(String.valueOf(count));
			// Each current code takes 3 bytes; if the payload is too short, arraycopy throws after
			// the first two fields were added.
			byte[] dtcs = new byte[count * 3];
			System.arraycopy(payload, offset, dtcs, 0, dtcs.length);

			offset = 0;
			while (offset < dtcs.length) {
				int code = UDPComUtils.toUInt16(dtcs, offset);
				offset += 2;
				int bit = dtcs[offset++] & 0xFF;
				if (UDPConstants.UDP_J1939_PROTOCOL == utils.getVehicleProtocol()) {
					// For J1939 the top three bits of the third byte become bits 16-18 of the
					// code: code 4660 with byte 0xA5 gives 4660 + (0xA0 << 11) = 332340 and bit 5.
					long transactionCode = (long) code | (((bit & 0xE0) << 11));
					bit = bit & 0x1F;

					report += (String.valueOf(transactionCode) + ";" + String.valueOf(bit));
				} else {
					// Other protocols report the 16-bit code and the whole third byte.
					report += (String.valueOf(code) + ";" + String.valueOf(bit));
				}
				report += ",";
			}
			// Entries come out as "code;bit" joined by commas, with the last comma removed.
			if (!Objects.equals(report, ""))
				report = StringUtils.removeEnd(report, ",");
			utils.setUDPAsciiReport(String.valueOf(report));
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("CurrentDTC Event Parsing Error: "), LOGGER);
		}
	}

	private void parseDTCVehicleMIL(byte[] payload, UDPParserUtilities utils) {
		try {
			int offset = 0;
			// The fixed layout is two bytes, two 16-bit values, a 32-bit value, two 16-bit values
			// and a 32-bit value, 18 bytes in all.
			utils.setUDPAsciiReport(String.valueOf(payload[offset++] & 0xFF));
			utils.setUDPAsciiReport(String.valueOf(payload[offset++] & 0xFF));
			utils.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(payload, offset)));
			offset += 2;
			utils.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(payload, offset)));
			offset += 2;
			utils.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt32(payload, offset)));
			offset += 4;
			utils.setUDPAsciiReport(String.valueOf((UDPComUtils.toUInt16(payload, offset))));
			offset += 2;
			utils.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(payload, offset)));
			offset += 2;
			utils.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt32(payload, offset)));
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("DTCVehicleMIL Event Parsing Error: "), LOGGER);
		}
	}

	private void parsePendingDTC(byte[] payload, UDPParserUtilities utils) {
		try {
			int offset = 0;
			String report = "";
			int count = payload[offset++] & 0xFF;
			utils.setUDPAsciiReport(String.valueOf(count));
			// Pending codes are 2 bytes each, with no third byte.
			byte[] dtcs = new byte[count * 2];
			System.arraycopy(payload, offset, dtcs, 0, dtcs.length);

			offset = 0;
			while (offset < dtcs.length) {
				int code = UDPComUtils.toUInt16(dtcs, offset);
				offset += 2;
				report += (String.valueOf(code) + ";");
			}
			// Codes are joined by semicolons, so codes 100 and 200 give "100;200".
			if (!Objects.equals(report, ""))
				report = StringUtils.removeEnd(report, ";");
			utils.setUDPAsciiReport(String.valueOf(report));
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("PendingDTC Event Parsing Error: "), LOGGER);
		}
	}

	public void handleDTC(byte[] payload, int msgType, UDPParserUtilities utils) {
		// A message type matching none of the three constants adds nothing to the report.
		if (msgType == UDPConstants.UDP_DTC_CURRENT) {
			parseCurrentDTC(payload, utils);
		} else if (msgType == UDPConstants.UDP_DTC_VEHICLE_MIL) {
			parseDTCVehicleMIL(payload, utils);
		} else if (msgType == UDPConstants.UDP_DTC_PENDING) {
			parsePendingDTC(payload, utils);
		}
	}

}
