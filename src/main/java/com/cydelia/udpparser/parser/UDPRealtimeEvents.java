package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import com.cydelia.udpparser.utils.UDPComUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDPRealtimeEvents {

	public static class triggerEventMap {
		/**
		 * Message type codes are mapped to report status names. A code missing from this map makes
		 * the header parsers throw when they read the lookup, so the header fields are lost,
		 * though the data handlers still run.
		 */
		public static final java.util.HashMap constsMsgTypes = new java.util.HashMap();
		public triggerEventMap() {
			
		}
			static {
				constsMsgTypes.put(1, "gpsMessage");
				constsMsgTypes.put(2, "obdMessage");
				constsMsgTypes.put(3, "overSpeeding");
				constsMsgTypes.put(4, "hardBraking");
				constsMsgTypes.put(5, "hardAcceleration");
				constsMsgTypes.put(6, "idling");
				constsMsgTypes.put(7, "obdEvents");
				constsMsgTypes.put(8, "tripStart");
				constsMsgTypes.put(9, "tripEnd");
				constsMsgTypes.put(10, "impactEvent");
				constsMsgTypes.put(11, "accelXEvent");
				constsMsgTypes.put(12, "gsmOutage");
				constsMsgTypes.put(13, "gpsOutage");
				constsMsgTypes.put(14, "connectDisconnectEvent");
				constsMsgTypes.put(15, "healthEvent");
				constsMsgTypes.put(16, "vehicleMoment");
				constsMsgTypes.put(17, "vinChange");
				constsMsgTypes.put(18, "dtcCurrent");
				constsMsgTypes.put(19, "fuelEvent");
				constsMsgTypes.put(20, "hardBrakingAccelConfirm");
				constsMsgTypes.put(21, "hardAccelerationAccelConfirm");
				constsMsgTypes.put(22, "overSpeedStart");
				constsMsgTypes.put(31, "bluetoothExternal");
				constsMsgTypes.put(30, "bluetoothBeacon");
				constsMsgTypes.put(32, "bluetoothDriveCost");
				constsMsgTypes.put(34, "bluetoothTPMS");
				constsMsgTypes.put(33, "batteryEvent");
				constsMsgTypes.put(40, "1stPluginEvent");
				constsMsgTypes.put(41, "geoFence");
				constsMsgTypes.put(42, "timeFence");
				constsMsgTypes.put(43, "accelYEvent");
				constsMsgTypes.put(44, "accelZEvent");
				constsMsgTypes.put(50, "milEvent");
				constsMsgTypes.put(51, "dtcPending");
				constsMsgTypes.put(52, "buzzer");
				constsMsgTypes.put(53, "realTimeDisconnect");
				constsMsgTypes.put(54, "ioExtender");
				constsMsgTypes.put(59, "ioMessage");
				constsMsgTypes.put(60, "ioMessage60");
				constsMsgTypes.put(55, "vehicleSupportedPids");
				constsMsgTypes.put(56, "vehicleSignal");
				constsMsgTypes.put(57, "powerTakeOff");
				constsMsgTypes.put(72, "vehicleTamperingEvent");
				constsMsgTypes.put(69, "fuelConsumedEvent");
				constsMsgTypes.put(250, "aggregateGPS");

			}

	}

	public static final Logger LOGGER = LoggerFactory.getLogger(UDPRealtimeEvents.class);

	public void parseMessage(UDPParserUtilities utilities) {
		byte[] udpPayload = new byte[utilities.getpayloadSize()];
		System.arraycopy(utilities.getUDPBinary(), utilities.getpayloadIndex(), udpPayload, 0, udpPayload.length);
		processUDPMessages(udpPayload, utilities);
	}

	// This Method use to process UDP Packets
	public void processUDPMessages(byte[] udpPayload, UDPParserUtilities utilities) {
		// The payload list is cleared first, so the response holds only the reports from this
		// packet.
		utilities.getudpResponse().getPayloadData().clear();
		int messageIndex = 0;

		try {
			while (messageIndex < udpPayload.length) {

				// The ASCII report is cleared for every record, so each record adds its own report
				// line to the response.
				utilities.clearAsciiReport();
				int msgType = udpPayload[messageIndex] & 0xFF;
				int msgLen = udpPayload[messageIndex + 1] & 0xFF;
				int headerLen = 22;

				if (msgType == 250) {
					headerLen = 10;
				}
				// Each record is a type byte, a length byte and a fixed header (22 bytes, or 10
				// for type 250), and msgLen counts the bytes after the header. A record whose
				// stated length runs past the payload makes the copy throw, and the outer catch
				// then drops every later record in the packet.
				byte[] msgAndHeader = new byte[headerLen + msgLen];
				System.arraycopy(udpPayload, messageIndex, msgAndHeader, 0, msgAndHeader.length);

				if (msgType == 250) {
					byte[] msgHeader = new byte[headerLen];
					System.arraycopy(msgAndHeader, 0, msgHeader, 0, msgHeader.length);
					processAggregateGPSHeader(msgHeader, utilities);
					byte[] msgData = new byte[msgLen];
					System.arraycopy(msgAndHeader, msgHeader.length, msgData, 0, msgData.length);
					processMsgData(msgType, msgData, utilities);

				} // Aggregate GPS Byte check
				else {
					// The checksum is computed over every byte before the last one and compared
					// with that last byte. The comparison only matches if calculateUDPCheckSum
					// returns a value that fits in a signed byte.
					if (msgAndHeader[msgAndHeader.length - 1] == UDPComUtils
							.calculateUDPCheckSum(msgAndHeader, (msgAndHeader.length - 1))) {
						byte[] msgHeader = new byte[headerLen];
						System.arraycopy(msgAndHeader, 0, msgHeader, 0, msgHeader.length);
						processMsgHeader(msgHeader, utilities);
						// For checksummed records the last byte of msgLen is the checksum, so the
						// data handed on is one byte shorter. Type 250 carries no checksum and
						// passes all msgLen bytes.
						byte[] msgData = new byte[msgLen - 1];
						System.arraycopy(msgAndHeader, msgHeader.length, msgData, 0, msgData.length);
						processMsgData(msgType, msgData, utilities);

					} // check sum check for single message in UDP
					else {
						LOGGER.error("Message Checksum invalid for MessageId: " + msgType + " serialNo: "
								+ utilities.getSerialNumber());
					}

				}

				// The cursor moves by header plus msgLen even when the checksum fails, so one bad
				// record is skipped and its neighbours are still parsed.
				messageIndex = messageIndex + msgAndHeader.length;
				
				// A record that produced no report text, for example one with a bad checksum, adds
				// no empty entry to the payload list.
				if(!Objects.equals(utilities.getUDPAsciiReport(), "")) {
					utilities.getudpResponse().getPayloadData().add(utilities.getUDPAsciiReport());
				}

			}
		}
		catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("UDP packet parsing error "), LOGGER);
		}
	}

	// Start Aggregate GPS for UDP parsing

	private void processAggregateGPSHeader(byte[] AggregateGPSHeader, UDPParserUtilities utilities) {

		try {
			int msgType = AggregateGPSHeader[0] & 0xFF;
			// Byte 0 is used as the type code, and the rest of the header must be in the order
			// written here.
			utilities.setReportStatus(triggerEventMap.constsMsgTypes.get(msgType).toString());
			utilities.setUDPAsciiReport(String.valueOf(msgType));

			// Byte 1 is read but not reported. This applies to both header kinds.
			int mTime = AggregateGPSHeader[1];
			long timeValue = UDPComUtils.toUInt32(AggregateGPSHeader, 2);
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyHHmmss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Bytes 2 to 5 hold seconds since the Unix epoch. They are formatted in GMT as
			// MMddyyHHmmss, so 0 gives "010170000000".
			String bufferTimeDate = dateFormat.format(new Date(timeValue * 1000));
			utilities.setUDPAsciiReport(String.valueOf(bufferTimeDate));
			int rssiVal = AggregateGPSHeader[6] & 0xFF;
			// the RSSI sign is evaluated but not reported for aggregate GPS headers
			boolean signBit = !Objects.equals(rssiVal & 0x80, 0);
			long odometerValue = UDPComUtils.toUInt16(AggregateGPSHeader, 7);
			utilities.setUDPAsciiReport(String.valueOf(odometerValue));
			long engineHours = AggregateGPSHeader[9] & 0xFF;
			utilities.setUDPAsciiReport(String.valueOf(engineHours));

		} 
		catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("UDP Aggregate GPS Header parsing error "), LOGGER);
		}

	}

	private void processMsgHeader(byte[] msgHeader, UDPParserUtilities utilities) {
		try {
			int msgType = msgHeader[0] & 0xFF;
			// OBD data, OBD events and supported-PID records need the OBD parser set up before
			// their data handler runs.
			if (msgType == 2 || msgType == 7 || msgType == 55 ) {
				utilities.setOBDParserObj();
			} // call OBD parser if Received OBD Event
			utilities.setReportStatus(triggerEventMap.constsMsgTypes.get(msgType).toString());
			utilities.setUDPAsciiReport(String.valueOf(msgType));

			int mTime = msgHeader[1]; /* UInt8 */
			long timeValue = UDPComUtils.toUInt32(msgHeader, 2); /* UInt32 */

			SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyHHmmss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String bufferTimeDate = dateFormat.format(new Date(timeValue * 1000));
			utilities.setUDPAsciiReport(String.valueOf(bufferTimeDate));

			int rssiVal = msgHeader[6] & 0xFF;
			// Byte 6 holds a signed RSSI. Values of 128 and above are shifted down by 256, so 0xC4
			// (196) is reported as -60.
			int signBit = rssiVal & 128;

			if (!Objects.equals(signBit, 0)) {
				rssiVal = (rssiVal - 256);
			}
			utilities.setUDPAsciiReport(String.valueOf(rssiVal));

			long odometerValue = UDPComUtils.toUInt16(msgHeader, 7);
			utilities.setUDPAsciiReport(String.valueOf(odometerValue));

			// Latitude and longitude are signed 32-bit values in units of 1e-7 degrees, so
			// 515000000 gives 51.5.
			double Latitude = UDPComUtils.toInt32(msgHeader, 9) * Math.pow(10, -7);
			utilities.setUDPAsciiReport(String.valueOf(utilities.getDegreeValue(Latitude)));

			double Longitude = UDPComUtils.toInt32(msgHeader, 13) * Math.pow(10, -7);
			utilities.setUDPAsciiReport(String.valueOf(utilities.getDegreeValue(Longitude)));

			long Altitude = UDPComUtils.toUInt32(msgHeader, 17);
			utilities.setUDPAsciiReport(String.valueOf(Altitude));

			int protocal = msgHeader[21] & 0xFF;
			// In byte 21, bits 0 and 1 hold the GPS status and bits 2 to 5 hold the vehicle
			// protocol. For 0x4D, gps is 1 and protocol is 3. The protocol is reported before the
			// GPS value.
			int gps = protocal & 3;
			protocal = (msgHeader[21] & 0xFF & 60) >> 2;
			utilities.setVehicleProtocol(protocal);

				utilities.setUDPAsciiReport(String.valueOf(protocal));
				utilities.setUDPAsciiReport(String.valueOf(gps));

			// Bits 6 and 7 are mapped: 64 becomes 1 and 128 becomes 2. The value 0 stays 0, and
			// the value 192 is reported unchanged as 192.
			protocal = msgHeader[21] & 0xFF & 192;
			if (protocal == 64)
				protocal = 1;
			else if (protocal == 128)
				protocal = 2;

			
				utilities.setUDPAsciiReport(String.valueOf(protocal));

		} // UDP message Header parsing
		catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("UDP Message parsing error "), LOGGER);
		}
	}

	private void processMsgData(int msgType, byte[] msgData, UDPParserUtilities utilities) {

		try {
			// Types with no case here get only their header reported, with no data fields.
			switch (msgType) {
			case 10:
			case 11:
				AccelEvents accelEvents = new AccelEvents();
				accelEvents.handleAccel(msgData, utilities);
				break;
			case 3:
			case 4:
			case 5:
			case 6:			
			case 20:
			case 21:
			case 22:
				SpeedEvents speedEvents = new SpeedEvents();
				speedEvents.handleSpeed(msgData, msgType, utilities);
				break;
			case 1:
			case 12:
			case 13:
			case 41:
				GPSHandler gpsHandler = new GPSHandler();
				gpsHandler.handleGPS(msgData, msgType, utilities);
				break;
			case 30:
			case 31:
			case 32:
			case 34:
				BluetoothEvents bluetoothEvents = new BluetoothEvents();
				bluetoothEvents.handleBluetooth(msgData, msgType, utilities);
				break;
			case 8:
			case 9:				
			case 19:
				TripEvents tripEvents = new TripEvents();
				tripEvents.handleTrip(msgData, msgType, utilities);
				break;
			case 33:
			case 42:
			case 54:
			case 57:				
				OtherEvents otherEvents = new OtherEvents();
				otherEvents.handleOther(msgData, msgType, utilities);
				break;
			case 50:
			case 51:
				DTCEvents dtcEvents = new DTCEvents();
				dtcEvents.handleDTC(msgData, msgType, utilities);
				break;
			case 18:
				DTCEvents dtcCurrent = new DTCEvents();
				dtcCurrent.handleDTC(msgData, msgType, utilities);
				break;
			case 60:
			case 59:
				OtherEvents ioExtender = new OtherEvents();
				ioExtender.handleOther(msgData, msgType, utilities);
				break;
			case 2:
			case 7:
				OBDHandler obdHandler = new OBDHandler();
				obdHandler.handleOBD(msgData, msgType, utilities);
				break;
			case 43:
			case 44:
				AccelEvents accelYZ = new AccelEvents();
				accelYZ.handleAccel(msgData, utilities);
				break;
			case 16:
			case 17:
			case 52:				
			case 55:
			case 56:
			case 72:
			case 69:
				VehicleEvents vehicleEvents = new VehicleEvents();
				vehicleEvents.handleVehicleEvents(msgData, msgType, utilities);
				break;
			case 14:
			case 15:
			case 40:
			case 53:
				DeviceEvents deviceEvents = new DeviceEvents();
				deviceEvents.handleDeviceEvents(msgData, msgType, utilities);
				break;

			case 250:
				AggregateGPS aggregateGPS = new AggregateGPS();
				aggregateGPS.handleAggregateGPS(msgData, utilities);
				break;
			}
		}

		catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("UDP Message Handling error "), LOGGER);
		}

	}

}
