/*
 * Splits a UDP payload into back-to-back messages, each of which starts with a type byte and a
 * length byte, and turns each message into one report string added to the response's payload list.
 * parseMessage cuts the payload out of the full binary, and processUDPMessages walks it message by
 * message. For each message a header parser sets the report status and the common header fields,
 * then processMsgData hands the data bytes to a handler class chosen by type. All steps share one
 * UDPParserUtilities: its ASCII report is cleared before each message and read after it, so the
 * header fields are set before the handler's fields.
 */
package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import com.cydelia.udpparser.utils.UDPComUtils;
import com.cydelia.udpparser.utils.UDPConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDPRealtimeEvents {

	/**
	 * Holds only the static code-to-name table, filled once when the class is first loaded.
	 */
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
				// The header parsers look the map up with the unsigned type byte boxed as an
				// Integer, so a key matches only if it equals that Integer.
				constsMsgTypes.put(UDPConstants.UDP_MESSAGE_GPS, "gpsMessage");
				constsMsgTypes.put(UDPConstants.UDP_OBD_MESSSAGE, "obdMessage");
				constsMsgTypes.put(UDPConstants.UDP_SPEED_OVERSPEEDING, "overSpeeding");
				constsMsgTypes.put(UDPConstants.UDP_SPEED_HARD_BREAKING, "hardBraking");
				constsMsgTypes.put(UDPConstants.UDP_SPEED_HARD_ACCELERATION, "hardAcceleration");
				constsMsgTypes.put(UDPConstants.UDP_SPEED_IDLING, "idling");
				constsMsgTypes.put(UDPConstants.UDP_OBD_EVENTS, "obdEvents");
				constsMsgTypes.put(UDPConstants.UDP_TRIP_START_EVENT, "tripStart");
				constsMsgTypes.put(UDPConstants.UDP_TRIP_END_EVENT, "tripEnd");
				constsMsgTypes.put(UDPConstants.UDP_ACCEL_EVENT_IMPACT, "impactEvent");
				constsMsgTypes.put(UDPConstants.UDP_ACCEL_EVENT_X, "accelXEvent");
				constsMsgTypes.put(UDPConstants.UDP_GSM_EVENTS, "gsmOutage");
				constsMsgTypes.put(UDPConstants.UDP_GPS_OUTAGE, "gpsOutage");
				constsMsgTypes.put(UDPConstants.UDP_DEVICE_CONNECT_DISCONNECT, "connectDisconnectEvent");
				constsMsgTypes.put(UDPConstants.UDP_DEVICE_HEALTH_EVENT, "healthEvent");
				constsMsgTypes.put(UDPConstants.UDP_VEHICLE_MOMENT, "vehicleMoment");
				constsMsgTypes.put(UDPConstants.UDP_VEHICLE_VINCHANGE_EVENT, "vinChange");
				constsMsgTypes.put(UDPConstants.UDP_DTC_CURRENT, "dtcCurrent");
				constsMsgTypes.put(UDPConstants.UDP_TRIP_FUELEVENT, "fuelEvent");
				constsMsgTypes.put(UDPConstants.UDP_SPEED_HARD_BREAKING_ACCEL_CONFIRM, "hardBrakingAccelConfirm");
				constsMsgTypes.put(UDPConstants.UDP_SPEED_HARD_ACCELERATION_ACCEL_CONFIRM, "hardAccelerationAccelConfirm");
				constsMsgTypes.put(UDPConstants.UDP_SPEED_OVERSPEED_START, "overSpeedStart");
				constsMsgTypes.put(UDPConstants.UDP_BLUETOOTH_EXT_DEVICE_MSG, "bluetoothExternal");
				constsMsgTypes.put(UDPConstants.UDP_BLUETOOTH_BEACON, "bluetoothBeacon");
				constsMsgTypes.put(UDPConstants.UDP_BLUETOOTH_DRIVE_COST, "bluetoothDriveCost");
				constsMsgTypes.put(UDPConstants.UDP_BLUETOOTH_TPMS, "bluetoothTPMS");
				constsMsgTypes.put(UDPConstants.UDP_BATTERY_EVENT, "batteryEvent");
				constsMsgTypes.put(UDPConstants.UDP_DEVICE_1ST_PLUGIN, "1stPluginEvent");
				constsMsgTypes.put(UDPConstants.UDP_GPS_GEOFENCE_EVENT, "geoFence");
				constsMsgTypes.put(UDPConstants.UDP_TIME_FENCE_EVENT, "timeFence");
				constsMsgTypes.put(UDPConstants.UDP_ACCEL_EVENT_Y, "accelYEvent");
				constsMsgTypes.put(UDPConstants.UDP_ACCEL_EVENT_Z, "accelZEvent");
				constsMsgTypes.put(UDPConstants.UDP_DTC_VEHICLE_MIL, "milEvent");
				constsMsgTypes.put(UDPConstants.UDP_DTC_PENDING, "dtcPending");
				constsMsgTypes.put(UDPConstants.UDP_VEHICLE_BUZZER, "buzzer");
				constsMsgTypes.put(UDPConstants.UDP_DEVICE_REALTIME_DISCONNECT, "realTimeDisconnect");
				constsMsgTypes.put(UDPConstants.UDP_OTHER_IO_EXTENDER, "ioExtender");
				constsMsgTypes.put(UDPConstants.UDP_OTHER_IO_MESSAGE, "ioMessage");
				constsMsgTypes.put(UDPConstants.UDP_OTHER_IO_MESSAGE_SIXTY, "ioMessage60");
				constsMsgTypes.put(UDPConstants.UDP_VEHICLE_SUPPORTED_PIDS, "vehicleSupportedPids");
				constsMsgTypes.put(UDPConstants.UDP_VEHICLE_SIGNAL, "vehicleSignal");
				constsMsgTypes.put(UDPConstants.UDP_POWER_TAKEOFF, "powerTakeOff");
				constsMsgTypes.put(UDPConstants.UDP_VEHICLE_TAMPERING_ALERT, "vehicleTamperingEvent");
				constsMsgTypes.put(UDPConstants.UDP_VEHICLE_FUELCONSUMED_EVENT, "fuelConsumedEvent");
				constsMsgTypes.put(UDPConstants.UDP_AGGREGATE_GPS, "aggregateGPS");

			}

	}

	public static final Logger LOGGER = LoggerFactory.getLogger(UDPRealtimeEvents.class);

	/**
	 * Copies getpayloadSize() bytes starting at getpayloadIndex() into a new array, so the walk
	 * below starts at offset zero. An index or size past the end of the binary throws here, and
	 * this method has no catch.
	 */
	public void parseMessage(UDPParserUtilities utilities) {
		byte[] udpPayload = new byte[utilities.getpayloadSize()];
		System.arraycopy(utilities.getUDPBinary(), utilities.getpayloadIndex(), udpPayload, 0, udpPayload.length);
		processUDPMessages(udpPayload, utilities);
	}

	// This Method use to process UDP Packets
	public void processUDPMessages(byte[] udpPayload, UDPParserUtilities utilities) {
		// Cleared first so the list holds only reports from this payload.
		utilities.getudpResponse().getPayloadData().clear();
		int messageIndex = 0;

		try {
			// Each pass consumes one whole message. The loop ends when messageIndex reaches or
			// passes the end of the payload.
			while (messageIndex < udpPayload.length) {

				// Each message builds its own report from an empty start, so fields never carry
				// over from the previous message.
				utilities.clearAsciiReport();
				int msgType = udpPayload[messageIndex] & 0xFF;
				// Both bytes are read unsigned, so msgLen is 0..255. If only a type byte is left,
				// reading the length throws and ends the loop through the outer catch.
				int msgLen = udpPayload[messageIndex + 1] & 0xFF;
				int headerLen = UDPConstants.UDP_MESSAGE_HEADER;

				// Aggregate GPS messages use their own header length in place of the common one.
				if (msgType == UDPConstants.UDP_AGGREGATE_GPS) {
					headerLen = UDPConstants.UDP_MESSAGE_HEADER_AGGREGATE_GPS;
				}
				// msgLen counts the bytes after the header. For ordinary messages that count
				// includes the trailing checksum byte.
				byte[] msgAndHeader = new byte[headerLen + msgLen];
				System.arraycopy(udpPayload, messageIndex, msgAndHeader, 0, msgAndHeader.length);

				// Aggregate GPS is not checksummed, and all msgLen bytes after its header are
				// passed on as data.
				if (msgType == UDPConstants.UDP_AGGREGATE_GPS) {
					byte[] msgHeader = new byte[headerLen];
					System.arraycopy(msgAndHeader, 0, msgHeader, 0, msgHeader.length);
					processAggregateGPSHeader(msgHeader, utilities);
					byte[] msgData = new byte[msgLen];
					System.arraycopy(msgAndHeader, msgHeader.length, msgData, 0, msgData.length);
					processMsgData(msgType, msgData, utilities);

				} // Aggregate GPS Byte check
				else {
					// The last byte of the message must equal UDPComUtils.calculateUDPCheckSum,
					// given the array and the count of bytes before that last byte.
					if (msgAndHeader[msgAndHeader.length - 1] == UDPComUtils
							.calculateUDPCheckSum(msgAndHeader, (msgAndHeader.length - 1))) {
						byte[] msgHeader = new byte[headerLen];
						System.arraycopy(msgAndHeader, 0, msgHeader, 0, msgHeader.length);
						processMsgHeader(msgHeader, utilities);
						// One less than msgLen, so the checksum byte is not part of the data. A
						// msgLen of zero makes this size negative; the exception reaches the outer
						// catch and stops the loop.
						byte[] msgData = new byte[msgLen - 1];
						System.arraycopy(msgAndHeader, msgHeader.length, msgData, 0, msgData.length);
						processMsgData(msgType, msgData, utilities);

					} // check sum check for single message in UDP
					else {
						// The message is skipped, but the loop goes on with the next one.
						LOGGER.error("Message Checksum invalid for MessageId: " + msgType + " serialNo: "
								+ utilities.getSerialNumber());
					}

				}

				// Advances by the full header-plus-length span whether or not the checksum
				// matched. Example: a header of H bytes and msgLen 10 moves the index by H + 10.
				messageIndex = messageIndex + msgAndHeader.length;
				
				// A message that set no report fields in this pass adds no entry to the list.
				if(!Objects.equals(utilities.getUDPAsciiReport(), "")) {
					utilities.getudpResponse().getPayloadData().add(utilities.getUDPAsciiReport());
				}

			}
		}
		catch (Exception e) {
			// Any exception stops the walk for the rest of the payload. Reports already added stay
			// in the list.
			LogHelper.logError(e, LogHelper.newLogBuilder("UDP packet parsing error "), LOGGER);
		}
	}

	// Start Aggregate GPS for UDP parsing

	private void processAggregateGPSHeader(byte[] AggregateGPSHeader, UDPParserUtilities utilities) {

		try {
			int msgType = AggregateGPSHeader[0] & 0xFF;
			// Throws if the type has no entry in the map. The catch below then skips every later
			// header field of this message.
			utilities.setReportStatus(triggerEventMap.constsMsgTypes.get(msgType).toString());
			utilities.setUDPAsciiReport(String.valueOf(msgType));

			int mTime = AggregateGPSHeader[1];
			// Seconds since the epoch, read as an unsigned 32-bit value at offset 2 and multiplied
			// by 1000 for Date.
			long timeValue = UDPComUtils.toUInt32(AggregateGPSHeader, 2);
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyHHmmss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Formatted in GMT as month, day, two-digit year, hour, minute, second. Example:
			// timeValue 0 gives "010170000000".
			String bufferTimeDate = dateFormat.format(new Date(timeValue * 1000));
			utilities.setUDPAsciiReport(String.valueOf(bufferTimeDate));
			// The RSSI byte is read at offset 6, but the aggregate report does not include it.
			int rssiVal = AggregateGPSHeader[6] & 0xFF;
			// the RSSI sign is evaluated but not reported for aggregate GPS headers
			boolean signBit = !Objects.equals(rssiVal & 0x80, 0);
			// Odometer as an unsigned 16-bit value at offset 7, then one unsigned byte of engine
			// hours at offset 9.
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
			// For the two OBD types and supported-PIDs, setOBDParserObj runs before
			// processMsgData, so it is done before the data handler for the same message starts.
			if (msgType == UDPConstants.UDP_OBD_MESSSAGE || msgType == UDPConstants.UDP_OBD_EVENTS || msgType == UDPConstants.UDP_VEHICLE_SUPPORTED_PIDS ) {
				utilities.setOBDParserObj();
			} // call OBD parser if Received OBD Event
			// As in the aggregate header, a type missing from the map throws here, and the catch
			// drops all remaining header fields.
			utilities.setReportStatus(triggerEventMap.constsMsgTypes.get(msgType).toString());
			utilities.setUDPAsciiReport(String.valueOf(msgType));

			int mTime = msgHeader[1]; /* UInt8 */
			long timeValue = UDPComUtils.toUInt32(msgHeader, 2); /* UInt32 */

			SimpleDateFormat dateFormat = new SimpleDateFormat("MMddyyHHmmss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String bufferTimeDate = dateFormat.format(new Date(timeValue * 1000));
			utilities.setUDPAsciiReport(String.valueOf(bufferTimeDate));

			// Byte 6 is a signed RSSI. When bit 7 is set, subtracting 256 gives the
			// two's-complement value. Example: 0xB0 = 176 becomes -80.
			int rssiVal = msgHeader[6] & 0xFF;
			int signBit = rssiVal & 128;

			if (!Objects.equals(signBit, 0)) {
				rssiVal = (rssiVal - 256);
			}
			utilities.setUDPAsciiReport(String.valueOf(rssiVal));

			long odometerValue = UDPComUtils.toUInt16(msgHeader, 7);
			utilities.setUDPAsciiReport(String.valueOf(odometerValue));

			// Latitude and longitude are signed 32-bit values at offsets 9 and 13, in units of
			// 1e-7 degree. Example: 123456789 gives 12.3456789 before getDegreeValue.
			double Latitude = UDPComUtils.toInt32(msgHeader, 9) * Math.pow(10, -7);
			utilities.setUDPAsciiReport(String.valueOf(utilities.getDegreeValue(Latitude)));

			double Longitude = UDPComUtils.toInt32(msgHeader, 13) * Math.pow(10, -7);
			utilities.setUDPAsciiReport(String.valueOf(utilities.getDegreeValue(Longitude)));

			// Altitude is read as an unsigned 32-bit value at offset 17.
			long Altitude = UDPComUtils.toUInt32(msgHeader, 17);
			utilities.setUDPAsciiReport(String.valueOf(Altitude));

			// Byte 21 packs three fields. Bits 0-1 are the gps value, bits 2-5 the vehicle
			// protocol, and bits 6-7 a third value. Example: 0x4D = 77 gives gps 1 and protocol 3.
			int protocal = msgHeader[21] & 0xFF;
			int gps = protocal & 3;
			protocal = (msgHeader[21] & 0xFF & 60) >> 2;
			utilities.setVehicleProtocol(protocal);

				// The protocol is reported before the gps value, even though the gps value is
				// extracted first.
				utilities.setUDPAsciiReport(String.valueOf(protocal));
				utilities.setUDPAsciiReport(String.valueOf(gps));

			// Only the top two bits are kept. 64 maps to 1 and 128 maps to 2; 0 stays 0, and 192
			// stays 192. Example: 77 & 192 = 64, which is reported as 1.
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
			// A fresh handler object is made for every message. A type that matches no case adds
			// no data fields, only the header ones.
			switch (msgType) {
			case UDPConstants.UDP_ACCEL_EVENT_IMPACT:
			case UDPConstants.UDP_ACCEL_EVENT_X:
				// handleAccel gets no msgType, so this call passes the same arguments for impact
				// and X events. The Y/Z case below does the same.
				AccelEvents accelEvents = new AccelEvents();
				accelEvents.handleAccel(msgData, utilities);
				break;
			case UDPConstants.UDP_SPEED_OVERSPEEDING:
			case UDPConstants.UDP_SPEED_HARD_BREAKING:
			case UDPConstants.UDP_SPEED_HARD_ACCELERATION:
			case UDPConstants.UDP_SPEED_IDLING:			
			case UDPConstants.UDP_SPEED_HARD_BREAKING_ACCEL_CONFIRM:
			case UDPConstants.UDP_SPEED_HARD_ACCELERATION_ACCEL_CONFIRM:
			case UDPConstants.UDP_SPEED_OVERSPEED_START:
				SpeedEvents speedEvents = new SpeedEvents();
				speedEvents.handleSpeed(msgData, msgType, utilities);
				break;
			case UDPConstants.UDP_MESSAGE_GPS:
			case UDPConstants.UDP_GSM_EVENTS:
			case UDPConstants.UDP_GPS_OUTAGE:
			case UDPConstants.UDP_GPS_GEOFENCE_EVENT:
				GPSHandler gpsHandler = new GPSHandler();
				gpsHandler.handleGPS(msgData, msgType, utilities);
				break;
			case UDPConstants.UDP_BLUETOOTH_BEACON:
			case UDPConstants.UDP_BLUETOOTH_EXT_DEVICE_MSG:
			case UDPConstants.UDP_BLUETOOTH_DRIVE_COST:
			case UDPConstants.UDP_BLUETOOTH_TPMS:
				BluetoothEvents bluetoothEvents = new BluetoothEvents();
				bluetoothEvents.handleBluetooth(msgData, msgType, utilities);
				break;
			case UDPConstants.UDP_TRIP_START_EVENT:
			case UDPConstants.UDP_TRIP_END_EVENT:				
			case UDPConstants.UDP_TRIP_FUELEVENT:
				TripEvents tripEvents = new TripEvents();
				tripEvents.handleTrip(msgData, msgType, utilities);
				break;
			case UDPConstants.UDP_BATTERY_EVENT:
			case UDPConstants.UDP_TIME_FENCE_EVENT:
			case UDPConstants.UDP_OTHER_IO_EXTENDER:
			case UDPConstants.UDP_POWER_TAKEOFF:				
				OtherEvents otherEvents = new OtherEvents();
				otherEvents.handleOther(msgData, msgType, utilities);
				break;
			case UDPConstants.UDP_DTC_VEHICLE_MIL:
			case UDPConstants.UDP_DTC_PENDING:
				DTCEvents dtcEvents = new DTCEvents();
				dtcEvents.handleDTC(msgData, msgType, utilities);
				break;
			case UDPConstants.UDP_DTC_CURRENT:
				DTCEvents dtcCurrent = new DTCEvents();
				dtcCurrent.handleDTC(msgData, msgType, utilities);
				break;
			case UDPConstants.UDP_OTHER_IO_MESSAGE_SIXTY:
			case UDPConstants.UDP_OTHER_IO_MESSAGE:
				OtherEvents ioExtender = new OtherEvents();
				ioExtender.handleOther(msgData, msgType, utilities);
				break;
			case UDPConstants.UDP_OBD_MESSSAGE:
			case UDPConstants.UDP_OBD_EVENTS:
				OBDHandler obdHandler = new OBDHandler();
				obdHandler.handleOBD(msgData, msgType, utilities);
				break;
			case UDPConstants.UDP_ACCEL_EVENT_Y:
			case UDPConstants.UDP_ACCEL_EVENT_Z:
				AccelEvents accelYZ = new AccelEvents();
				accelYZ.handleAccel(msgData, utilities);
				break;
			case UDPConstants.UDP_VEHICLE_MOMENT:
			case UDPConstants.UDP_VEHICLE_VINCHANGE_EVENT:
			case UDPConstants.UDP_VEHICLE_BUZZER:				
			case UDPConstants.UDP_VEHICLE_SUPPORTED_PIDS:
			case UDPConstants.UDP_VEHICLE_SIGNAL:
			case UDPConstants.UDP_VEHICLE_TAMPERING_ALERT:
			case UDPConstants.UDP_VEHICLE_FUELCONSUMED_EVENT:
				VehicleEvents vehicleEvents = new VehicleEvents();
				vehicleEvents.handleVehicleEvents(msgData, msgType, utilities);
				break;
			case UDPConstants.UDP_DEVICE_CONNECT_DISCONNECT:
			case UDPConstants.UDP_DEVICE_HEALTH_EVENT:
			case UDPConstants.UDP_DEVICE_1ST_PLUGIN:
			case UDPConstants.UDP_DEVICE_REALTIME_DISCONNECT:
				DeviceEvents deviceEvents = new DeviceEvents();
				deviceEvents.handleDeviceEvents(msgData, msgType, utilities);
				break;

			// Aggregate GPS data keeps all msgLen bytes, because no checksum byte was removed from
			// it.
			case UDPConstants.UDP_AGGREGATE_GPS:
				AggregateGPS aggregateGPS = new AggregateGPS();
				aggregateGPS.handleAggregateGPS(msgData, utilities);
				break;
			}
		}

		catch (Exception e) {
			// A handler exception is logged here, and processUDPMessages still adds whatever
			// report fields were set before it.
			LogHelper.logError(e, LogHelper.newLogBuilder("UDP Message Handling error "), LOGGER);
		}

	}

}
