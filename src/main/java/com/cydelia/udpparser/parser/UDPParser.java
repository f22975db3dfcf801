/*
 * Records a packet and its serial number, then either decodes it through UDPRealtimeEvents or
 * stores it Base64-encoded, depending on the configuration's parsing flag. Its state and response
 * live in the inherited UDPParserUtilities.
 */
package com.cydelia.udpparser.parser;

import com.cydelia.udpparser.config.UDPProperties;
import com.cydelia.udpparser.model.UDPResponse;

import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDPParser extends UDPParserUtilities {

    public static final Logger LOGGER = LoggerFactory.getLogger(UDPParser.class);

    public UDPParser(final UDPProperties udpProperties) {
        // The parent rejects a null configuration with a NullPointerException.
        super(udpProperties);
    }

    /**
     * Parses a buffered UDP packet starting with '#'. When parsing is disabled,
     * the raw packet is added to the response Base64-encoded.
     */
    public UDPResponse startUDPParser(final byte[] udpBuffer, String serialNumber, int totalSize, int index) {
        try {
            setUDPBinary(udpBuffer);
            setSerialNumber(serialNumber);
            // An empty buffer throws here and is only logged. A packet that does not start with
            // '#' returns the response without any payload changes.
            if (udpBuffer[0] == '#') {
                setpayloadSize(totalSize);
                setpayloadIndex(index);
                // Binary is the default, and it is overwritten with Ascii only when parsing is
                // enabled.
                getudpResponse().setpayloadType("Binary");
                if (getIsParsingReq()) {
                    getudpResponse().setpayloadType("Ascii");
                    final UDPRealtimeEvents realTime = new UDPRealtimeEvents();
                    realTime.parseMessage(getParserUtils());
                } else {
                    getudpResponse().getPayloadData().add(Base64.getEncoder().encodeToString(udpBuffer));
                }
            }
        } catch (Exception ex) {
            LOGGER.error("UPD Parsing Library error: " + ex.getMessage());
        }
        return getudpResponse();
    }

}
