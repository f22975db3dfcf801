/*
 * Shared protocol constants: numeric message-type codes, library and record selectors, bit
 * positions, value-type tags and the string keys used as field names. Interface fields are
 * implicitly public static final, so implementers or static imports use them unqualified. Several
 * keys in different groups hold the same text, and some numeric codes share a value, so matching a
 * value does not by itself tell which constant was meant.
 */
package com.cydelia.udpparser.utils;

public interface  UDPConstants{
	
	/**
	 * Equals 22, the same value as UDP_SPEED_OVERSPEED_START.
	 */
	int UDP_MESSAGE_HEADER = 0x16;
	
	int UDP_J1939_PROTOCOL =0x08;
	
	int SNAPSHOT_SERVICE_MODE1 = 0x01;
	
	//UDP_MESSAGE_TYPE
	
	int UDP_MESSAGE_GPS = 0x01; //1
	
	int UDP_OBD_MESSSAGE = 0x02; //2
	
	int UDP_SPEED_OVERSPEEDING = 0x03; //3
	
	int UDP_SPEED_HARD_BREAKING = 0x04; //4
	
	int UDP_SPEED_HARD_ACCELERATION = 0x05; //5
	
	int UDP_SPEED_IDLING = 0x06; //6
	
	int UDP_OBD_EVENTS = 0x07; //7
	
	int UDP_TRIP_START_EVENT = 0x08; //8
	
	int UDP_TRIP_END_EVENT = 0x09; //9
	
	/**
	 * Shares the value 10 with UDP_ACCEL_EVENT_IMPACT, so a comparison against either matches the
	 * same code.
	 */
	int UDP_MESSAGE_HEADER_AGGREGATE_GPS = 0x0A; //10
	
	int UDP_ACCEL_EVENT_IMPACT = 0x0A; //10
	
	int UDP_ACCEL_EVENT_X = 0x0B; //11
	
	int UDP_GSM_EVENTS= 0x0C; //12
	
	int UDP_GPS_OUTAGE= 0x0D; //13
	
	int UDP_DEVICE_CONNECT_DISCONNECT = 0x0E; //14
	
	int UDP_DEVICE_HEALTH_EVENT = 0x0F; //15
	
	int UDP_VEHICLE_MOMENT = 0x10; //16
	
	int UDP_VEHICLE_VINCHANGE_EVENT = 0x11; //17
	
	/**
	 * The 0X prefix is the same as 0x in Java; the value is 18.
	 */
	int UDP_DTC_CURRENT= 0X12; //18
	
	int UDP_TRIP_FUELEVENT = 0X13; //19
	
	int UDP_SPEED_HARD_BREAKING_ACCEL_CONFIRM = 0X14; //20
	
	int UDP_SPEED_HARD_ACCELERATION_ACCEL_CONFIRM = 0X15; //21

	int UDP_SPEED_OVERSPEED_START = 0X16; //22
	
	/**
	 * Codes are not listed in numeric order, so check the whole interface for an existing value
	 * before adding one.
	 */
	int UDP_ACCEL_EVENT_Y = 0X2B; //43
	
	int UDP_ACCEL_EVENT_Z = 0X2C; //44
	
	int UDP_DTC_VEHICLE_MIL = 0x32;// 50 
	
	int UDP_DTC_PENDING = 0x33;// 51
	
	int UDP_BLUETOOTH_BEACON = 0X1E; //30
	
	int UDP_BLUETOOTH_EXT_DEVICE_MSG = 0X1F; //31
	
	int UDP_BLUETOOTH_DRIVE_COST = 0X20; //32
	
	int UDP_BATTERY_EVENT = 0X21; //33
	
	int UDP_DEVICE_1ST_PLUGIN = 0X28; //40
	
	int UDP_GPS_GEOFENCE_EVENT = 0X29; //41
	
	/**
	 * A signed byte holding this code reads as -6, so it equals 250 only after masking with 0xFF.
	 */
	int UDP_AGGREGATE_GPS = 0xFA; //250

	/**
	 * 65535 is the top of the unsigned 16-bit range, as returned by toUInt16; toInt16 on the same
	 * bytes gives -1.
	 */
	int OBD_EVENT_BATTERY_PID = 0xFFFF; //65535
	
	int UDP_BLUETOOTH_TPMS  = 0X22; //34

	int UDP_TIME_FENCE_EVENT = 0X2A; // 42
	
	/**
	 * Both this and UDP_DEVICE_REALTIME_DISCONNECT hold 53.
	 */
	int UDP_DEVICE_REAL_DISCONNECT_EVENT=0x35;//53
	
	int UDP_DEVICE_REALTIME_DISCONNECT = 0x35; //53 
	
	/**
	 * Numerically equal to UDP_ACCEL_EVENT_X.
	 */
	int OBD_EVENT_CHARGING_SYSTEM_DTC_EVENT = 0x0B; //11
	
	int UDP_VEHICLE_SUPPORTED_PIDS = 0x37; //55
	
	/**
	 * The value is 56.
	 */
	int UDP_VEHICLE_SIGNAL = 0x38;
	
	int UDP_OTHER_IO_EXTENDER = 0x36; //54
	
	int UDP_POWER_TAKEOFF = 0x39; //57
	
	int UDP_VEHICLE_BUZZER = 0x34;	//52
	
	int UDP_VEHICLE_FUELCONSUMED_EVENT = 0X45; //69
	
	/**
	 * The value is 59, and the next constant is 60.
	 */
	int UDP_OTHER_IO_MESSAGE = 0x3B;
	
	int UDP_OTHER_IO_MESSAGE_SIXTY = 0x3C;
	
	/**
	 * Written in decimal; it equals 0x48.
	 */
	int UDP_VEHICLE_TAMPERING_ALERT = 72;
	
	/**
	 * Selectors 1 and 2 here overlap with the record selectors below, so they are distinguished
	 * only by context.
	 */
	int MOBILE_LIBRARY = 2;
	
	int GATEWAY_LIBRARY = 1; 
		
	int ABSOULTE_RECORD = 1;
	
	int DELTA_RECORD = 2;

	/**
	 * The String constants from here on are key names whose text is case-sensitive.
	 */
	String MESSAGE_TYPE = "messageType";
	
	String PROTOCOL_VERSION = "protocolVersion";
	
	String SERIAL_NUMBER = "serialNumber";
	
	String SEQUENCE_NUMBER = "sequenceNumber";
	
	String TIMESTAMP = "timeStamp";
	
	String LATITUDE = "latitude";
	
	String LONGITUDE = "longitude";
	
	String DEVICE_TIME = "deviceTime";
	
	String  TIME_ZONE = "timeZone";
	
	String ODOMETER = "odometer";
	
	String PAYLOAD_TYPE = "payloadType"; 
	
	String PAYLOAD_DATA = "payloadData";
	
	String FIX_QUALITY = "fixQuality";

	String ASCII_OUTPUT = "Ascii";
	
	String BINARY_OUTPUT = "Binary";


	/**
	 * Bit positions 0 to 8 stored as bytes; position 8 lies outside a single byte, so it applies
	 * only to values of 16 bits or more.
	 */
	byte bit_0 = 0;
	
	byte bit_1 = 1;
	
	byte bit_2 = 2;
	
	byte bit_3 = 3;
	
	byte bit_4 = 4;
	
	byte bit_5 = 5;
	
	byte bit_6 = 6;
 	
	byte bit_7 = 7;
	
	byte bit_8 = 8;
	
	String GPS_MESSAGE = "gpsMessage";
	
	String VINCHANGE_EVENT = "vinChange";
	
	/**
	 * Same text as FIX_QUALITY, so both write the same key.
	 */
	String gps_FixQuality = "fixQuality";
	
	String gps_ODOStatus = "odoStatus";
	
	String gps_SV = "satelliteView";
	
	String gps_Hdop = "hdop";
	
	String gps_Height = "height";
	
	String gps_SOG = "sog";
	
	String gps_COG = "cog";
	
	String gps_ObdSpeed = "obdSpeed";
	
	String gps_ObdAvgSpeed = "obdAvgSpeed";
	
	String gps_ObdMaxSpeed = "obdMaxSpeed";
	
	/**
	 * Same text as te_TripIdleTime.
	 */
	String gps_ObdTripIdleTime = "tripIdleTime";
	
	String gps_ObdTripDistance = "tripDistance";	
	
	String gps_triggerReason = "triggerReason";
	
	/**
	 * Possible pidType values, paired with ObdMsg_pidType.
	 */
	String FLOAT_PIDTYPE = "float";
	
	String INT_PIDTYPE = "integer";
	
	String BINARY_PIDTYPE = "binary";
	
	//OBD_MESSAGE
	String OBD_MESSAGE = "obdMessage";
	
	String CURRENT_DTC = "dtcCurrent";
	
	String PENDING_DTC = "dtcPending";
	
	String OBD_EVENTS = "obdEvents";
	
	String VEHICLE_PROTOCOL = "vehicleProtocol";
	
	String TRIP_NUMBER = "tripNumber";
		
	String MIL_EVENT = "milEvent";
	
	String IDLING = "idling";
	
	String OVER_SPEEDING = "overSpeeding";
	
	String OVER_SPEEDING_START = "overSpeedStart";
	
	String HARD_BRAKING = "hardBraking";
	
	String HARD_BRAKING_ACCEL_CONFIRM = "hardBrakingAccelConfirm";
	
	String HARD_ACCELERATION = "hardAcceleration";
	
	String HARD_ACCELERATION_ACCEL_CONFIRM = "hardAccelerationAccelConfirm";
	
	String TRIP_START_EVENT = "tripStart";
	
	String TRIP_END_EVENT = "tripEnd";
	
	String IMPACT_EVENT = "impactEvent";
	
	String ACCEL_X_EVENT = "accelXEvent";
	
	String ACCEL_Y_EVENT = "accelYEvent";
	
	String ACCEL_Z_EVENT = "accelZEvent";
	
	String GSM_OUTAGE = "gsmOutage";
	
	String GPS_OUTAGE = "gpsOutage";
	
	String CONNECT_DISCONNEECT_EVENT = "connectDisconnectEvent";
	
	String REALTIME_DISCONNECT = "realTimeDisconnect";
	
	String HEALTH_EVENT = "healthEvent";
	
	String VEHICLE_MOMENT = "vehicleMoment";
	
	String TRIP_STATE = "tripState";
	
	String FUEL_EVENT = "fuelEvent";

	String VEHICLE_SIGNAL_EVENT = "vehicleSignal";
	
	String POWER_TAKE_OFF = "powerTakeOff";
	
	String BUZZER = "buzzer";
	
	String VEHICLE_FUELCONSUMED_EVENT = "fuelConsumedEvent";

	String BLUETOOTH_BEACON_EVENT = "bluetoothBeacon";
	
	String	BLUETOOTH_EXTERNAL_DEVICE_MSG = "bluetoothExternal";
		
	String BLUETOOTH_DRIVECOST_EVENT="bluetoothDriveCost";
	
	String BLUETOOTH_TPMS_MSG = "bluetoothTPMS";
	
	String BATTERY_EVENT = "batteryEvent";
		
	/**
	 * The key text begins with a digit.
	 */
	String FIRST_PLUGIN_EVENT="1stPluginEvent";
	
	String GEO_FENCE="geoFence";
	
	String TIME_FENCE = "timeFence";
	
	String AGGREGATE_GPS_EVENT="aggregateGPS";

	String VEHICLE_SUPPORTEDPIDS_EVENT = "vehicleSupportedPids";

	String VEHICLE_TAMPERING_EVENT = "vehicleTamperingEvent";
	
	/**
	 * Holds null, so using it is the same as writing the null literal.
	 */
	String OBJECT_NULL = null;
	
	/**
	 * Type tags run from 0 to 8 without gaps; a new tag should take 9 to avoid a collision.
	 */
	byte TYPE_Byte = 0x00;
	
	byte TYPE_sByte = 0x01;
	
	byte TYPE_uInt16 = 0x02;
	
	byte TYPE_short = 0x03;
	
	byte TYPE_uInt32 = 0x04;
	
	byte TYPE_int32 = 0x05;
	
	byte TYPE_float32 = 0x06;
	
	byte TYPE_ascii = 0x07;
	
	byte TYPE_byteArray = 0x08;

	String ObdMsg_pidValue = "pidValue";
	
	String ObdMsg_pidType = "pidType";
	
	String ObdMsg_pidID = "pidID";
	
	/**
	 * Same text as ObdMsg_pidID.
	 */
	String ObdEvent_pidID = "pidID";
	
	String ObdEvent_EventReason = "eventReason";
	
	String ObdEvent_EventValue = "eventValue";
	
	String ObdEvent_EventCount= "eventCount";

	String te_TripIdleTime = "tripIdleTime";
	
	String te_CumIdleTime = "cumIdleTime";
	
	String te_CumRunTime = "cumRunTime";
	
	/**
	 * The text is "tripDistance", the same as gps_ObdTripDistance.
	 */
	String te_DistanceTravelled = "tripDistance";
	
	String te_TripTime = "tripTime";

	// Trip Summary
	String ts_TRIPNO = "tripNumber";

	String ts_VIN = "vin";

	String ts_IMEI = "imei";
	
	String ts_MILSTATUS = "milStatus";

	String te_HardAccelCounts = "hardAccelCounts";
	
	String te_HardBrakingCounts = "hardBrakingCounts";
	
	String te_HighSpeedDuration = "highSpeedDuration";
	
	String te_HighSpeedCounts = "highSpeedCounts";
	
	/**
	 * "duration" is also the text of OS_Duration and ID_Duration.
	 */
	String te_CriticalSpeedDuration = "duration";
	
	String te_CriticalSpeedCount = "criticalSpeedCount";
	
	String te_ConsumedAir = "consumedAir";
	
	String te_MaxSpeed = "maxSpeed";
	
	String te_AvgSpeed = "avgSpeed";
	
	String te_CalFuelConsumed = "calFuelConsumed";
	
	String mil_Time = "milTime";
	
	String mil_DTCCount  = "dtcCount";
	
	String mil_MILDistance = "milDistance";
	
	String mil_CLRTime = "clrTime";
	
	String mil_CLRDistance= "clrDistance";
	
	String mil_MILStatus = "milStatus";
	
	String mil_DeviceTripTime = "deviceTripTime";
	
	String mil_DeviceTripDistance = "deviceTripDistance";
	//Over Speed
	String OS_StartTime = "startTime";
	
	String OS_Duration = "duration";
	
	String OS_Distance = "distance";
	
	/**
	 * These two keys repeat LONGITUDE and LATITUDE.
	 */
	String OS_Longitude = "longitude";
	
	String OS_Latitude = "latitude";
	
	String OS_PeakSpeed = "peakSpeed";
	
	String OS_AvgSpeed = "avgSpeed";
	
	String OS_StartOdo = "startOdo";
	
	String OS_SpeedType = "speedType";
	
	//Fuel Level
	String FL_PresentFuelLevel = "presentFuelLevel";
	
	String FL_PrevFuelLevel = "prevFuelLevel";
	
	String FL_CumFuelConsumed = "cumFuelConsumed";
	
	String FL_EventType = "eventType";
	
	String IO_EXTENDER_EVENT = "ioExtender";
	
	String IO_MESSAGE_EVENT = "ioMessage";
	
	String IO_MESSAGE_EVENT_SIXTY = "ioMessage60";
	
	//Hard Acc/Break
	String HB_InitialSpeed = "initialSpeed";
	
	String HB_FinalSpeed = "finalSpeed";
	
	String HB_maxBraking = "maxBraking";
	
	/**
	 * The hard-acceleration speed keys repeat the hard-braking texts.
	 */
	String HA_InitialSpeed = "initialSpeed";
	
	String HA_FinalSpeed = "finalSpeed";
	
	String HA_maxAcceleration = "maxAcceleration";
	
	String CD_EventType = "eventType";
	
	String CD_EventTime = "eventTime";
	
	String CD_FWVersion = "fwVersion";
	
	String CD_ConfigVersion = "configVersion";
	
	String CD_TimeZone = "timeZone";
	
	String CD_odometer = "odometer";
	
	String CD_additionalInfo1 = "additionalInfo1";
	
	String CD_additionalInfo2 = "additionalInfo2";
	
	String CDTC_dtcCount="dtcCount" ;
	
	String CDTC_milStatus="milStatus" ;
	
	String CDTC_dtcRecords="dtcRecords" ;
	
	/**
	 * Single-letter DTC prefixes: P, C, B and U.
	 */
	String DTC_power_Train = "P";
	
	String DTC_Chassis = "C";
	
	String DTC_Body = "B";
	
	String DTC_Network = "U";
	
	String ID_StartTime = "startTime";
	
	String ID_Duration = "duration";
	
	//VIN Change
	String VC_OldVin = "oldVin";
	String VC_NewVin = "newVin";
	
	//Idling Point Message
	String IP_TriggerValue = "triggerValue";
	
	String IP_MaxValue = "maxValue";
	
	/**
	 * "eventType" is also used by FL_EventType and CD_EventType.
	 */
	String IP_EventType = "eventType";

}
