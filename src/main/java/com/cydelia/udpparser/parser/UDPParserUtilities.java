/*
 * Holds the state for parsing one packet: the raw buffer, serial number, IMEI, payload position,
 * report text and response. It also implements UDPConfiguration by forwarding each call to a
 * wrapped configuration. Parsers extend it and pass themselves through getParserUtils to event
 * decoders, which write fields with setUDPAsciiReport and use helpers such as getDoubleValue.
 * reportEnabled starts false, so appends are dropped until setReportStatus turns it on.
 */
package com.cydelia.udpparser.parser;

import com.cydelia.udpparser.config.UDPConfiguration;
import com.cydelia.udpparser.config.UDPProperties;
import com.cydelia.udpparser.model.UDPResponse;
import com.cydelia.udpparser.utils.UDPConstants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NodeList;

public class UDPParserUtilities implements UDPConfiguration{

    public boolean reportEnabled;
    /**
     * Created once per instance, so repeated parses on the same object add to one response.
     */
    public UDPResponse udpResponse = new UDPResponse();
    public byte[] udpBuffer;
    public String asciiReport;
    public String serialNumber;
    /**
     * Defaults to gateway, so setReportStatus consults properties unless the type is changed.
     */
    public int typeOfLibrary = UDPConstants.GATEWAY_LIBRARY;
    public int vehicleProtocol;
    public String imei;
    public int payloadIndex;
    public int payloadSize;
    public String protocolVersion;
    public OBDParserImp obdParserImp;
    public UDPConfiguration udpConfig = null;

    /**
     * Falls back to a new UDPProperties configuration.
     */
    public UDPParserUtilities() {
        this(new UDPProperties());
    }

    public UDPParserUtilities(final UDPConfiguration udpConfiguration) {
        if (udpConfiguration == null) {
            throw new NullPointerException("UDPConfiguration cannot be null.");
        }
        udpConfig = udpConfiguration;
    }

    public UDPResponse getudpResponse() {
        return udpResponse;
    }

    public byte[] getUDPBinary() {
        return udpBuffer;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setUDPBinary(final byte[] udpBinary) {
        this.udpBuffer = udpBinary;
    }

    /**
     * Appends the value and a comma only when reporting is on. Starting from an empty report,
     * appending 12 then 7 gives "12,7,".
     */
    public void setUDPAsciiReport(final String value) {
        if (reportEnabled) {
            asciiReport = asciiReport + value + ",";
        }
    }

    /**
     * Strips one trailing comma and stores the result back, so "12,7," becomes "12,7" and a second
     * call returns the same text.
     */
    public String getUDPAsciiReport() {
        if (!Objects.equals(asciiReport, "")) {
            asciiReport = StringUtils.removeEnd(asciiReport, ",");
        }
        return asciiReport;
    }

    /**
     * Resets the report to an empty string, so the next appends start a new report.
     */
    public void clearAsciiReport() {
        asciiReport = "";
    }

    public void setLibraryType(int type) {
        typeOfLibrary = type;
    }

    public int getLibraryType() {
        return typeOfLibrary;
    }

    public void setVehicleProtocol(final int protocol) {
        this.vehicleProtocol = protocol;
    }

    public int getVehicleProtocol() {
        return vehicleProtocol;
    }

    public void setImeiNumber(final String imei) {
        this.imei = imei;
    }

    public String getImeiNumber() {
        return imei;
    }

    public int getpayloadIndex() {
        return payloadIndex;
    }

    public void setpayloadIndex(int payloadIndex) {
        this.payloadIndex = payloadIndex;
    }

    public int getpayloadSize() {
        return payloadSize;
    }

    public void setpayloadSize(int payloadSize) {
        this.payloadSize = payloadSize;
    }

    public double getDegreeValue(double num){
        // Rounds to at most seven decimals, e.g. 42.123456789 becomes 42.1234568.
        // US symbols keep the '.' that Double.valueOf reads, whatever the default locale.
        DecimalFormat df = new DecimalFormat("##.#######", DecimalFormatSymbols.getInstance(Locale.US));
        String str = df.format(num);
        return Double.valueOf(str);
    }

    /**
     * Rounds to at most four decimals with DecimalFormat's default half-even mode. For example,
     * 0.1 * 3, stored as 0.30000000000000004, becomes 0.3, and 12.34567 becomes 12.3457.
     */
    public double getDoubleValue(double num){
        DecimalFormat df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));
        String str = df.format(num);
        return Double.valueOf(str);
    }

    /**
     * For the gateway library, reporting is on only when property udp.ascii.<protocol> equals
     * exactly "true", and a missing or different value turns it off. The mobile library always
     * turns it on, and any other type leaves the flag as it was.
     */
    public void setReportStatus(String protocol){
        if(getLibraryType() == UDPConstants.GATEWAY_LIBRARY ) {
            String property = getUDPEventList().getProperty("udp.ascii." + protocol);
            reportEnabled = false;
            if (Objects.nonNull(property) && property.equals("true")) {
                reportEnabled = true;
            }
        }else if(getLibraryType() == UDPConstants.MOBILE_LIBRARY){
            reportEnabled = true;
        }
    }

    public UDPParserUtilities getParserUtils() {
        return this;
    }

    public void setOBDParserObj() {
        // Builds a new OBD parser from the configuration's PID list on each call, and
        // getObdParserImp returns null until this has run.
        obdParserImp = new OBDParserImp(getUdpConfig().getObdPidList());
    }

    public OBDParserImp getObdParserImp() {
        return obdParserImp;
    }

    public UDPConfiguration getUdpConfig() {
        return udpConfig;
    }

    /**
     * The forwarding methods from here on delegate to the wrapped configuration object, so the
     * setters change that object rather than fields of this instance.
     */
    @Override
    public String getUDPEventsPath() {
        return udpConfig.getUDPEventsPath();
    }

    @Override
    public String getOBDPidPath() {
        return getUdpConfig().getOBDPidPath();
    }

    @Override
    public String getResponseType() {
        return getUdpConfig().getResponseType();
    }

    @Override
    public void setResponseType(final String responseType) {
        udpConfig.setResponseType(responseType);
    }

    @Override
    public boolean getIsParsingReq() {
        return getUdpConfig().getIsParsingReq();
    }

    @Override
    public void setIsParsingReq(final boolean toParse) {
        udpConfig.setIsParsingReq(toParse);
    }

    @Override
    public void setOBDPidPath(final String obdPidPath) {
        udpConfig.setOBDPidPath(obdPidPath);
    }

    @Override
    public void setUDPEventsPath(final String udpEventsPath) {
        udpConfig.setUDPEventsPath(udpEventsPath);
    }

    @Override
    public Properties getUDPEventList() {
        return getUdpConfig().getUDPEventList();
    }

    @Override
    public NodeList getObdPidList() {
        return getUdpConfig().getObdPidList();
    }
}
