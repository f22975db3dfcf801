/*
 * Serializable holder for one parsed UDP message: header values kept as strings (payload type,
 * protocol version, sequence and serial numbers, timestamp), a trip-start flag, and the payload
 * fields as a list of strings. Every field is public and also reachable through plain getters and
 * setters.
 */
package com.cydelia.udpparser.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UDPResponse implements Serializable{

	/**
	 * A fixed serialVersionUID keeps earlier serialized instances readable as long as it stays
	 * unchanged.
	 */
	public static final long serialVersionUID = -1503655644144861196L;
	public String payloadType;
	public String protocolVersion;
	public String sequenceNumber;
	public String serialNumber;
	public String timeStamp;
	public boolean tripStartRecord;
	/**
	 * Starts as an empty list rather than null.
	 */
	public List<String> payloadData = new ArrayList<String>();

	public List<String> getPayloadData() {
		return payloadData;
	}

	public String getProtocolVersion() {
		return this.protocolVersion;
	}

	public String getSequenceNumber() {
		return this.sequenceNumber;
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	public String getTimeStamp() {
		return this.timeStamp;
	}

	public boolean getTripStartRecord() {
		return this.tripStartRecord;
	}

	public String getpayloadType() {
		return this.payloadType;
	}

	public void setPayloadData(List<String> data) {
		// The given list reference itself is stored, so later changes the caller makes to it show
		// up here.
		this.payloadData = data;
	}

	public void setProtocolVersion(String version) {
		this.protocolVersion = version;
	}

	public void setSequenceNumber(String seqNumber) {
		this.sequenceNumber = seqNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setTripStartRecord(boolean isTripStartRecord) {
		this.tripStartRecord = isTripStartRecord;
	}

	public void setpayloadType(String type) {
		this.payloadType = type;
	}

}
