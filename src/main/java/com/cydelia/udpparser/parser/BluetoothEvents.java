/*
 * Routes a Bluetooth message by its type to one of four decoders, each adding fields to the
 * utilities report; other types produce nothing. MAC addresses and device IDs are written as six
 * lowercase hex pairs, with semicolons between them in MACs and none in TPMS IDs. Each decoder
 * logs any exception and keeps the fields it has already added.
 */
package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import com.cydelia.udpparser.utils.UDPComUtils;
import com.cydelia.udpparser.utils.UDPConstants;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothEvents {

	public static final Logger LOGGER = LoggerFactory.getLogger(BluetoothEvents.class);

	/**
	 * Layout is a type byte, a count byte, then count entries, each a 6-byte MAC plus a distance.
	 */
	private void parseBluetoothBeacon(byte[] payload, UDPParserUtilities utils) {
		try {
			int offset = 0;
			String report = "";
			int type = payload[offset] & 0xFF;
			utils.setUDPAsciiReport(String.valueOf(type));
			offset++;
			int count = payload[offset] & 0xFF;
			utils.setUDPAsciiReport(String.valueOf(count));
			offset++;

			// With type 1 each entry is 7 bytes, otherwise 8, so type 1 with count 2 reads 2 + 14
			// = 16 bytes.
			for (int i = 0; i < count; i++) {
				String mac = "";
				for (int j = 0; j < 6; j++) {
					mac += (String.format("%02x", payload[offset++] & 0xFF) + ";");
				}
				if (!Objects.equals(mac, ""))
					mac = StringUtils.removeEnd(mac, ";");

				int distance;
				if (type == 1) {
					distance = payload[offset] & 0xFF;
					offset++;
				} else {
					// Types other than 1 use a two-byte unsigned distance.
					distance = UDPComUtils.toUInt16(payload, offset);
					offset += 2;
				}
				// Entries become "mac,distance," pairs, and the trailing comma is removed after
				// the loop.
				report += (mac + "," + distance + ",");
			}

			if (!Objects.equals(report, "")) {
				report = StringUtils.removeEnd(report, ",");
			}

			// With a count of zero this adds an empty string.
			utils.setUDPAsciiReport(report);
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("Bluetooth Beacon Event Parsing Error: "), LOGGER);
		}
	}

	private void parseBluetoothDriveCost(byte[] payload, UDPParserUtilities utils) {
		try {
			// The raw value is divided by 1000, so 12345 becomes 12.345.
			double distance = UDPComUtils.toUInt32(payload, 0) * 0.001;
			utils.setUDPAsciiReport(String.valueOf(utils.getDoubleValue(distance)));
			long mph = UDPComUtils.toUInt32(payload, 4);
			utils.setUDPAsciiReport(String.valueOf(utils.getDoubleValue(mph)));
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("Bluetooth DriveCost Event Parsing Error: "), LOGGER);
		}
	}

	private void parseBluetoothExtDevice(byte[] payload, UDPParserUtilities utils) {
		try {
			int offset = 0;
			String report = "";
			// One leading byte is reported before the six MAC bytes.
			utils.setUDPAsciiReport(String.valueOf(payload[offset++] & 0xFF));
			for (int i = 0; i < 6; i++) {
				report += (String.format("%02x", payload[offset++] & 0xFF) + ";");
			}
			if (!Objects.equals(report, ""))
				report = StringUtils.removeEnd(report, ";");
			utils.setUDPAsciiReport(report);

		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("Bluetooth External Device Event Parsing Error: "), LOGGER);
		}
	}

	private void parseBluetoothTPMS(byte[] payload, UDPParserUtilities utils) {
		try {
			int offset = 0;
			// Each sensor entry takes 9 bytes: a 6-byte ID, a shared pressure/index byte, a
			// battery byte and a temperature byte.
			int format = payload[offset++] & 0xFF;
			utils.setUDPAsciiReport(String.valueOf(format));
			int count = payload[offset++] & 0xFF;
			utils.setUDPAsciiReport(String.valueOf(count));
			// the number of sensor entries is taken from the first byte
			for (int i = 0; i < format; i++) {
				String id = "";
				for (int j = 0; j < 6; j++) {
					id += (String.format("%02x", payload[offset++] & 0xFF));
				}
				// pressure and index share one byte
				double pressure = ((payload[offset] & 0xF0) >> 4) * 0.16 + 1.22;
				int index = payload[offset++] & 0x0F;
				double battery = (payload[offset++] & 0xFF);
				// A battery byte of 100 gives 100 * 1.572 * 2 = 314.4.
				battery = battery * 1.572 * 2;
				// 55 is subtracted and the result wrapped to 0-255: a byte of 80 gives 25, while a
				// byte of 30 gives 231.
				int temp = ((payload[offset++] & 0xFF) - 55) & 0xFF;
				// Each sensor becomes one report entry joined with semicolons; only pressure goes
				// through getDoubleValue.
				utils.setUDPAsciiReport(id + ";" + utils.getDoubleValue(pressure) + ";" + index + ";" + battery + ";"
						+ temp);
			}
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("Bluetooth TPMS Message Parsing Error: "), LOGGER);
		}
	}

	/**
	 * BluetoothExtDevice = 31, BluetoothBeacon = 30, BluetoothDriveCost = 32,
	 * BluetoothTPMS = 34,
	 */

	public void handleBluetooth(byte[] payload, int msgType, UDPParserUtilities utils) {
		// A message type matching none of the four constants is ignored without output.
		if (msgType == UDPConstants.UDP_BLUETOOTH_EXT_DEVICE_MSG) {
			parseBluetoothExtDevice(payload, utils);
		} else if (msgType == UDPConstants.UDP_BLUETOOTH_BEACON) {
			parseBluetoothBeacon(payload, utils);
		} else if (msgType == UDPConstants.UDP_BLUETOOTH_DRIVE_COST) {
			parseBluetoothDriveCost(payload, utils);
		} else if (msgType == UDPConstants.UDP_BLUETOOTH_TPMS) {
			parseBluetoothTPMS(payload, utils);
		}
	}

}
