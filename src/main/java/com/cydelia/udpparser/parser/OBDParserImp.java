/*
 * Turns the raw bytes of one PID into a comma-separated line of engineering values. Each field's
 * width, scaling and output type come from the element list that the inherited node helpers return
 * for that PID. Fields consume bits/8 bytes each and in order, so where a field starts depends on
 * the widths of all earlier fields. Any exception is logged, and the text built up to that point
 * is returned.
 */
package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OBDParserImp extends OBDNodes implements OBDParser {

    /**
     * Each createEngineeringData call overwrites this with the index found for its pid, and it
     * keeps that last value after the call returns.
     */
    public int pidIndex = 0;

    public OBDParserImp (NodeList obdList) {
        super(obdList);
    }

    @Override
    public String createEngineeringData (int pid, byte[] inputBytes) {
        // Every recognised field adds a leading comma, so two fields give ",a,b". On failure,
        // whatever was appended before the exception is returned.
        String engineeringData = "";
        try {
            pidIndex = getQualifiedPidIndex(pid);
            NodeList fields = getQualifiedElements(pidIndex);
            int byteIndex = 0;
            for (int i = 0; i < fields.getLength(); i ++) {
                Element element = (Element) fields.item(i);
                getNumber(element);
                int bits = Integer.parseInt(getBits(element));
                String resolution = getResolution(element);
                String offset = getOffset(element);
                switch (getOutputType(element)) {
                    case "binary":
                        String binary = "";
                        engineeringData += ",";
                        // bits/8 truncates, so a width of 12 reads a single byte. Each byte
                        // becomes eight characters with the most significant bit first, so 0x05
                        // gives "00000101".
                        for (int j = 0; j < bits/8; j ++) {
                            int bitValue = ((int)inputBytes[byteIndex + j]) & 0xFF;
                            String eight_bits = "";
                            for (int m = 8; m > 0; m--) {
                                if ((bitValue & 1) == 1) {
                                    eight_bits = 1 + eight_bits;
                                } else {
                                    eight_bits = 0 + eight_bits;
                                }
                                bitValue = bitValue/2;
                            }
                            binary += eight_bits;
                        }
                        engineeringData += binary;
                        break;
                    case "integer":
                        int intValue = 0;
                        // The bytes are combined big-endian, so 0x01 0x2C gives 1*256+44 = 300,
                        // and the result is value*resolution+offset. Both resolution and offset
                        // must be whole-number text here, or parseInt throws and parsing stops at
                        // this field.
                        for (int j = 0; j < bits/8; j ++) {
                            int bitValue = ((int)inputBytes[byteIndex + j]) & 0xFF;
                            if (j == 0) {
                                intValue = bitValue;
                            } else {
                                intValue = intValue * 256 + (bitValue & 0xFF);
                            }
                        }
                        engineeringData += "," + String.valueOf((intValue * Integer.parseInt(resolution)) + Integer.parseInt(offset));
                        break;
                    case "float":
                        double value;
                        long longValue = 0;
                        // The value is built in a long so that a four-byte value stays unsigned.
                        // Resolution may be fractional here, but offset must still parse as an
                        // integer.
                        for (int j = 0; j < bits/8; j ++) {
                            int bitValue = ((int)inputBytes[byteIndex + j]) & 0xFF;
                            if (j == 0) {
                                longValue = bitValue;
                            } else {
                                longValue = longValue * 256 + (bitValue & 0xFF);
                            }
                        }
                        value = longValue;
                        value = value * Double.parseDouble(resolution);
                        value += Integer.parseInt(offset);
                        // Rounds to at most six decimals, then reparses so trailing zeros drop:
                        // 12.5000001 gives "12.5". US symbols keep the '.' that Double.valueOf reads.
                        engineeringData += "," + Double.valueOf(new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US)).format(value));
                        break;
                }
                // The cursor advances even for an unrecognised output type, so such a field is
                // skipped without shifting the fields after it.
                byteIndex += bits/8;
            }
        } catch (Exception ex) {
            LogHelper.logError(ex, LogHelper.newLogBuilder("createEngineeringData Parsing error: "), LOGGER);
        }
        return engineeringData;
    }

    public static final Logger LOGGER = LoggerFactory.getLogger(OBDParserImp.class);
}
