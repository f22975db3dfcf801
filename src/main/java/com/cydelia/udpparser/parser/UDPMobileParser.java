/*
 * Parses a packet for the mobile library. It stores the buffer, marks the library type and the
 * ASCII payload, then hands itself to UDPRealtimeEvents, so all decoded output lands in this
 * object's own response, which is returned.
 */
package com.cydelia.udpparser.parser;

import com.cydelia.udpparser.model.UDPResponse;
import com.cydelia.udpparser.utils.UDPConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDPMobileParser extends UDPParserUtilities {

    public static final Logger LOGGER = LoggerFactory.getLogger(UDPMobileParser.class);

    public UDPResponse startUDPParser(final byte[] udpBuffer) {
        setUDPBinary(udpBuffer);
        // The mobile type makes setReportStatus enable the report without reading any property.
        setLibraryType(UDPConstants.MOBILE_LIBRARY);
        getudpResponse().setpayloadType("Ascii");
        final UDPParserUtilities parseObj = getParserUtils();
        final UDPRealtimeEvents realTime = new UDPRealtimeEvents();
        realTime.processUDPMessages(udpBuffer, parseObj);
        return getudpResponse();
    }
}
