/*
 * Decodes the data bytes of the vehicle-related message types into report fields.
 * handleVehicleEvents picks one private parser by message type. Each parser reads fixed offsets
 * and passes each decoded value to setUDPAsciiReport in report order. Each parser catches and logs
 * its own exceptions, so fields set before a failure stay in the report. The supported-PIDs parser
 * also needs the OBD PID list and the OBD parser held by UDPParserUtilities.
 */
package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import com.cydelia.udpparser.utils.UDPComUtils;
import com.cydelia.udpparser.utils.UDPConstants;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VehicleEvents {

	public static final Logger LOGGER = LoggerFactory.getLogger(VehicleEvents.class);
	/**
	 * Set to the utilities' OBD parser only when a supported-PIDs message is handled.
	 */
	public OBDParserImp obdParser;

	// Start Vehicle Events
	private void parseVehicleMoments(byte[] vehicleMoments, UDPParserUtilities utils) {
		try {
			// Only the first byte is read; any further bytes are ignored.
			int vehicleMomentType = vehicleMoments[0] & 0xFF; /* UInt8 */
			utils.setUDPAsciiReport(String.valueOf(vehicleMomentType));
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("VehicleMoment Parsing Error: "), LOGGER);
		}

	}// End of parseVehicleMoments

	// Start VinChange Event
	private void parseVinChangeEvent(byte[] vinData, UDPParserUtilities utils) {
		try {

			// Each VIN takes a fixed 18-byte slot, old VIN first and new VIN second, so at least
			// 36 bytes are needed. With 18 to 35 bytes, the old VIN is reported before the copy
			// throws.
			byte[] vinNumber = new byte[18];
			int index = 0;
			System.arraycopy(vinData, 0, vinNumber, 0, vinNumber.length);
			String oldVinNo = UDPComUtils.buffertoString(vinNumber);
			oldVinNo = oldVinNo.trim(); /* 18 bytes */
			index = index + vinNumber.length;
			utils.setUDPAsciiReport(oldVinNo);

			vinNumber = new byte[18];
			System.arraycopy(vinData, index, vinNumber, 0, vinNumber.length);
			String newVinNo = UDPComUtils.buffertoString(vinNumber);
			newVinNo = newVinNo.trim(); /* 18 bytes */
			// When the new VIN is blank after trimming, "," is written in its place.
			if (newVinNo.equals("")) {
				utils.setUDPAsciiReport(",");

			} else {
				utils.setUDPAsciiReport(newVinNo);
			}
		} // VINChange Events Parsing
		catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("VINChange Event Parsing Error: "), LOGGER);
		}

	}// End of parseVINChange

	// Start VehicleSignal Event
	private void parseVehicleSignal(byte[] inVehicleData, UDPParserUtilities utils) {

		try {
			int vehicleSignalID = inVehicleData[0] & 0xFF;
			utils.setUDPAsciiReport(String.valueOf(vehicleSignalID));

			byte vehicleSignalData[] = inVehicleData;
			String sVehicleSignalData = "";
			for (int i = 1; i < inVehicleData.length; i++) {
				// Data bytes are printed signed and are not masked, so 0xFF shows as -1. Example:
				// bytes 5, 10, -1 give ID 5 and "10;-1".
				sVehicleSignalData = sVehicleSignalData + Integer.toString(vehicleSignalData[i]) + ";";
			}
			String sVehicleSignalData1;
			// With only the ID byte present, an empty string is still passed as the data field.
			if (!Objects.equals(sVehicleSignalData, "")) {
				sVehicleSignalData1 = StringUtils.removeEnd(sVehicleSignalData, ";");
				utils.setUDPAsciiReport(sVehicleSignalData1);
			} else
				utils.setUDPAsciiReport(sVehicleSignalData);
		} // VehicleSignal Events Parsing
		catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("VehicleSignal Event Parsing Error: "), LOGGER);
		}

	}// End of paraseVehicleSignal

	private void parseOnDemand(byte[] inOnDemandData, UDPParserUtilities utils, OBDParserImp obdParserImp) {

		int pidId = 0;
		int numBytes = 0;

		try {
			
						int on_demand_type = inOnDemandData[0] & 0xFF;
						// Byte 0 holds the on-demand type in its high nibble and the record type
						// in its low nibble. Example: 0x12 gives type 1 and record type 2.
						on_demand_type = (on_demand_type & 240) >> 4;
						utils.setUDPAsciiReport(String.valueOf(on_demand_type)); 
		
						int recordType = inOnDemandData[0] & 0xFF;
						recordType = recordType & 15;
						utils.setUDPAsciiReport(String.valueOf(recordType));
		
						int sequenceIndex = inOnDemandData[1] & 0xFF;
						// Bit 7 of byte 1 is the sequence index, and the low seven bits are the
						// record number.
						sequenceIndex = (sequenceIndex & 128) >> 7;
						utils.setUDPAsciiReport(String.valueOf(sequenceIndex));
		
						int index = 2;
						int recordNumber = inOnDemandData[1] & 0xFF;
						recordNumber = recordNumber & 127;
						// A record number of 127 means one extension byte follows. It is reported
						// as "127;N", and PID data then starts at offset 3 instead of 2.
						if (recordNumber == 127) {
							int recordNumberEx = inOnDemandData[2] & 0xFF;
							utils.setUDPAsciiReport(String.valueOf(recordNumber) + ";" + String.valueOf(recordNumberEx));
		
							index++;
						} else {
							utils.setUDPAsciiReport(String.valueOf(recordNumber));
						}
				
				

			// PID records are decoded only for the snapshot mode-1 type. Other types report just
			// the four fields above.
			if (on_demand_type == UDPConstants.SNAPSHOT_SERVICE_MODE1) {
				while (index < inOnDemandData.length) {
					pidId = inOnDemandData[index] & 0xFF;
					index++;
					numBytes = 0;
					// Scans the PID list in order for an element whose ID text equals pidId, and
					// takes its byte count from the "bytes" child. Non-numeric ID text throws and
					// ends the parse.
					for (int i = 0; i < utils.getObdPidList().getLength(); i++) {
						Element idElement = (Element) utils.getObdPidList().item(i);
						NodeList pidIdList = idElement.getElementsByTagName("ID");
						Element pidIdElement = (Element) pidIdList.item(0);
						if (Integer.parseInt(pidIdElement.getTextContent()) == pidId) {
							NodeList bytesList = idElement.getElementsByTagName("bytes");
							Element bytesElement = (Element) bytesList.item(0);
							numBytes = Integer.parseInt(bytesElement.getTextContent());
							break;
						}

					}
					// An unknown PID leaves numBytes at 0, so only its ID byte is consumed and its
					// data field is empty.
					byte[] pidBytes = new byte[numBytes];
					System.arraycopy(inOnDemandData, index, pidBytes, 0, pidBytes.length);
					index += pidBytes.length;
					String obdEngData = "";
					// Without an OBD parser, the PID is still skipped by its byte count, and its
					// data field stays empty.
					if (obdParserImp != null) {
						obdEngData = obdParserImp.createEngineeringData(pidId, pidBytes);
						// The leading comma of the engineering data, if any, is dropped and commas are
						// changed to semicolons, which keeps the PID's values inside a single
						// comma-separated field.
						obdEngData = StringUtils.removeStart(obdEngData, ",");
						obdEngData = obdEngData.replaceAll(",", ";");
					}

					utils.setUDPAsciiReport(String.valueOf(pidId) + "," + obdEngData);
				}

			}
		} // OnDemand Events Parsing
		catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("SnapShot Parsing Error: "), LOGGER);
		}

	}// End of parseOnDemand

	// Start Vehicle Tampering Event
	private void parseVehicleTamperingEvent(byte[] inVehicleTamperingData, UDPParserUtilities utils) {
		int index = 0;
		int type = 0;
		int numberOfValues = 0;
		long scaledCimax = 0;
		double cimax = 0;
		try {

			type = inVehicleTamperingData[index] & 0xFF;
			utils.setUDPAsciiReport(String.valueOf(type));

			index++;

			// Only type 2 carries a count byte followed by that many unsigned 32-bit values.
			if (type == 2) {
				numberOfValues = inVehicleTamperingData[index] & 0xFF;
				utils.setUDPAsciiReport(String.valueOf(numberOfValues));
				index++;
				for (int i = 0; i < numberOfValues; i++) {
					scaledCimax = UDPComUtils.toUInt32(inVehicleTamperingData, index);
					index = index + 4;
					cimax = scaledCimax;
					// Each value is divided by 1.073741824E09 (2^30) and square-rooted. Example:
					// 268435456 gives sqrt(0.25) = 0.5.
					double siCimax = Math.sqrt(cimax / 1.073741824E09);
					utils.setUDPAsciiReport(String.valueOf(utils.getDoubleValue(siCimax)));
				}
			}
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("VehicleTampering Event Parsing Error: "), LOGGER);
		}

	}// End of parseVehicleTamperingEvent

	private void parseFuelConsumedEvent(byte[] inFEData, UDPParserUtilities utils) {
		long scaledVrc = 0;
		double vrc = 0;
		try {
			// One unsigned byte, then three unsigned 32-bit values at offsets 1, 5 and 9, so 13
			// bytes are needed.
			utils.setUDPAsciiReport(String.valueOf(inFEData[0] & 0xFF));
			int index = 1;
			scaledVrc = UDPComUtils.toUInt32(inFEData, index);
			index = index + 4;
			vrc = scaledVrc;
			// Each value is scaled by 0.001. Example: 12345 gives 12.345 before getDoubleValue.
			double liValue = vrc * 0.001;
			utils.setUDPAsciiReport(String.valueOf(utils.getDoubleValue(liValue)));

			scaledVrc = UDPComUtils.toUInt32(inFEData, index);
			index = index + 4;
			vrc = scaledVrc;
			liValue = vrc * 0.001;
			utils.setUDPAsciiReport(String.valueOf(utils.getDoubleValue(liValue)));

			scaledVrc = UDPComUtils.toUInt32(inFEData, index);
			vrc = scaledVrc;
			liValue = vrc * 0.001;
			utils.setUDPAsciiReport(String.valueOf(utils.getDoubleValue(liValue)));

		} catch (Exception ex) {
			LogHelper.logError(ex, LogHelper.newLogBuilder("FuelConsumed Event Parsing Error: "), LOGGER);
		}
	}// End of parseFuelConsumedEvent

	// VehicleEvents Method Calling
	public void handleVehicleEvents(byte[] msgData, int msgType, UDPParserUtilities utils) {
		// Any other type, including UDP_VEHICLE_BUZZER, falls through and adds no fields.
		if (msgType == UDPConstants.UDP_VEHICLE_MOMENT) {
			parseVehicleMoments(msgData, utils);
		} else if (msgType == UDPConstants.UDP_VEHICLE_VINCHANGE_EVENT) {
			parseVinChangeEvent(msgData, utils);
		} else if (msgType == UDPConstants.UDP_VEHICLE_SIGNAL) {
			parseVehicleSignal(msgData, utils);
		} else if (msgType == UDPConstants.UDP_VEHICLE_SUPPORTED_PIDS) {
			// The same OBD parser is stored in the field and passed on. parseOnDemand handles a
			// null parser.
			obdParser = utils.getObdParserImp();
			parseOnDemand(msgData, utils, utils.getObdParserImp());
		} else if (msgType == UDPConstants.UDP_VEHICLE_TAMPERING_ALERT) {
			parseVehicleTamperingEvent(msgData, utils);
		} else if (msgType == UDPConstants.UDP_VEHICLE_FUELCONSUMED_EVENT) {
			parseFuelConsumedEvent(msgData, utils);
		}
	}// End of handleVehicleEvents

}// End of VehicleEvents
