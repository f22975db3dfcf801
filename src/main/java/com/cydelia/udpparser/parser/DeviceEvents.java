/*
 * Decodes the payloads of four device event types into text fields. handleDeviceEvents picks a
 * parser by type code. Each parser walks the byte array with a running index, reads fixed-width
 * fields in sequence and passes each decoded value to setUDPAsciiReport as soon as it is read, so
 * the order on the wire is the order of the report. Every parser catches and logs any exception,
 * including one from a payload too short for its layout; values passed before the failure stay
 * passed, and the rest are skipped.
 */
package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import com.cydelia.udpparser.utils.UDPComUtils;
import com.cydelia.udpparser.utils.UDPConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceEvents {
	public static final Logger LOGGER = LoggerFactory
            .getLogger(DeviceEvents.class);
	/**
	 * Expects at least 39 bytes: an 18-byte time text, an 8-byte VIN text, an 8-byte ICCID text,
	 * one unsigned address byte and a 32-bit unsigned signal value. Each text field is trimmed
	 * before it is reported.
	 */
	private void parse1stPlugin(byte[] udpPayload, UDPParserUtilities UDPAPIUtils) {
		try {
			int index = 0;
			String time = "";
			byte[] tmpBytes = new byte[18];
			System.arraycopy(udpPayload, index, tmpBytes, 0, tmpBytes.length);
			time = UDPComUtils.buffertoString(tmpBytes);
			time = time.trim();
			index += tmpBytes.length;
			UDPAPIUtils.setUDPAsciiReport(time);
			
			byte[] tmpBytes_VIN = new byte[8];
			System.arraycopy(udpPayload, index, tmpBytes_VIN, 0, tmpBytes_VIN.length);
			String VIN = UDPComUtils.buffertoString(tmpBytes_VIN);
			VIN = VIN.trim();
			index += tmpBytes_VIN.length;
			UDPAPIUtils.setUDPAsciiReport(VIN);
			
			byte[] tmpBytes_ICCID = new byte[8];
			System.arraycopy(udpPayload, index, tmpBytes_ICCID, 0, tmpBytes_ICCID.length);
			String ICCID = UDPComUtils.buffertoString(tmpBytes_ICCID);
			ICCID = ICCID.trim();
			index += tmpBytes_ICCID.length;
			UDPAPIUtils.setUDPAsciiReport(ICCID);
			
			// Masking with 0xFF reads the byte as unsigned, so 0xF9 reports 249 rather than -7.
			int j1939_addr = ((int) udpPayload[index]& 0xFF);
			++index;
			UDPAPIUtils.setUDPAsciiReport(j1939_addr+ "");
			
			long gsmSignalStrength = UDPComUtils.toUInt32(udpPayload, index);
			index += Integer.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(gsmSignalStrength+"");
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("FirstPlugin Event Parsing Error: "), LOGGER);
		}
	}
	/**
	 * Expects at least 31 bytes: a reason byte, a 32-bit time, a signed byte, a 10-byte VIN, a
	 * 10-byte ICCID, a flag byte and a 32-bit trigger value, reported in that order.
	 */
	private void parseConnectDisconnect(byte[] udpPayload,
			UDPParserUtilities UDPAPIUtils) {
		try {
			int index = 0;
			int reason = ((int) udpPayload[index]& 0xFF);
			++index;
			UDPAPIUtils.setUDPAsciiReport(reason +"");
			long TS = UDPComUtils.toUInt32(udpPayload, index);
			index += Integer.SIZE / 8;
			// The 32-bit value is seconds since the epoch; times 1000 gives the milliseconds Date
			// needs, and the long product cannot overflow. GMT keeps the text independent of the
			// server zone, e.g. 0 becomes 010170000000.
			SimpleDateFormat inputFormat = new SimpleDateFormat("MMddyyHHmmss");
			inputFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String inputDateString = inputFormat.format(new Date(TS * 1000L));
			UDPAPIUtils.setUDPAsciiReport(inputDateString +"");

			// Signed byte
			int signedByte0 = ((int) udpPayload[index]& 0xFF);
			// Restores two's complement: 0xFE reads as 254, has bit 7 set, and becomes 254 - 256 =
			// -2.
			if(!Objects.equals(signedByte0 & 0x80, 0)){
				signedByte0 = signedByte0 - 256;
			}
			++index;
			UDPAPIUtils.setUDPAsciiReport(signedByte0 +"");

			byte[] tmpBytes = new byte[10];
			System.arraycopy(udpPayload, index, tmpBytes, 0, tmpBytes.length);
			String VIN = UDPComUtils.buffertoString(tmpBytes);
			VIN = VIN.trim();
			index += tmpBytes.length;
			UDPAPIUtils.setUDPAsciiReport(VIN+ "");

			tmpBytes = new byte[10];
			System.arraycopy(udpPayload, index, tmpBytes, 0, tmpBytes.length);
			String ICCID = UDPComUtils.buffertoString(tmpBytes);
			ICCID = ICCID.trim();
			index += tmpBytes.length;
			UDPAPIUtils.setUDPAsciiReport(ICCID+ "");
			
			// Bit 0 is the family flag and bit 1 the pairing status; 0x03 reports 1 and 1, 0x02
			// reports 0 and 1. Higher bits are ignored.
			int bitField = (int) udpPayload[index]& 0xFF;
			int family = bitField & 0x01;
			UDPAPIUtils.setUDPAsciiReport(family +"");
			int pairingStatus = (bitField & 0x02) >> 1;
			UDPAPIUtils.setUDPAsciiReport(pairingStatus +"");
			++index;
			
			long triggers = UDPComUtils.toUInt32(udpPayload, index);
			index += Integer.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(triggers+"");
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("ConnectDisconnect Event Parsing Error: "), LOGGER);
		}
	}

	/**
	 * Three unsigned header bytes, then every remaining byte as lowercase hex without padding,
	 * separated by semicolons. A payload of exactly three bytes reports an empty string for the
	 * tail.
	 */
	private void parseHealthEvent(byte[] udpPayload, UDPParserUtilities UDPAPIUtils){
		try {
			int index = 0;
			int pcbaHW = ((int) udpPayload[index]) & 0xFF;
			index += Byte.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(pcbaHW + "");
			int pcbaSW = ((int) udpPayload[index]) & 0xFF;
			index += Byte.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(pcbaSW + "");
			int variantID = ((int) udpPayload[index]) & 0xFF;
			index += Byte.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(variantID + "");

			byte[] bodyloadchar = new byte[udpPayload.length - index];
			System.arraycopy(udpPayload, index, bodyloadchar, 0, bodyloadchar.length);
			String s = "";
			// Bytes 0x0A and 0x05 build "a;5;" here; the trailing semicolon is removed below only
			// when something was added.
			for (int ch : bodyloadchar) {
				s += Integer.toString(ch, 16) + ";";
			}
			s = (!Objects.equals(s, ""))?StringUtils.removeEnd(s, ";"):s;
			UDPAPIUtils.setUDPAsciiReport(s);
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("Health Event Parsing Error: "), LOGGER);

		}
	}
	
	/**
	 * Expects at least 29 bytes: an 18-byte time text, a flag byte whose bits 0 and 1 are reported
	 * separately, two 32-bit unsigned values and a 16-bit unsigned trigger.
	 */
	private void parseRealTimeDisconnect(byte[] udpPayload,
			UDPParserUtilities UDPAPIUtils) {
		try {
			int index = 0;
			String time = "";
			byte[] tmpBytes = new byte[18];
			System.arraycopy(udpPayload, index, tmpBytes, 0, tmpBytes.length);
			time = UDPComUtils.buffertoString(tmpBytes);
			time = time.trim();
			index += tmpBytes.length;
			UDPAPIUtils.setUDPAsciiReport(time);
			
			int bitField = (int) udpPayload[index]& 0xFF;
			int deviceReadiability = bitField & 0x01;
			UDPAPIUtils.setUDPAsciiReport(deviceReadiability +"");
			int pairingStatus = (bitField & 0x02) >> 1;
			UDPAPIUtils.setUDPAsciiReport(pairingStatus +"");
			++index;
			
			long disconnectTime = UDPComUtils.toUInt32(udpPayload, index);
			index += Integer.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(disconnectTime+"");
			
			long durationOfConnect = UDPComUtils.toUInt32(udpPayload, index);
			index += Integer.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(durationOfConnect+"");
			
			int connectTrigger = UDPComUtils.toUInt16(udpPayload, index);
			index += Short.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(connectTrigger+"");
						
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("RealTimeDisconnect Event Parsing Error: "), LOGGER);
		}
	}

	/**
	 * Types that match none of the four constants are ignored without logging.
	 */
	public void handleDeviceEvents(byte msg_payload[],int type, UDPParserUtilities UDPAPIUtils) {
		if (type == UDPConstants.UDP_DEVICE_1ST_PLUGIN) {
			parse1stPlugin(msg_payload, UDPAPIUtils);
		} else if (type == UDPConstants.UDP_DEVICE_CONNECT_DISCONNECT) {
			parseConnectDisconnect(msg_payload, UDPAPIUtils);
		}else if (type == UDPConstants.UDP_DEVICE_HEALTH_EVENT){
			parseHealthEvent(msg_payload, UDPAPIUtils);
		}else if (type == UDPConstants.UDP_DEVICE_REALTIME_DISCONNECT){
			parseRealTimeDisconnect(msg_payload, UDPAPIUtils);
		}
	}
}
