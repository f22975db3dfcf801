/*
 * Turns raw data from a vehicle data-logging device into model objects. Framed byte messages are
 * split into a channel, request/response, command, field count and payload by getMessageFromBytes.
 * Hex-text OBD readings are scaled into units such as percent, °F, miles and volts by the
 * getFormatted… methods, most of them through parseInteger. Comma-separated UDP event records,
 * whose first ten fields form a shared header, become event objects; many event types have one
 * overload taking raw bytes, split through getUDPData, and one taking an already split field
 * array. The methods are static and hold no state between calls, except the shared buffer used by
 * concatenateBytes.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.util;

import android.util.Log;

import com.cydelia.smartconnectsdk.datalogger.internal.processor.MessageProcessor;
import com.cydelia.smartconnectsdk.datalogger.model.AbsoluteLoadValue;
import com.cydelia.smartconnectsdk.datalogger.model.AmbientAirTemperature;
import com.cydelia.smartconnectsdk.datalogger.model.AuxiliaryInputStatus;
import com.cydelia.smartconnectsdk.datalogger.model.BarometricPressure;
import com.cydelia.smartconnectsdk.datalogger.model.BatteryMetrics;
import com.cydelia.smartconnectsdk.datalogger.model.BatteryVoltage;
import com.cydelia.smartconnectsdk.datalogger.model.CatalystTemperature;
import com.cydelia.smartconnectsdk.datalogger.model.CommandedSecondaryAirStatus;
import com.cydelia.smartconnectsdk.datalogger.model.Connect_DisconnectEvent;
import com.cydelia.smartconnectsdk.datalogger.model.ControlModuleVoltage;
import com.cydelia.smartconnectsdk.datalogger.model.DTCEvent;
import com.cydelia.smartconnectsdk.datalogger.model.DeviceInfo;
import com.cydelia.smartconnectsdk.datalogger.model.DistanceCodesCleared;
import com.cydelia.smartconnectsdk.datalogger.model.DistanceMIL;
import com.cydelia.smartconnectsdk.datalogger.model.EGR;
import com.cydelia.smartconnectsdk.datalogger.model.EngineCoolantTemperature;
import com.cydelia.smartconnectsdk.datalogger.model.EngineFuelRate;
import com.cydelia.smartconnectsdk.datalogger.model.EngineLoad;
import com.cydelia.smartconnectsdk.datalogger.model.EngineOilTemperature;
import com.cydelia.smartconnectsdk.datalogger.model.EngineRPM;
import com.cydelia.smartconnectsdk.datalogger.model.EngineRunTime;
import com.cydelia.smartconnectsdk.datalogger.model.EvapSystemVaporPressure;
import com.cydelia.smartconnectsdk.datalogger.model.EvaporativePurge;
import com.cydelia.smartconnectsdk.datalogger.model.FuelAirCommandedEquivalenceRatio;
import com.cydelia.smartconnectsdk.datalogger.model.FuelConsumedEvent;
import com.cydelia.smartconnectsdk.datalogger.model.FuelLevel;
import com.cydelia.smartconnectsdk.datalogger.model.FuelPressure;
import com.cydelia.smartconnectsdk.datalogger.model.FuelRailGaugePressure;
import com.cydelia.smartconnectsdk.datalogger.model.FuelRailPressure;
import com.cydelia.smartconnectsdk.datalogger.model.FuelSystem;
import com.cydelia.smartconnectsdk.datalogger.model.FuelTrim;
import com.cydelia.smartconnectsdk.datalogger.model.FuelType;
import com.cydelia.smartconnectsdk.datalogger.model.FuelairCurrentOxygenSensor;
import com.cydelia.smartconnectsdk.datalogger.model.FuelairVoltageOxygenSensor;
import com.cydelia.smartconnectsdk.datalogger.model.GPS;
import com.cydelia.smartconnectsdk.datalogger.model.GPSEvent;
import com.cydelia.smartconnectsdk.datalogger.model.HardAccelerationData;
import com.cydelia.smartconnectsdk.datalogger.model.HardBrakingData;
import com.cydelia.smartconnectsdk.datalogger.model.HealthEvent;
import com.cydelia.smartconnectsdk.datalogger.model.HybridBatteryPackRemainingLife;
import com.cydelia.smartconnectsdk.datalogger.model.IdlingData;
import com.cydelia.smartconnectsdk.datalogger.model.ImpactEvent;
import com.cydelia.smartconnectsdk.datalogger.model.IntakeAirTemperature;
import com.cydelia.smartconnectsdk.datalogger.model.IntakeManifoldPressure;
import com.cydelia.smartconnectsdk.datalogger.model.MAFRate;
import com.cydelia.smartconnectsdk.datalogger.model.MILEvent;
import com.cydelia.smartconnectsdk.datalogger.model.Message;
import com.cydelia.smartconnectsdk.datalogger.model.MilStatusAndDTC;
import com.cydelia.smartconnectsdk.datalogger.model.MonitorStatus;
import com.cydelia.smartconnectsdk.datalogger.model.OBDStandard;
import com.cydelia.smartconnectsdk.datalogger.model.OxygenSensor;
import com.cydelia.smartconnectsdk.datalogger.model.OxygenSensorsPresent;
import com.cydelia.smartconnectsdk.datalogger.model.OxygenSensorsPresent_4Banks;
import com.cydelia.smartconnectsdk.datalogger.model.RelativeThrottlePosition;
import com.cydelia.smartconnectsdk.datalogger.model.TPMS;
import com.cydelia.smartconnectsdk.datalogger.model.TPMSEvent;
import com.cydelia.smartconnectsdk.datalogger.model.ThrottlePosition;
import com.cydelia.smartconnectsdk.datalogger.model.TimeRunWithMilOn;
import com.cydelia.smartconnectsdk.datalogger.model.TimeSinceTroubleCodesCleared;
import com.cydelia.smartconnectsdk.datalogger.model.TimingAdvance;
import com.cydelia.smartconnectsdk.datalogger.model.TripEnd;
import com.cydelia.smartconnectsdk.datalogger.model.TripStart;
import com.cydelia.smartconnectsdk.datalogger.model.UDPMessageHeader;
import com.cydelia.smartconnectsdk.datalogger.model.VehicleSpeed;
import com.cydelia.smartconnectsdk.datalogger.model.WarmUps;
import com.cydelia.smartconnectsdk.dtc.model.DTCInfo;
import com.cydelia.udpparser.parser.UDPMobileParser;

import hugo.weaving.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class deals with processing received OBD for the supported
 * elements
 */
public class MessageFormatter {

	/**
	 * Byte 0x2C is the ASCII comma that getMessageFromBytes scans for to split a frame into its
	 * parts.
	 */
	public static final byte COMMA = 0x2C;
	public static final String TAG = MessageFormatter.class.getSimpleName();

	/**
	 * One buffer shared by every concatenateBytes call. It is reset at the start of each call, and
	 * toByteArray hands back a new array, so a returned result does not change when the buffer is
	 * reused later.
	 */
	public static ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	/**
	 * Reads the array as little-endian: byte i is shifted left by 8*i bits, so {0x34, 0x12} gives
	 * 0x1234 = 4660. The 0xFF mask stops negative bytes from sign-extending, so {(byte) 0xFF}
	 * gives 255, not -1. An empty array gives 0.
	 */
	public static int byteToInt(byte[] bytes) {
		int val = 0;
		for (int i = 0; i < bytes.length; i++) {
			val = val | ((bytes[i] & 0xFF) << 8 * i);
		}
		return val;
	}

	/**
	 * Returns the bytes of first followed by the bytes of second, built in the shared
	 * outputStream. An IOException is logged and gives null.
	 */
	public static byte[] concatenateBytes(byte[] first, byte[] second) {
		try {
			outputStream.reset();
			outputStream.write(first);
			outputStream.write(second);
			return outputStream.toByteArray();
		} catch (IOException e) {
			FileLog.e(TAG, "Failed to concatenate Byte Arrays", e);
		}
		return null;
	}

	/**
	 * Parses the raw UDP bytes into fields, then reads the header from fields 0–9 and the battery
	 * values from fields 10–13. Each numeric field must parse, or a NumberFormatException escapes;
	 * fewer than 14 fields gives ArrayIndexOutOfBoundsException.
	 */
	public static BatteryMetrics getBatteryMetrics(byte[] message) {

		BatteryMetrics batteryMetrics = new BatteryMetrics();

		String[] udpData = getUDPData(message);

		batteryMetrics.udpMessageHeader = getUDPMessageHeader(udpData);
		batteryMetrics.minimumBatteryVoltage = Float.parseFloat(udpData[10]);
		batteryMetrics.restingVoltage = Float.parseFloat(udpData[11]);
		batteryMetrics.avgInTripVoltage = Float.parseFloat(udpData[12]);
		batteryMetrics.engineStartTime = Integer.parseInt(udpData[13]);
		return batteryMetrics;
	}

	/**
	 * Same field layout as getBatteryMetrics, for a record that is already split into fields.
	 */
	public static BatteryMetrics getBatteryMetricsEvent(String[] udpData) {
		BatteryMetrics event = new BatteryMetrics();
		event.udpMessageHeader = getUDPMessageHeader(udpData);
		event.minimumBatteryVoltage = Float.parseFloat(udpData[10]);
		event.restingVoltage = Float.parseFloat(udpData[11]);
		event.avgInTripVoltage = Float.parseFloat(udpData[12]);
		event.engineStartTime = Integer.parseInt(udpData[13]);
		return event;

	}

	/**
	 * Each pair of characters becomes one byte, high nibble first, so "0A1F" gives {0x0A, 0x1F}. A
	 * string of odd length throws StringIndexOutOfBoundsException on the last character, and
	 * Character.digit returns -1 for a non-hex character, which is then folded into the byte.
	 */
	public static byte[] getByteArrayFromHexString(String hexString) {
		int len = hexString.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
					.digit(hexString.charAt(i + 1), 16));
		}

		return data;
	}

	/**
	 * Fields 10–17 follow the header. Event time, firmware version and configuration version stay
	 * as text, and the other five are parsed as decimal ints.
	 */
	public static Connect_DisconnectEvent getConnect_DisconnectEvent(byte[] message) {

		Connect_DisconnectEvent event = new Connect_DisconnectEvent();

		String[] udpData = getUDPData(message);

		event.udpMessageHeader = getUDPMessageHeader(udpData);
		event.eventType = Integer.parseInt(udpData[10]);
		event.eventTime = udpData[11];
		event.eventTimeZone = Integer.parseInt(udpData[12]);
		event.firmwareVersion = udpData[13];
		event.cfgVersion = udpData[14];
		event.odometerType = Integer.parseInt(udpData[15]);
		event.disconnectType = Integer.parseInt(udpData[16]);
		event.odometer = Integer.parseInt(udpData[17]);

		return event;
	}

	/**
	 * Returns every comma-separated field in order: the first field, then all the rest, so the
	 * list matches the split array. Split always yields at least one element, so empty input gives
	 * a list holding one empty string.
	 */
	public static ArrayList<String> getDTCCodeListForMitchellToDecode(byte[] dtcMsgBytes) {
		String[] dtcArr = new String(dtcMsgBytes).split(",");
		ArrayList<String> dtcList = new ArrayList<String>();
		if (dtcArr.length > 0) {
			dtcList.add(dtcArr[0]);
			dtcList.addAll(Arrays.asList(dtcArr).subList(1, dtcArr.length));
		}

		return dtcList;
	}

	/**
	 * Field 11 gives how many DTC records follow, starting at field 12. Each record is
	 * "code;number": the code is decimal and is decoded by parseUDPDtc, so "4865;2" becomes
	 * ("P1301", 2). A count larger than the fields present, or a record with no ';', throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static DTCEvent getDTCEvent(String[] udpData) {

		DTCEvent dtcEvent = new DTCEvent();

		dtcEvent.udpMessageHeader = getUDPMessageHeader(udpData);

		dtcEvent.milStatus = Integer.parseInt(udpData[10]);
		dtcEvent.dtcCount = Integer.parseInt(udpData[11]);

		for (int i = 0; i < dtcEvent.dtcCount; i++) {

			String[] dtcs = udpData[i + 12].split(";");
			dtcEvent.dtcRecords.add(new DTCEvent.DTCRecord(parseUDPDtc(dtcs[0]), Integer.parseInt(dtcs[1])));
		}

		return dtcEvent;
	}

	/**
	 * Reads the fault group, fault ID and recovery action from fields 10–12 after the header, all
	 * as decimal ints.
	 */
	public static HealthEvent getDeviceHealthEvent(byte[] message) {
		HealthEvent event = new HealthEvent();

		String[] udpData = getUDPData(message);

		event.udpMessageHeader = getUDPMessageHeader(udpData);

		event.faultGroup = Integer.parseInt(udpData[10]);
		event.faultID = Integer.parseInt(udpData[11]);
		event.faultRecoveryAction = Integer.parseInt(udpData[12]);

		return event;
	}

	/**
	 * Scales a hex byte from 0–255 to a percent using integer arithmetic, so "FF" gives 100 and
	 * "80" (128) gives 12800 / 255 = 50.
	 */
	public static AbsoluteLoadValue getFormattedAbsoluteLoadValue(byte[] message) {
		AbsoluteLoadValue absoluteLoadValue = new AbsoluteLoadValue();
		absoluteLoadValue.value = (parseInteger(message, 16) * 100) / 255;
		return absoluteLoadValue;
	}

	/**
	 * Hex value minus 40 gives °C, and ×1.8 + 32 turns it into °F, rounded. "5A" = 90 gives 50 °C,
	 * which is 122 °F.
	 */
	public static AmbientAirTemperature getFormattedAmbientAirTemperature(byte[] message) {

		AmbientAirTemperature tempAmbientAirTemp = new AmbientAirTemperature();
		tempAmbientAirTemp.value = Math.round(((parseInteger(message, 16) - 40) * 1.8f) + 32);
		return tempAmbientAirTemp;
	}

	/**
	 * Only the lowest bit is kept: "01" sets PTOActive, and "02" leaves it false. Text that is not
	 * hex throws NumberFormatException.
	 */
	public static AuxiliaryInputStatus getFormattedAuxiliaryInputStatus(byte[] message) {
		AuxiliaryInputStatus tempAuxiliaryInputStatus = new AuxiliaryInputStatus();
		long val = Long.parseLong(new String(message), 16);
		tempAuxiliaryInputStatus.PTOActive = (val & 0x01) > 0;
		return tempAuxiliaryInputStatus;
	}

	/**
	 * The hex value is stored unscaled, so "65" gives 101.
	 */
	public static BarometricPressure getFormattedBarometricPressure(byte[] message) {
		BarometricPressure tempBarometricPressure = new BarometricPressure();
		tempBarometricPressure.value = parseInteger(message, 16);
		return tempBarometricPressure;
	}

	/**
	 * Unlike the other readings this one is decimal text, divided by 1000: "12650" gives 12.65.
	 */
	public static BatteryVoltage getFormattedBatteryVoltage(byte[] message) {
		BatteryVoltage tempBatteryVoltage = new BatteryVoltage();
		tempBatteryVoltage.value = parseInteger(message, 10) / 1000f;
		return tempBatteryVoltage;
	}

	/**
	 * The input is hex text, so the 4800 in the example below arrives as "12C0".
	 */
	public static CatalystTemperature getFormattedCatalystTemperatureSensor(byte[] message) {
		CatalystTemperature tempCatalystTempSensor = new CatalystTemperature();
		// (A*256+B)/10 - 40 °C, with integer division by 10 before the 40-degree offset is
		// subtracted. For example, 4800 gives 480 - 40 = 440 °C, which is 824 °F.
		tempCatalystTempSensor.value = Math.round(((parseInteger(message, 16) / 10 - 40) * 1.8f) + 32);
		return tempCatalystTempSensor;
	}

	/**
	 * Integer percent of 255: "80" (128) gives 50, and "FF" gives 100.
	 */
	public static EGR getFormattedCommandedEGR(byte[] message) {
		EGR tempEGR = new EGR();
		tempEGR.value = parseInteger(message, 16) * 100 / 255;
		return tempEGR;
	}

	public static CommandedSecondaryAirStatus getFormattedCommandedSecondaryAirStatus(byte[] message) {
		CommandedSecondaryAirStatus tempCommandedSecondaryAirStatus = new CommandedSecondaryAirStatus();
		tempCommandedSecondaryAirStatus.value = parseInteger(message, 16);
		return tempCommandedSecondaryAirStatus;
	}

	/**
	 * Hex value divided by 1000 in floating point: "3160" = 12640 gives 12.64.
	 */
	public static ControlModuleVoltage getFormattedControlModuleVoltage(byte[] message) {
		ControlModuleVoltage tempControlModuleVoltage = new ControlModuleVoltage();
		tempControlModuleVoltage.value =(float) ((float) parseInteger(message, 16)/1000.0);
		return tempControlModuleVoltage;
	}

	/**
	 * The first comma field is kept as the MIL status text, and each later field becomes one
	 * DTCInfo holding only its code. "1,P0301,P0420" gives status "1" and two codes; empty input
	 * gives status "" and no codes.
	 */
	public static MilStatusAndDTC getFormattedDTCInfoList(byte[] message) {
		String[] dtcArr = new String(message).split(",");
		MilStatusAndDTC milStatusAndDTC = new MilStatusAndDTC();
		if (dtcArr.length > 0) {
			milStatusAndDTC.milStatus = dtcArr[0];
			for (int i = 1; i < dtcArr.length; i++) {
				DTCInfo dtcInfo = new DTCInfo();
				dtcInfo.dtcCode = dtcArr[i];
				milStatusAndDTC.dtcInfoList.add(dtcInfo);
			}

		}
		return milStatusAndDTC;
	}

	/**
	 * Fields are read by position: product info, IMEI, decimal serial number, firmware, config,
	 * ICCID, VIN and UDP protocol version. If there are fewer than eight fields or the serial
	 * number does not parse, the error is only logged, and the object comes back with the fields
	 * set before the failure.
	 */
	@DebugLog
	public static DeviceInfo getFormattedDeviceInfo(byte[] message) {

		DeviceInfo tempDeviceInfo = new DeviceInfo();

		try {
			String[] deviceInfoArr = new String(message).split(",");

			tempDeviceInfo.productInfo = deviceInfoArr[0];
			tempDeviceInfo.IMEI = deviceInfoArr[1];
			tempDeviceInfo.serialNumber = Long.parseLong(deviceInfoArr[2]);
			tempDeviceInfo.firmwareVersion = deviceInfoArr[3];
			tempDeviceInfo.configVersion = deviceInfoArr[4];
			tempDeviceInfo.iccID = deviceInfoArr[5];
			tempDeviceInfo.vin = deviceInfoArr[6];
			tempDeviceInfo.udpProtocolVersion = deviceInfoArr[7];

		} catch (Exception e) {
			FileLog.e(TAG, "Error occurred while setting device info data");
		}

		return tempDeviceInfo;
	}

	/**
	 * The hex distance is multiplied by 0.621371192, the kilometre-to-mile factor, and rounded:
	 * "64" (100) gives 62.
	 */
	public static DistanceMIL getFormattedDistanceMIL(byte[] message) throws NumberFormatException {
		DistanceMIL tempMilDistance = new DistanceMIL();
		tempMilDistance.value = Math.round(parseInteger(message, 16) * 0.621371192f);
		return tempMilDistance;
	}

	/**
	 * Same kilometre-to-mile conversion as getFormattedDistanceMIL: "C8" (200) gives round(124.27)
	 * = 124.
	 */
	public static DistanceCodesCleared getFormattedDistanceTraveledSinceCodesCleared(byte[] message) {
		DistanceCodesCleared tempDistanceTravelledSinceCodesCleared = new DistanceCodesCleared();
		tempDistanceTravelledSinceCodesCleared.value = Math.round(parseInteger(message, 16) * 0.621371192f);
		return tempDistanceTravelledSinceCodesCleared;
	}

	/**
	 * A*100/128 − 100 in integer arithmetic, so "80" (128) gives 0, "00" gives −100 and "FF" gives
	 * 199 − 100 = 99.
	 */
	public static EGR getFormattedEGRError(byte[] message) {
		EGR tempEgrError = new EGR();
		tempEgrError.value = ((parseInteger(message, 16)) * 100 / 128) - 100;
		return tempEgrError;
	}

	/**
	 * Same °C-to-°F conversion as the ambient temperature: "28" (40) gives 0 °C, which is 32 °F.
	 */
	public static EngineCoolantTemperature getFormattedEngineCoolantTemp(byte[] message) throws NumberFormatException {
		EngineCoolantTemperature tempEngineCoolantTemp = new EngineCoolantTemperature();
		tempEngineCoolantTemp.value = Math.round((parseInteger(message, 16) - 40) * 1.8f + 32);
		return tempEngineCoolantTemp;
	}

	/**
	 * Integer division by 20 drops the remainder: "0FA0" = 4000 gives 200, and "0FAF" = 4015 also
	 * gives 200.
	 */
	public static EngineFuelRate getFormattedEngineFuelRate(byte[] message) {
		EngineFuelRate tempEngineFuelRate = new EngineFuelRate();
		tempEngineFuelRate.value = parseInteger(message, 16) / 20;
		return tempEngineFuelRate;
	}

	/**
	 * Same integer percent of 255 as getFormattedAbsoluteLoadValue.
	 */
	public static EngineLoad getFormattedEngineLoad(byte[] message) {
		EngineLoad tempEngineLoad = new EngineLoad();
		tempEngineLoad.value = ((parseInteger(message, 16)) * 100) / 255;
		return tempEngineLoad;
	}

	public static EngineOilTemperature getFormattedEngineOilTemperature(byte[] message) {
		EngineOilTemperature tempEngineOilTemperature = new EngineOilTemperature();
		tempEngineOilTemperature.value = Math.round(((parseInteger(message, 16) - 40) * 1.8f) + 32);
		return tempEngineOilTemperature;
	}

	/**
	 * "NR", "NA" and empty text are rejected with a generic Exception before any parsing.
	 * Otherwise the hex value is divided by 4 with integer division: "1AF8" = 6904 gives 1726.
	 */
	public static EngineRPM getFormattedEngineRPM(byte[] message) throws Exception {
		String data = new String(message);
		if(data.equals("NR")||data.equals("NA")||data.equals(""))
		{	throw new Exception("RPM Not Reported");
		}
		EngineRPM tempEngineRpm = new EngineRPM();
		tempEngineRpm.value = parseInteger(message, 16) / 4;
		return tempEngineRpm;
	}

	public static EngineRunTime getFormattedEngineRunTime(byte[] message) throws NumberFormatException {
		EngineRunTime tempEngineRunTime = new EngineRunTime();
		tempEngineRunTime.value = parseInteger(message, 16);
		return tempEngineRunTime;
	}

	/**
	 * Dividing by 4.0 keeps the fraction: "0065" (101) gives 25.25.
	 */
	public static EvapSystemVaporPressure getFormattedEvapSystemVaporPressure(byte[] message) {
		EvapSystemVaporPressure tempEvapSystemVaporPressure = new EvapSystemVaporPressure();
		tempEvapSystemVaporPressure.value = parseInteger(message, 16) / 4.0;
		return tempEvapSystemVaporPressure;
	}

	/**
	 * Integer percent of 255, as for the engine load.
	 */
	public static EvaporativePurge getFormattedEvaporativePurge(byte[] message) {
		EvaporativePurge tempEvaporativePurge = new EvaporativePurge();
		tempEvaporativePurge.value = parseInteger(message, 16) * 100 / 255;
		return tempEvaporativePurge;
	}

	/**
	 * 2·A/65536 in float: "8000" (32768) gives 1.0, and "4000" gives 0.5.
	 */
	public static FuelAirCommandedEquivalenceRatio getFormattedFuelAirCommandedEquivalenceRatio(byte[] message) {
		FuelAirCommandedEquivalenceRatio tempFuelAirCommandedEquivalenceRatio = new FuelAirCommandedEquivalenceRatio();
		tempFuelAirCommandedEquivalenceRatio.value = 2f * parseInteger(message, 16) / 65536f;
		return tempFuelAirCommandedEquivalenceRatio;
	}

	/**
	 * Eight hex digits are read as four bytes, byte4 being the most significant. The top two bytes
	 * give the equivalence ratio 2·(b4·256+b3)/65536, and the bottom two give (b2·256+b1)/256 −
	 * 128. "80008000" gives ratio 1.0 and 128 − 128 = 0.0.
	 */
	public static FuelairCurrentOxygenSensor getFormattedFuelAirCurrentOxygenSensor(byte[] message) {
		FuelairCurrentOxygenSensor tempFuelAirCurrentOxygenSensor = new FuelairCurrentOxygenSensor();
		long integer = Long.parseLong(new String(message), 16);
		long byte4 = (integer >>> 8 >>> 8 >>> 8) & 0xFF;
		long byte3 = (integer >>> 8 >>> 8) & 0xFF;
		long byte2 = (integer >>> 8) & 0xFF;
		long byte1 = (integer & 0xFF);
		tempFuelAirCurrentOxygenSensor.fuelAirEquivalenceRatio = 2L * (byte4 * 256 + byte3) / 65536.0;
		tempFuelAirCurrentOxygenSensor.current = (byte2 * 256 + byte1) / 256.0 - 128.0;
		return tempFuelAirCurrentOxygenSensor;
	}

	/**
	 * Byte split as in the current variant, but the low two bytes scale to 8·(b2·256+b1)/65536:
	 * "80008000" gives ratio 1.0 and 4.0.
	 */
	public static FuelairVoltageOxygenSensor getFormattedFuelAirVoltageOxygenSensor(byte[] message) {
		FuelairVoltageOxygenSensor tempFuelAirVoltageOxygenSensor = new FuelairVoltageOxygenSensor();
		long integer = Long.parseLong(new String(message), 16);
		long byte4 = (integer >>> 8 >>> 8 >>> 8) & 0xFF;
		long byte3 = (integer >>> 8 >>> 8) & 0xFF;
		long byte2 = (integer >>> 8) & 0xFF;
		long byte1 = (integer & 0xFF);
		tempFuelAirVoltageOxygenSensor.fuelAirEquivalenceRatio = 2 * (byte4 * 256 + byte3) / 65536.0;
		tempFuelAirVoltageOxygenSensor.voltage = 8 * (byte2 * 256 + byte1) / 65536.0;
		return tempFuelAirVoltageOxygenSensor;
	}

	/**
	 * Integer percent of 255: "7F" (127) gives 12700 / 255 = 49.
	 */
	public static FuelLevel getFormattedFuelLevel(byte[] message) throws NumberFormatException {
		FuelLevel tempFuelLevel = new FuelLevel();
		tempFuelLevel.currentFuelLevel = (parseInteger(message, 16) * 100 / 255);
		return tempFuelLevel;
	}

	/**
	 * Hex value times 3: "64" gives 300.
	 */
	public static FuelPressure getFormattedFuelPressure(byte[] message) {
		FuelPressure tempFuelPressure = new FuelPressure();
		tempFuelPressure.value = parseInteger(message, 16) * 3;
		return tempFuelPressure;
	}

	/**
	 * Hex value times 10: "01F4" (500) gives 5000.
	 */
	public static FuelRailGaugePressure getFormattedFuelRailGaugePressure(byte[] message) throws NumberFormatException {
		FuelRailGaugePressure tempFuelRailGaugePressure = new FuelRailGaugePressure();
		tempFuelRailGaugePressure.value = parseInteger(message, 16) * 10;
		return tempFuelRailGaugePressure;
	}

	/**
	 * Hex value times 0.079 in double: "03E8" (1000) gives about 79.0.
	 */
	public static FuelRailPressure getFormattedFuelRailPressure(byte[] message) throws NumberFormatException {
		FuelRailPressure tempFuelRailPressure = new FuelRailPressure();
		tempFuelRailPressure.value = parseInteger(message, 16) * 0.079;
		return tempFuelRailPressure;
	}

	/**
	 * The low byte goes to system2 and any higher bits to system1: "0200" gives system1 = 2 and
	 * system2 = 0, while a single byte "02" gives system1 = 0 and system2 = 2.
	 */
	public static FuelSystem getFormattedFuelSystem(byte[] message) {
		FuelSystem tempFuelSystem = new FuelSystem();
		int byte12 = parseInteger(message, 16);
		tempFuelSystem.system2 = byte12 & 0xFF;
		tempFuelSystem.system1 = byte12 >>> 8;
		return tempFuelSystem;
	}

	/**
	 * A/1.28 − 100 in double: "80" (128) gives 0.0, "00" gives −100.0, and "FF" gives about 99.2.
	 */
	public static FuelTrim getFormattedFuelTrim(byte[] message) {
		FuelTrim tempFuelTrim = new FuelTrim();
		tempFuelTrim.value = parseInteger(message, 16) / 1.28 - 100.0;
		return tempFuelTrim;
	}

	public static FuelType getFormattedFuelType(byte[] message) throws NumberFormatException {
		FuelType tempFuelType = new FuelType();
		tempFuelType.value = parseInteger(message, 16);
		return tempFuelType;
	}

	/**
	 * Three comma fields of decimal text: latitude and longitude are divided by 10,000,000 and
	 * course by 100,000, so "123456789" gives about 12.345679 in float precision. Fewer than three
	 * fields throws ArrayIndexOutOfBoundsException.
	 */
	@DebugLog
	public static GPS getFormattedGPS(byte[] message) throws Exception {
		GPS tempGPS = new GPS();
		String[] gpsArr = new String(message).split(",");
		
		tempGPS.latitude = (Float.parseFloat(gpsArr[0])/10000000);
		tempGPS.longitude = Float.parseFloat(gpsArr[1])/10000000;
		tempGPS.cog = Float.parseFloat(gpsArr[2])/100000;
		return tempGPS;
	}

	/**
	 * Each byte becomes two uppercase hex digits and a space, negative bytes formatted as
	 * unsigned: {0x0A, (byte) 0xFF} gives "0A FF " with a trailing space. Null or empty input
	 * gives null.
	 */
	public static String getFormattedHexData(byte[] bytes) {
		if (bytes == null || bytes.length <= 0)
			return null;

		StringBuilder builder = new StringBuilder(bytes.length);
		for (byte b : bytes)
			builder.append(String.format("%02X ", b));
		return builder.toString();

	}

	/**
	 * Same as getFormattedHexData without the spaces: {0x0A, (byte) 0xFF} gives "0AFF".
	 */
	public static String getFormattedHexDataNoSpace(byte[] bytes) {
		if (bytes == null || bytes.length <= 0)
			return null;

		StringBuilder builder = new StringBuilder(bytes.length);
		for (byte b : bytes)
			builder.append(String.format("%02X", b));
		return builder.toString();

	}

	/**
	 * Integer percent of 255: "CC" (204) gives 80.
	 */
	public static HybridBatteryPackRemainingLife getFormattedHybridBatteryPackRemainingLife(byte[] message)
			throws NumberFormatException {
		HybridBatteryPackRemainingLife batteryPackRemainingLife = new HybridBatteryPackRemainingLife();
		batteryPackRemainingLife.value = ((parseInteger(message, 16) * 100) / 255);
		return batteryPackRemainingLife;
	}

	/**
	 * Same °C-to-°F conversion as the other temperatures: "3C" (60) gives 20 °C, which is 68 °F.
	 */
	public static IntakeAirTemperature getFormattedIntakeAirTemp(byte[] message) throws NumberFormatException {
		IntakeAirTemperature tempIntakeAirTemp = new IntakeAirTemperature();
		tempIntakeAirTemp.value = Math.round(((parseInteger(message, 16) - 40) * 1.8f) + 32);
		return tempIntakeAirTemp;
	}

	public static IntakeManifoldPressure getFormattedIntakeManifoldPressure(byte[] message) {
		IntakeManifoldPressure tempIntakeManifoldPressure = new IntakeManifoldPressure();
		tempIntakeManifoldPressure.value = parseInteger(message, 16);
		return tempIntakeManifoldPressure;
	}

	/**
	 * Integer division by 100 drops the fraction: "2710" = 10000 gives 100, and "2737" = 10039
	 * also gives 100.
	 */
	public static MAFRate getFormattedMAFRate(byte[] message) throws NumberFormatException {
		MAFRate tempMAFRate = new MAFRate();
		tempMAFRate.value = parseInteger(message, 16) / 100;
		return tempMAFRate;
	}

	/**
	 * Only the most significant of the four bytes is used: its top bit sets checkEngineLightOn and
	 * its low seven bits give the DTC count. "83076500" gives byte 0x83, so the light is on with 3
	 * codes. Input shorter than eight hex digits leaves that byte 0.
	 */
	public static MonitorStatus getFormattedMonitorStatus(byte[] message) {
		MonitorStatus tempMonitorStatus = new MonitorStatus();
		long integer = Long.parseLong(new String(message), 16);
		long byte4 = (integer >>> 8 >>> 8 >>> 8) & 0xFF;

		tempMonitorStatus.checkEngineLightOn = ((byte4 & 0x80) > 0);
		tempMonitorStatus.numberOfDtcFlagged = (int) (byte4 & 0x7F);

		return tempMonitorStatus;
	}

	public static OBDStandard getFormattedOBDStandard(byte[] message) {
		OBDStandard tempOBDStandard = new OBDStandard();
		tempOBDStandard.value = parseInteger(message, 16);
		return tempOBDStandard;
	}

	/**
	 * The high byte is stored as the voltage and divided by 200, and the low byte is the trim. A
	 * low byte of 0xFF gives null instead of an object. Otherwise the trim becomes B*100/128 −
	 * 100, so 0x80 gives 0.
	 */
	public static OxygenSensor getFormattedOxygenSensor(byte[] message) {
		OxygenSensor tempOxygenSensor = new OxygenSensor();
		int bytes = parseInteger(message, 16);
		tempOxygenSensor.voltage = (bytes >>> 8 & 0xff);
		tempOxygenSensor.voltage /= 200;
		tempOxygenSensor.shortTrimFuelTrim = (bytes & 0xff);
		if (tempOxygenSensor.shortTrimFuelTrim == 255) {
			return null;
		}
		tempOxygenSensor.shortTrimFuelTrim = tempOxygenSensor.shortTrimFuelTrim * 100 / 128 - 100;
		return tempOxygenSensor;
	}

	/**
	 * Each of the eight low bits flags one sensor: bits 0–3 are bank 1 sensors 1–4 and bits 4–7
	 * are bank 2. "13" (0b00010011) sets bank1 sensor1, bank1 sensor2 and bank2 sensor1.
	 */
	public static OxygenSensorsPresent getFormattedOxygenSensorsPresent(byte[] message) {
		OxygenSensorsPresent tempOxygenSensorsPresent = new OxygenSensorsPresent();
		long byte1 = Long.parseLong(new String(message), 16);
		tempOxygenSensorsPresent.bank1_sensor1 = ((byte1 & 0x01) > 0);
		tempOxygenSensorsPresent.bank1_sensor2 = ((byte1 & 0x02) > 0);
		tempOxygenSensorsPresent.bank1_sensor3 = ((byte1 & 0x04) > 0);
		tempOxygenSensorsPresent.bank1_sensor4 = ((byte1 & 0x08) > 0);
		tempOxygenSensorsPresent.bank2_sensor1 = ((byte1 & 0x10) > 0);
		tempOxygenSensorsPresent.bank2_sensor2 = ((byte1 & 0x20) > 0);
		tempOxygenSensorsPresent.bank2_sensor3 = ((byte1 & 0x40) > 0);
		tempOxygenSensorsPresent.bank2_sensor4 = ((byte1 & 0x80) > 0);
		return tempOxygenSensorsPresent;
	}

	/**
	 * Bits are taken in pairs, one pair per bank: bits 0–1 are bank 1, bits 2–3 bank 2, bits 4–5
	 * bank 3 and bits 6–7 bank 4. "C1" sets bank1 sensor1, bank4 sensor1 and bank4 sensor2.
	 */
	public static OxygenSensorsPresent_4Banks getFormattedOxygenSensorsPresent_4Banks(byte[] message) {
		OxygenSensorsPresent_4Banks tempOxygenSensorsPresent_4Banks = new OxygenSensorsPresent_4Banks();
		long byte1 = Long.parseLong(new String(message), 16);
		tempOxygenSensorsPresent_4Banks.bank1_sensor1 = ((byte1 & 0x01) > 0);
		tempOxygenSensorsPresent_4Banks.bank1_sensor2 = ((byte1 & 0x02) > 0);

		tempOxygenSensorsPresent_4Banks.bank2_sensor1 = ((byte1 & 0x04) > 0);
		tempOxygenSensorsPresent_4Banks.bank2_sensor2 = ((byte1 & 0x08) > 0);

		tempOxygenSensorsPresent_4Banks.bank3_sensor1 = ((byte1 & 0x10) > 0);
		tempOxygenSensorsPresent_4Banks.bank3_sensor2 = ((byte1 & 0x20) > 0);

		tempOxygenSensorsPresent_4Banks.bank4_sensor1 = ((byte1 & 0x40) > 0);
		tempOxygenSensorsPresent_4Banks.bank4_sensor2 = ((byte1 & 0x80) > 0);

		return tempOxygenSensorsPresent_4Banks;
	}

	/**
	 * Dividing by 255.0 keeps the fraction, unlike the integer throttle position: "80" gives about
	 * 50.196.
	 */
	public static RelativeThrottlePosition getFormattedRelativeThrottlePosition(byte[] message) {
		RelativeThrottlePosition tempRelativeThrottlePosition = new RelativeThrottlePosition();
		tempRelativeThrottlePosition.value = (float) (parseInteger(message, 16) * 100 / 255.0);
		return tempRelativeThrottlePosition;
	}

	/**
	 * The hex km/h value is scaled by 0.621371192 and rounded: "64" (100) gives 62.
	 */
	public static VehicleSpeed getFormattedSpeed(byte[] message) throws NumberFormatException {
		VehicleSpeed tempSpeed = new VehicleSpeed();
		tempSpeed.value = Math.round(parseInteger(message, 16) * 0.621371192f);
		return tempSpeed;
	}

	public static ArrayList<TPMS> getFormattedTPMS(byte[] message) {
		ArrayList<TPMS> tpmsList = new ArrayList<>();
		String[] tpmsArr = new String(message).split(",");
		// Each tyre uses four fields: id, voltage, pressure and temperature. A trailing
		// group of fewer than four fields is ignored.
		for (int i = 0; i < tpmsArr.length / 4; i++) {
			String id = tpmsArr[i * 4];
			// Battery voltage is 1.22 plus a hundredth of the field, so "150" gives 2.72.
			float voltage = (float) (1.22 + 0.01 * Float.parseFloat(tpmsArr[i * 4 + 1]));
			// The product is truncated toward zero by the int cast: a field of 100 gives 100 ×
			// 0.1450377… × 1.572 × 2 ≈ 45.6, stored as 45.
			int pressure = (int) ((Integer.parseInt(tpmsArr[i * 4 + 2])) * 0.14503773773020923 * 1.572 * 2);
			// byteValue wraps the number into a signed byte before the °F conversion, so "25"
			// gives 77 but "250" becomes −6 and gives (int) 21.2 = 21.
			int temperature = (int) ((Integer.valueOf(tpmsArr[i * 4 + 3]).byteValue()) * 1.8 + 32);
			TPMS tpms = new TPMS(id, voltage, pressure, temperature);
			tpmsList.add(tpms);
		}
		return tpmsList;
	}

	/**
	 * Integer percent of 255, truncated: "80" gives 50.
	 */
	public static ThrottlePosition getFormattedThrottlePosition(byte[] message) {
		ThrottlePosition tempThrottlePosition = new ThrottlePosition();
		tempThrottlePosition.value = (parseInteger(message, 16) * 100) / 255;
		return tempThrottlePosition;
	}

	public static TimeRunWithMilOn getFormattedTimeRunWithMilOn(byte[] message) throws NumberFormatException {
		TimeRunWithMilOn tempTimeRunWithMIL = new TimeRunWithMilOn();
		tempTimeRunWithMIL.value = parseInteger(message, 16);
		return tempTimeRunWithMIL;
	}

	public static TimeSinceTroubleCodesCleared getFormattedTimeSinceTroubleCodesCleared(byte[] message)
			throws NumberFormatException {
		TimeSinceTroubleCodesCleared tempTimeSinceDTCsCleared = new TimeSinceTroubleCodesCleared();
		tempTimeSinceDTCsCleared.value = parseInteger(message, 16);
		return tempTimeSinceDTCsCleared;
	}

	/**
	 * Integer A/2 − 64: "80" (128) gives 0, "00" gives −64, and "FF" gives 127 − 64 = 63.
	 */
	public static TimingAdvance getFormattedTimingAdvance(byte[] message) {
		TimingAdvance timingAdvance = new TimingAdvance();
		timingAdvance.value = (parseInteger(message, 16) / 2) - 64;
		return timingAdvance;
	}

	public static WarmUps getFormattedWarmUpsSinceCodesCleared(byte[] message) {
		WarmUps tempWarmUpsSinceCodesCleared = new WarmUps();
		tempWarmUpsSinceCodesCleared.value = parseInteger(message, 16);
		return tempWarmUpsSinceCodesCleared;
	}

	/**
	 * Fields 10–13 hold the PID ID as an int and three fuel-consumed amounts parsed as doubles.
	 */
	public static FuelConsumedEvent getFuelConsumedEvent(byte[] message) {

		FuelConsumedEvent event = new FuelConsumedEvent();

		String[] udpData = getUDPData(message);

		event.udpMessageHeader = getUDPMessageHeader(udpData);

		event.pidID = Integer.parseInt(udpData[10]);
		event.gasolineFuelConsumed = Double.parseDouble(udpData[11]);
		event.dieselFuelConsumed = Double.parseDouble(udpData[12]);
		event.propaneFuelConsumed = Double.parseDouble(udpData[13]);

		return event;
	}

	/**
	 * Fields 10–22 are all decimal ints except the trip distance in field 21, which is parsed as a
	 * float. None of the speeds here is rescaled, unlike those in the hard-acceleration, braking
	 * and trip-end events.
	 */
	public static GPSEvent getGPSEvent(String[] udpData) {
		GPSEvent event = new GPSEvent();
		event.udpMessageHeader = getUDPMessageHeader(udpData);
		event.speedOverGround = Integer.parseInt(udpData[10]);
		event.courseOverGround = Integer.parseInt(udpData[11]);
		event.satellitesInView = Integer.parseInt(udpData[12]);
		event.odoStatus = Integer.parseInt(udpData[13]);
		event.fixQuality = Integer.parseInt(udpData[14]);
		event.triggerReason = Integer.parseInt(udpData[15]);
		event.hdop = Integer.parseInt(udpData[16]);
		event.height = Integer.parseInt(udpData[17]);
		event.obdSpeed = Integer.parseInt(udpData[18]);
		event.obdMaxSpeed = Integer.parseInt(udpData[19]);
		event.obdAverageSpeed = Integer.parseInt(udpData[20]);
		event.tripDistance = Float.parseFloat(udpData[21]);
		event.tripIdlingTime = Integer.parseInt(udpData[22]);
		return event;
	}

	/**
	 * Each of the three speed fields is multiplied by 0.621371 and rounded, so 100 gives 62 and 50
	 * gives 31.
	 */
	public static HardAccelerationData getHardAccelData(byte[] message) {
		HardAccelerationData hardAccelerationData = new HardAccelerationData();

		String[] udpData = getUDPData(message);

		hardAccelerationData.udpMessageHeader = getUDPMessageHeader(udpData);

		hardAccelerationData.initialSpeed = Math.round(Integer.parseInt(udpData[10]) * 0.621371f);
		hardAccelerationData.finalSpeed = Math.round(Integer.parseInt(udpData[11]) * 0.621371f);
		hardAccelerationData.maxAcceleration = Math.round(Integer.parseInt(udpData[12]) * 0.621371f);
		return hardAccelerationData;
	}

	/**
	 * Same scaling as getHardAccelData, for braking: 80 gives round(49.7) = 50.
	 */
	public static HardBrakingData getHardBrakingData(byte[] message) {
		HardBrakingData hardBreaking = new HardBrakingData();

		String[] udpData = getUDPData(message);

		hardBreaking.udpMessageHeader = getUDPMessageHeader(udpData);

		hardBreaking.initialSpeed = Math.round(Integer.parseInt(udpData[10]) * 0.621371f);
		hardBreaking.finalSpeed = Math.round(Integer.parseInt(udpData[11]) * 0.621371f);
		hardBreaking.maxBraking = Math.round(Integer.parseInt(udpData[12]) * 0.621371f);
		return hardBreaking;
	}
	
	/**
	 * Start time and duration in fields 10–11 are parsed as decimal with Integer.valueOf, which
	 * throws NumberFormatException on bad text.
	 */
	public static IdlingData getIdlingData(byte[] message) throws Exception {

		IdlingData idlingData = new IdlingData();
		
		String[] udpData = getUDPData(message);

		idlingData.udpMessageHeader = getUDPMessageHeader(udpData);

		idlingData.startTime = Integer.valueOf(udpData[10]);
		idlingData.duration = Integer.valueOf(udpData[11]);

		return idlingData;
	}

	/**
	 * Event type, trigger value and maximum value from fields 10–12, as decimal ints.
	 */
	public static ImpactEvent getImpactEvent(byte[] message) {
		ImpactEvent impactData = new ImpactEvent();

		String[] udpData = getUDPData(message);

		impactData.udpMessageHeader = getUDPMessageHeader(udpData);

		impactData.eventType = Integer.parseInt(udpData[10]);
		impactData.triggerValue = Integer.parseInt(udpData[11]);
		impactData.maximumValue = Integer.parseInt(udpData[12]);

		return impactData;
	}

	/**
	 * The three distances in fields 12–14 are scaled by 0.621371 and rounded, so 100 gives 62. The
	 * status, count and three times are kept as parsed.
	 */
	public static MILEvent getMILInfoEvent(byte[] message) {

		MILEvent event = new MILEvent();
		String[] udpData = getUDPData(message);

		event.udpMessageHeader = getUDPMessageHeader(udpData);

		event.milStatus = Integer.parseInt(udpData[10]);
		event.dtcCount = Integer.parseInt(udpData[11]);
		event.milDistance = Math.round(Integer.parseInt(udpData[12]) * 0.621371f);
		event.clrDistance = Math.round(Integer.parseInt(udpData[13]) * 0.621371f);
		event.deviceTripDistance = Math.round(Integer.parseInt(udpData[14]) * 0.621371f);
		event.milTime = Integer.parseInt(udpData[15]);
		event.clrTime = Integer.parseInt(udpData[16]);
		event.deviceTriptime = Integer.parseInt(udpData[17]);
		return event;
	}

	/**
	 * Splits a frame on commas into at most five parts. The scan starts at index 1, so the first
	 * part is at least one byte long, and it stops once four parts are collected, so commas in the
	 * payload stay in it. "2,1,5,3,a,b" gives "2", "1", "5", "3" and "a,b".
	 */
	public static Message getMessageFromBytes(byte[] messageBytes) {
		List<byte[]> listBytes = new ArrayList<byte[]>();

		Message message = new Message();
		int partStart = 0;

		for (int i = 1; i < messageBytes.length && listBytes.size() < 4; i++) {

			if (COMMA == messageBytes[i]) {
				listBytes.add(Arrays.copyOfRange(messageBytes, partStart, i));
				partStart = i + 1;
			}
		}

		// Add the final parameter which has all the actual data
		listBytes.add(Arrays.copyOfRange(messageBytes, partStart, messageBytes.length));

		// A frame with fewer than two commas, such as "2,1", cannot fill the three header fields,
		// so it is logged as hex and null is returned.
		if (listBytes.size() < 3) {
			Log.e(TAG, "Invalid message data. Need at least 3 parts. Data:");
			Log.e(TAG, MessageFormatter.getFormattedHexData(messageBytes));
			return null;
		} else {
			// Each header part is decimal text, and text that does not parse becomes -1 through
			// parseIntFromMessageBytes instead of throwing.
			message.channelID = parseIntFromMessageBytes(listBytes.get(0));
			message.request_response = parseIntFromMessageBytes(listBytes.get(1));
			message.commandID = parseIntFromMessageBytes(listBytes.get(2));

			// if we have more than header parts. then we should have a message
			// and object or at least length of it
			if (listBytes.size() > 3) {

				// For this channel the field count is the number of parts after the header, 1 or 2
				// here, and the payload is copied from offset 6 no matter where the commas fall.
				// That offset lines up with the fourth part only when each header field is one
				// character long, as in "9,1,2,…".
				if (message.channelID == MessageProcessor.CUSTOMIZATION_CHANNEL_ID) {
					message.numberOfFields = listBytes.size() - 3;
					message.messageBytes = Arrays.copyOfRange(messageBytes, 6,
							messageBytes.length);
				}

				else if (message.channelID == MessageProcessor.TCP_CHANNEL_ID || message.channelID == MessageProcessor.UDP_CHANNEL_ID
						|| (message.channelID == MessageProcessor.FTP_CHANNEL_ID && message.request_response == 5)) {
					// TCP and UDP channels, and the FTP channel only when request_response is 5,
					// come here. A frame of six bytes or fewer leaves numberOfFields and
					// messageBytes at their defaults.
					if (messageBytes.length > 6) {

						// For these channels byte 6 holds the field count as an unsigned byte
						// (0xFF reads as 255), and the payload starts at offset 8. If the buffer
						// is only 7 or 8 bytes long, the payload is an empty array.
						message.numberOfFields = (messageBytes[6] & 0xFF);

						message.messageBytes = Arrays.copyOfRange(messageBytes, Math.min(8, messageBytes.length),
								messageBytes.length);
					}

				}

				else {
					// For any other channel the fourth part is a decimal field count. The fifth
					// part becomes the payload only when that count is positive and a fifth part
					// exists; otherwise messageBytes keeps its default.
					message.numberOfFields = parseIntFromMessageBytes(listBytes.get(3));
					if (message.numberOfFields > 0) {
						if (listBytes.size() > 4) {
							message.messageBytes = listBytes.get(4);
						}
					}

				}

			}

		}

		return message;
	}

	/**
	 * Only two fields after the header: the device count in field 10 and a flag in field 11.
	 */
	public static TPMSEvent getTPMSEvent(String[] udpData) {
		TPMSEvent event = new TPMSEvent();

		event.udpMessageHeader = getUDPMessageHeader(udpData);

		event.numberOfDevices = Integer.parseInt(udpData[10]);
		event.flag = Integer.parseInt(udpData[11]);
		return event;
	}

	/**
	 * Fields 10–24 follow the header. Maximum and average speed are scaled by 0.621371 and
	 * rounded, the distance in field 18 is scaled the same way as a double without rounding (100.0
	 * gives 62.1371), and the other fields are stored as parsed.
	 */
	public static TripEnd getTripEnd(byte[] message) {

		TripEnd tripEnd = new TripEnd();

		String[] udpData = getUDPData(message);

		tripEnd.udpMessageHeader = getUDPMessageHeader(udpData);

		tripEnd.hardAccelerationCounts = Integer.parseInt(udpData[10]);
		tripEnd.hardBreakingCounts = Integer.parseInt(udpData[11]);
		tripEnd.highSpeedEventCounts = Integer.parseInt(udpData[12]);
		tripEnd.highSpeedDuration = Integer.parseInt(udpData[13]);
		tripEnd.tripTime = Integer.parseInt(udpData[14]);
		tripEnd.tripIdleTime = Integer.parseInt(udpData[15]);
		tripEnd.maxSpeed = Math.round(Integer.parseInt(udpData[16]) * 0.621371f);
		tripEnd.averageSpeed = Math.round(Integer.parseInt(udpData[17]) * 0.621371f);
		tripEnd.distanceTravelled = Double.parseDouble(udpData[18]) * 0.621371;
		tripEnd.calculatedFuelConsumed = Double.parseDouble(udpData[19]);
		tripEnd.cumulativeRunningTime = Integer.parseInt(udpData[20]);
		tripEnd.cumulativeIdleTime = Integer.parseInt(udpData[21]);
		tripEnd.criticalSpeedEventCounts = Integer.parseInt(udpData[22]);
		tripEnd.criticalSpeedDuration = Integer.parseInt(udpData[23]);
		tripEnd.consumedAir = Float.parseFloat(udpData[24]);
		return tripEnd;
	}

	/**
	 * VIN and IMEI are kept as text; the trip number and MIL status are decimal ints.
	 */
	public static TripStart getTripStart(byte[] message) {

		TripStart tripStart = new TripStart();

		String[] udpData = getUDPData(message);
		tripStart.udpMessageHeader = getUDPMessageHeader(udpData);

		tripStart.vin = udpData[10];
		tripStart.imei = udpData[11];
		tripStart.tripNumber = Integer.parseInt(udpData[12]);
		tripStart.milStatus = Integer.parseInt(udpData[13]);
		return tripStart;
	}

	/**
	 * Builds a new parser for each call, takes only the first payload entry it returns and splits
	 * it on commas. Fields 0–9 are the header read by getUDPMessageHeader, and event fields start
	 * at index 10.
	 */
	public static String[] getUDPData(byte[] message) {
		UDPMobileParser udpMobileParser = new UDPMobileParser();
		return udpMobileParser.startUDPParser(message).getPayloadData().get(0).split(",");
	}

	/**
	 * Reads the ten header fields in order as int, text, int, int, float, float and four ints.
	 * Fewer than ten fields throws ArrayIndexOutOfBoundsException, and a field that does not parse
	 * throws NumberFormatException.
	 */
	public static UDPMessageHeader getUDPMessageHeader(String[] udpData) {
		return new UDPMessageHeader(Integer.parseInt(udpData[0]), udpData[1],
				Integer.parseInt(udpData[2]), Integer.parseInt(udpData[3]), Float.parseFloat(udpData[4]),
				Float.parseFloat(udpData[5]), Integer.parseInt(udpData[6]), Integer.parseInt(udpData[7]),
				Integer.parseInt(udpData[8]), Integer.parseInt(udpData[9]));
	}

	/**
	 * Linear search over the half-open range [start, end) for the first matching byte, returning
	 * -1 if none is found. An end past the array length throws ArrayIndexOutOfBoundsException once
	 * the search runs past the last byte.
	 */
	public static int indexOf(byte[] arr, byte search, int start, int end) {
		for (int i = start; i < end; i++) {
			if (arr[i] == search) {

				return i;
			}

		}

		return -1;

	}

	/**
	 * True when the second comma field starts with "BLEAP", ignoring case, so "x,bleap01" matches.
	 * Input with no comma throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean isBleap(byte[] data) {
		String[] dataContents = new String(data).split(",");
		return dataContents[1].toUpperCase().startsWith("BLEAP");
	}

	/**
	 * Null is handled here and gives -1 without parsing. Any other bytes are read as decimal text,
	 * and text that does not parse also gives -1.
	 */
	public static int parseIntFromMessageBytes(byte[] data) {
		return data == null ? -1 : parseInteger(new String(data), 10);
	}

	/**
	 * Decimal parse that gives -1 for text that does not parse.
	 */
	public static int parseIntFromString(String data) {
		return parseInteger(data, 10);
	}

	/**
	 * A null array becomes -1 via the caught NullPointerException. Text that does not parse, such
	 * as "NA" for a reading the vehicle does not report, throws NumberFormatException, so the PID
	 * formatters that scale the result give no computed value for it (the data handlers then pass
	 * the raw bytes on, as for any formatter that throws).
	 */
	public static int parseInteger(byte[] data, int radix) {
		try {
			return Integer.parseInt(new String(data), radix);
		} catch (NullPointerException e) {
			FileLog.e(TAG, "Null Pointer Exception in parsing Integer", e);
		}
		return -1;
	}

	/**
	 * The decimal code is padded to a 16-bit binary string before it is cut into fields, so 32903
	 * (0x8087) reads as "10", "00" and 0x087 and gives "B0087". A value above 65535 gives a longer
	 * binary string, and the letter and digit are then taken from its top bits.
	 */
	public static String parseUDPDtc(String dtc) {
		String dtcValueString = "";
		String tempDtc = "";

		// Binary string
		tempDtc = StringUtils.leftPad(Integer.toBinaryString(Integer.valueOf(dtc)), 16, '0');

		// First 2 bits select the system letter
		String code1 = tempDtc.substring(0, 2);

		switch (code1) {
		case "00":
			dtcValueString += "P";
			break;

		case "01":
			dtcValueString += "C";
			break;

		case "10":
			dtcValueString += "B";
			break;

		case "11":
			dtcValueString += "U";
			break;

		default:
			dtcValueString += "";
			break;
		}

		// Next 2 bits give the first digit
		String code2 = tempDtc.substring(2, 4);
		// Two bits can only be 0–3, so this always appends one digit from "0" to "3".
		dtcValueString += Integer.toString(Integer.parseInt(code2, 2), 16);

		// Remaining bits give the rest of the code in hex
		String code3 = tempDtc.substring(4);

		// The remaining 12 bits are written as three lowercase hex digits, leading zeros kept. For
		// 4865 they are 0x301, so the full result is "P1301"; 0x087 gives "P0087".
		dtcValueString += String.format("%03x", Integer.parseInt(code3, 2));

		return dtcValueString;
	}

	/**
	 * The decimal text is scaled by 0.621371192 and rounded: "1000" gives 621. Null or text that
	 * does not parse arrives as -1 and gives round(-0.62) = -1.
	 */
	public static int processOdometer(byte[] message) {
		return Math.round(parseIntFromMessageBytes(message) * 0.621371192f);
	}

	/**
	 * Treats the numbers as one bit string, most significant bit first, and returns the 1-based
	 * position of each set bit. "4026531840" gives 1, 2, 3 and 4, and a second number's bits give
	 * positions 33–64. Empty or non-numeric fields throw NumberFormatException, and when no bit is
	 * set the result is null rather than an empty list.
	 */
	public static ArrayList<Integer> processPids(byte[] message) {
		StringBuilder binaryPIDs = new StringBuilder();
		String pidsValue = "";
		String pidList = "";
		ArrayList<Integer> pidArr = null;
		pidList = new String(message);
		String[] messageArray = pidList.split(",");
		for (int i = 0; i < messageArray.length; i++) {
			// Each comma-separated decimal number becomes eight lowercase hex digits, leading zeros
			// kept, and the pieces are joined in order. For example, "4026531840" becomes "f0000000".
			pidsValue += String.format("%08x", Long.parseLong(messageArray[i]));
		}
		// Every character from %08x is a lowercase hex digit, so each one maps to four bits and
		// none maps to null.
		for (int i = 0; i < pidsValue.length(); i++) {
			binaryPIDs.append(hexCharacterToBinary(pidsValue.charAt(i)));
		}
		String pidAsBinary = binaryPIDs.toString();
		pidArr = new ArrayList<>();
		int index = 0;
		// index always equals i, so a set bit at string position i records PID number i + 1.
		for (int i = 0; i < pidAsBinary.length(); i++) {
			if (pidAsBinary.charAt(i) == '1') {
				pidArr.add(index + 1);
			}
			index++;
		}
		if (pidArr.size() < 1) {
			return null;

		} else {
			return pidArr;
		}
	}

	/**
	 * The bytes are decoded with the platform default charset and returned unchanged.
	 */
	public static String processVin(byte[] message) {
		return new String(message);
	}

	/**
	 * Converts a single byte to an integer. Not to be confused with text which
	 * is parsed as hex.
	 */
	public static int byteToInt(byte b) {
		// Wrapping the byte in a one-element array reuses the 0xFF mask, so the result is 0–255:
		// (byte) -1 gives 255.
		return byteToInt(new byte[] { b });
	}

	/**
	 * Integer.parseInt throws NumberFormatException both for text that is not a number and for
	 * null, so both are logged and give -1. A real "-1" in the text cannot be told apart from a
	 * failed parse.
	 */
	public static int parseInteger(String data, int radix) {
		int retVal = -1;

		try {
			retVal = Integer.parseInt(data, radix);
		} catch (NumberFormatException e) {
			FileLog.e(TAG, "failed to parse as Integer", e);
		}

		return retVal;
	}

	/**
	 * Same fault-field layout as the byte-array getDeviceHealthEvent, for an already split record.
	 */
	public static HealthEvent getDeviceHealthEvent(String[] udpData) {
		HealthEvent event = new HealthEvent();
		event.udpMessageHeader = getUDPMessageHeader(udpData);

		event.faultGroup = Integer.parseInt(udpData[10]);
		event.faultID = Integer.parseInt(udpData[11]);
		event.faultRecoveryAction = Integer.parseInt(udpData[12]);

		return event;
	}

	/**
	 * Same speed scaling as the byte-array getHardAccelData: 100 gives 62.
	 */
	public static HardAccelerationData getHardAccelData(String[] udpData) {
		HardAccelerationData event = new HardAccelerationData();
		event.udpMessageHeader = getUDPMessageHeader(udpData);
		event.initialSpeed = Math.round(Integer.parseInt(udpData[10]) * 0.621371f);
		event.finalSpeed = Math.round(Integer.parseInt(udpData[11]) * 0.621371f);
		event.maxAcceleration = Math.round(Integer.parseInt(udpData[12]) * 0.621371f);
		return event;
	}

	/**
	 * Same layout and speed scaling as the byte-array getHardBrakingData.
	 */
	public static HardBrakingData getHardBrakingData(String[] udpData) {
		HardBrakingData event = new HardBrakingData();
		event.udpMessageHeader = getUDPMessageHeader(udpData);
		event.initialSpeed = Math.round(Integer.parseInt(udpData[10]) * 0.621371f);
		event.finalSpeed = Math.round(Integer.parseInt(udpData[11]) * 0.621371f);
		event.maxBraking = Math.round(Integer.parseInt(udpData[12]) * 0.621371f);
		return event;
	}

	/**
	 * Same fields 10–12 as the byte-array getImpactEvent.
	 */
	public static ImpactEvent getImpactEvent(String[] udpData) {
		ImpactEvent event = new ImpactEvent();

		event.udpMessageHeader = getUDPMessageHeader(udpData);

		event.eventType = Integer.parseInt(udpData[10]);
		event.triggerValue = Integer.parseInt(udpData[11]);
		event.maximumValue = Integer.parseInt(udpData[12]);

		return event;
	}

	/**
	 * Same fields 10–13 as the byte-array getFuelConsumedEvent.
	 */
	public static FuelConsumedEvent getFuelConsumedEvent(String[] udpData) {
		FuelConsumedEvent event = new FuelConsumedEvent();

		event.udpMessageHeader = getUDPMessageHeader(udpData);

		event.pidID = Integer.parseInt(udpData[10]);
		event.gasolineFuelConsumed = Double.parseDouble(udpData[11]);
		event.dieselFuelConsumed = Double.parseDouble(udpData[12]);
		event.propaneFuelConsumed = Double.parseDouble(udpData[13]);
		return event;
	}

	/**
	 * Same layout as the byte-array getTripStart.
	 */
	public static TripStart getTripStart(String[] udpData) {
		TripStart event = new TripStart();
		event.udpMessageHeader = getUDPMessageHeader(udpData);

		event.vin = udpData[10];
		event.imei = udpData[11];
		event.tripNumber = Integer.parseInt(udpData[12]);
		event.milStatus = Integer.parseInt(udpData[13]);
		return event;
	}

	/**
	 * Same fields 10–17 as the byte-array getConnect_DisconnectEvent.
	 */
	public static Connect_DisconnectEvent getConnect_DisconnectEvent(String[] udpData) {
		Connect_DisconnectEvent event = new Connect_DisconnectEvent();

		event.udpMessageHeader = getUDPMessageHeader(udpData);

		event.eventType = Integer.parseInt(udpData[10]);
		event.eventTime = udpData[11];
		event.eventTimeZone = Integer.parseInt(udpData[12]);
		event.firmwareVersion = udpData[13];
		event.cfgVersion = udpData[14];
		event.odometerType = Integer.parseInt(udpData[15]);
		event.disconnectType = Integer.parseInt(udpData[16]);
		event.odometer = Integer.parseInt(udpData[17]);

		return event;
	}

	/**
	 * Same layout as the byte-array getMILInfoEvent, with distances in fields 12–14 scaled and
	 * rounded.
	 */
	public static MILEvent getMILInfoEvent(String[] udpData) {

		MILEvent event = new MILEvent();

		event.udpMessageHeader = getUDPMessageHeader(udpData);

		event.milStatus = Integer.parseInt(udpData[10]);
		event.dtcCount = Integer.parseInt(udpData[11]);
		event.milDistance = Math.round(Integer.parseInt(udpData[12]) * 0.621371f);
		event.clrDistance = Math.round(Integer.parseInt(udpData[13]) * 0.621371f);
		event.deviceTripDistance = Math.round(Integer.parseInt(udpData[14]) * 0.621371f);
		event.milTime = Integer.parseInt(udpData[15]);
		event.clrTime = Integer.parseInt(udpData[16]);
		event.deviceTriptime = Integer.parseInt(udpData[17]);
		return event;
	}

	/**
	 * Same fifteen fields and scaling as the byte-array getTripEnd.
	 */
	public static TripEnd getTripEnd(String[] udpData) {

		TripEnd tripEnd = new TripEnd();

		tripEnd.udpMessageHeader = getUDPMessageHeader(udpData);

		tripEnd.hardAccelerationCounts = Integer.parseInt(udpData[10]);
		tripEnd.hardBreakingCounts = Integer.parseInt(udpData[11]);
		tripEnd.highSpeedEventCounts = Integer.parseInt(udpData[12]);
		tripEnd.highSpeedDuration = Integer.parseInt(udpData[13]);
		tripEnd.tripTime = Integer.parseInt(udpData[14]);
		tripEnd.tripIdleTime = Integer.parseInt(udpData[15]);
		tripEnd.maxSpeed = Math.round(Integer.parseInt(udpData[16]) * 0.621371f);
		tripEnd.averageSpeed = Math.round(Integer.parseInt(udpData[17]) * 0.621371f);
		tripEnd.distanceTravelled = Double.parseDouble(udpData[18]) * 0.621371;
		tripEnd.calculatedFuelConsumed = Double.parseDouble(udpData[19]);
		tripEnd.cumulativeRunningTime = Integer.parseInt(udpData[20]);
		tripEnd.cumulativeIdleTime = Integer.parseInt(udpData[21]);
		tripEnd.criticalSpeedEventCounts = Integer.parseInt(udpData[22]);
		tripEnd.criticalSpeedDuration = Integer.parseInt(udpData[23]);
		tripEnd.consumedAir = Float.parseFloat(udpData[24]);
		return tripEnd;
	}
	
	/**
	 * Maps one hex digit, upper or lower case, to its four-bit binary string, so 'b' gives "1011".
	 * Any other character gives null.
	 */
	public static String hexCharacterToBinary(char hex) {
		String binary;

		switch (hex) {
		case '0':
			binary = "0000";
			break;

		case '1':
			binary = "0001";
			break;

		case '2':
			binary = "0010";
			break;

		case '3':
			binary = "0011";
			break;

		case '4':
			binary = "0100";
			break;

		case '5':
			binary = "0101";
			break;

		case '6':
			binary = "0110";
			break;

		case '7':
			binary = "0111";
			break;

		case '8':
			binary = "1000";
			break;

		case '9':
			binary = "1001";
			break;

		case 'A':
		case 'a':
			binary = "1010";
			break;

		case 'B':
		case 'b':
			binary = "1011";
			break;

		case 'C':
		case 'c':
			binary = "1100";
			break;

		case 'D':
		case 'd':
			binary = "1101";
			break;

		case 'E':
		case 'e':
			binary = "1110";
			break;

		case 'F':
		case 'f':
			binary = "1111";
			break;

		default:
			binary = null;
		}

		return binary;
	}
}
