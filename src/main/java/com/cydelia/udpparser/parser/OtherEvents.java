/*
 * Decodes the payloads of several non-speed events into text values, which are passed one at a
 * time to UDPParserUtilities.setUDPAsciiReport. handleOther picks the decoder from the event id.
 * Each decoder reads fixed offsets or offsets driven by status bits, and passes its values in a
 * fixed order. A decoder logs its own exceptions and stops at the first one, keeping any values it
 * has already passed. An event id that matches none of the cases passes nothing.
 */
package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import com.cydelia.udpparser.utils.UDPComUtils;
import com.cydelia.udpparser.utils.UDPConstants;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtherEvents {
    /**
     * Reads three single bytes scaled by 0.1, so 125 becomes 12.5 before getDoubleValue, followed
     * by an unsigned 32-bit value starting at offset 3.
     */
    private void parseBatteryEvents (byte[] bytes, UDPParserUtilities udpParserUtilities) {

        try {
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDoubleValue((double)(bytes[0] & 0xFF) * 0.1)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDoubleValue((double)(bytes[1] & 0xFF) * 0.1)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDoubleValue((double)(bytes[2] & 0xFF) * 0.1)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt32(bytes, 3)));
        } catch (Exception ex) {
            LogHelper.logError(ex, LogHelper.newLogBuilder("Battery Event Parsing Error: "), LOGGER);
        }
    }

    /**
     * Layout: the high nibble of byte 0 gives the number of digital bytes, and each digital byte
     * holds four 2-bit states, lowest pair first. Next comes an analog status byte followed by its
     * values, then a frequency status byte followed by its values.
     */
    private void parseIOMessageFormat(byte[] bytes, UDPParserUtilities udpParserUtilities) {
        int digitalOutput;
        try {
            int byteOffset = 1;
            String digitalInputReport = "";
            String type = "DI";
            int output = 1;
            // The low nibble is ignored, so 0x35 gives 3 digital bytes.
            int totalDigitalInputsAndOutputs = (bytes[0] & 0xFF & 0xF0) >> 4;
            for (int i = 0; i < totalDigitalInputsAndOutputs; i++) {
                digitalOutput = bytes[byteOffset++] & 0xFF;
                for (int j = 0; j < 4; j++) {
                    int bitPosition = (i * 8) + (j * 2);
                    output++;

                    // output was already incremented, so output - 1 is the current number. The
                    // label is printed before the switch below, so the pair at bit 18 is still
                    // DI10 and the pair at bit 26 is still DO4.
                    digitalInputReport += type + (output - 1) + ":" + ((digitalOutput >> (j * 2)) & 3) + ";";

                    // DI1..DI10 are followed by DO1..DO4, then the inputs continue at DI11
                    if (bitPosition == 18) {
                        type = "DO";
                        output = 1;
                    } else if (bitPosition == 26) {
                        type = "DI";
                        output = 11;
                    }
                }
            }

            // An empty string is still passed on, so this group always yields exactly one value,
            // even when no digital bytes are present.
            if (!Objects.equals(digitalInputReport, "")) {
                digitalInputReport = StringUtils.removeEnd(digitalInputReport, ";");
            }
            udpParserUtilities.setUDPAsciiReport(digitalInputReport);

            // Bit i set means that AI(i+1) follows as a 16-bit value, taken in ascending bit
            // order. A status of 0x05 reads AI1 and then AI3, which uses four bytes.
            int analogInputsStatus = (bytes[byteOffset++] & 0xFF);
            String temp = "";

            for (int i = 0; i < 8; i++) {
                int status = (analogInputsStatus >> i) & 1;

                if (status == 1) {
                    int value = UDPComUtils.toUInt16(bytes, byteOffset);
                    byteOffset += 2;

                    temp += "AI" + (i + 1) + ":" + value + ";";
                }
            }

            if (!Objects.equals(temp, "")) {
                temp = StringUtils.removeEnd(temp, ";");
            }
            udpParserUtilities.setUDPAsciiReport(temp);

            // This uses the same scheme as the analog block and is read right after the last
            // analog value. Numbering follows the bit position, so gaps such as FI1;FI4 can
            // appear.
            int FiStatus = (bytes[byteOffset++] & 0xFF);
            temp = "";

            for (int i = 0; i < 8; i++) {
                int status = (FiStatus >> i) & 1;

                if (status == 1) {
                    int value = UDPComUtils.toUInt16(bytes, byteOffset);
                    byteOffset += 2;

                    temp += "FI" + (i + 1) + ":" + value + ";";
                }
            }

            if (!Objects.equals(temp, "")) {
                temp = StringUtils.removeEnd(temp, ";");
            }
            udpParserUtilities.setUDPAsciiReport(temp);
        } catch (Exception ex) {
            LogHelper.logError(ex, LogHelper.newLogBuilder("parseIOMessageFormat Event Parsing Error: "), LOGGER);
        }
    }

    /**
     * Layout: the high nibble of byte 0 counts the digital input bytes and the low nibble counts
     * the analog status bytes. Byte 1 holds the four DO states. After these come the digital
     * bytes, the analog status bytes, the analog values, one frequency status byte, and the
     * frequency values.
     */
    public static void parseIOMessageFormatSixty(byte[] bytes, UDPParserUtilities udpParserUtilities) {
        try {
            int byteOffset = 0;
            int totalDigitalInputsAndOutputs = (bytes[byteOffset++] & 0xFF);
            int totalDigitalInputs = (totalDigitalInputsAndOutputs & 0xF0) >> 4;
            int totalAnalogInputs = totalDigitalInputsAndOutputs & 0xF;
            String digitalInputReport = "";
            int digitalOutputStatus = bytes[byteOffset++] & 0xFF;
            int digitalOutput = 4;

            // Prepending while counting down puts DO1..DO4 in order, DO1 taken from the highest two
            // bits, as the DI pairs below are read from the most significant end.
            for (int i = 0; i < 4; i++) {
                digitalInputReport = "DO" + digitalOutput-- + ":" + ((digitalOutputStatus >> (i * 2)) & 3) + ";" + digitalInputReport;
            }

            int digitalInput = 1;

            for (int i = 0; i < totalDigitalInputs; i++) {
                int digitalOutputByte = bytes[byteOffset++] & 0xFF;
                // leftPad keeps all eight digits, so 0x1B = 00011011 gives pairs 0, 1, 2 and 3 in
                // that order. DI numbering continues across bytes, so a second byte starts at DI5.
                String digitalOutputBinary = StringUtils.leftPad(Integer.toBinaryString(digitalOutputByte), 8, "0");

                while (digitalOutputBinary != null && digitalOutputBinary.length() >= 2) {
                    String digitalOutputStatusStr = digitalOutputBinary.substring(0, 2);
                    int digitalOutputStatusDecimal = Integer.parseInt(digitalOutputStatusStr, 2);

                    digitalInputReport += "DI" + digitalInput++ + ":" + digitalOutputStatusDecimal + ";";
                    digitalOutputBinary = digitalOutputBinary.substring(2);
                }
            }

            if (!Objects.equals(digitalInputReport, "")) {
                digitalInputReport = StringUtils.removeEnd(digitalInputReport, ";");
            }

            udpParserUtilities.setUDPAsciiReport(digitalInputReport);
            // This apostrophe-prefixed copy only feeds the combined string in temp, which is
            // logged at debug level.
            digitalInputReport = "'" + digitalInputReport;
            // analog values start after the analog status bytes
            int byteOffset1 = byteOffset + totalAnalogInputs;

            String analogInputReport = "";
            int analogInput = 1;
            // Status bits are read from the most significant end, and AI numbers count only the
            // inputs that are present. A status of 0x90 yields AI1 from bit 7 and AI2 from bit 4.
            // Values are taken one after another from byteOffset1.
            for (int i = 0; i < totalAnalogInputs; i++) {
                int analogOutputByte = bytes[byteOffset++] & 0xFF;
                String analogOutputBinary = StringUtils.leftPad(Integer.toBinaryString(analogOutputByte), 8, "0");

                while (analogOutputBinary != null && analogOutputBinary.length() >= 1) {
                    String analogOutputStatusStr = analogOutputBinary.substring(0, 1);
                    int analogOutputStatusDecimal = Integer.parseInt(analogOutputStatusStr, 2);
                    analogOutputBinary = analogOutputBinary.substring(1);

                    if (analogOutputStatusDecimal == 1) {
                        int value = UDPComUtils.toUInt16(bytes, byteOffset1);
                        byteOffset1 += 2;

                        analogInputReport += "AI" + analogInput++ + ":" + value + ";";
                    }
                }
            }

            if (!Objects.equals(analogInputReport, "")) {
                analogInputReport = StringUtils.removeEnd(analogInputReport, ";");
            }

            String temp = digitalInputReport + analogInputReport;
            udpParserUtilities.setUDPAsciiReport(analogInputReport);

            // At this point byteOffset1 sits just past the last analog value, which is where the
            // frequency status byte lies.
            int frequencyOutput = bytes[byteOffset1] & 0xFF;
            String outputFrequencyBinary = StringUtils.leftPad(Integer.toBinaryString(frequencyOutput), 8, "0");
            String frequencyReport = "";
            int frequencyBit = 1;
            byteOffset1++;

            while (outputFrequencyBinary != null && outputFrequencyBinary.length() >= 1) {
                String status = outputFrequencyBinary.substring(0, 1);
                int decimalValue = Integer.parseInt(status, 2);
                outputFrequencyBinary = outputFrequencyBinary.substring(1);

                if (decimalValue == 1) {
                    String binaryValue = "";

                    // The second byte is prepended, so bytes[byteOffset1+1] becomes the high byte.
                    // For example, bytes 0x10 0x40 give 0100000000010000: the top bits 01 select
                    // "%" and the remaining 14 bits equal 16, which gives "16%". Unit codes 2 and
                    // 3 get no suffix.
                    for (int j = 0; j < 2; j++) {
                        int unsignedByteValue = (bytes[byteOffset1 + j] & 0xFF);
                        binaryValue = StringUtils.leftPad(Integer.toBinaryString(unsignedByteValue), 8, "0") + binaryValue;
                    }

                    String unitBits = binaryValue.substring(0, 2);

                    int unitCode = Integer.parseInt(unitBits, 2);
                    String unit = "";

                    if (unitCode == 0) {
                        unit = "Hz";
                    } else if (unitCode == 1) {
                        unit = "%";
                    }

                    String value = Integer.parseInt(binaryValue.substring(2), 2) + unit;
                    byteOffset1 += 2;
                    frequencyReport += "FI" + frequencyBit++ + ":" + value + ";";
                }
            }

            if (!Objects.equals(frequencyReport, "")) {
                frequencyReport = StringUtils.removeEnd(frequencyReport, ";");
            }

            temp = temp + frequencyReport;
            LOGGER.debug("IO message data for Id-60 is " + temp);
            udpParserUtilities.setUDPAsciiReport(frequencyReport);
        } catch (Exception ex) {
            LogHelper.logError(ex, LogHelper.newLogBuilder("parseIOMessageFormat Event Parsing Error: "), LOGGER);
        }
    }

    /**
     * Reads six unsigned 16-bit values at offsets 0 to 10, each scaled by 0.008813, so 1000 gives
     * 8.813 before getDoubleValue. The raw byte at offset 12 follows.
     */
    private void parseIoExtender (byte[] bytes, UDPParserUtilities udpParserUtilities) {
        try {
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDoubleValue((double)UDPComUtils.toUInt16(bytes, 0) * 0.008813)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDoubleValue((double) UDPComUtils.toUInt16(bytes, 2) * 0.008813)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDoubleValue((double) UDPComUtils.toUInt16(bytes, 4) * 0.008813)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDoubleValue((double) UDPComUtils.toUInt16(bytes, 6) * 0.008813)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDoubleValue((double) UDPComUtils.toUInt16(bytes, 8) * 0.008813)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(udpParserUtilities.getDoubleValue((double) UDPComUtils.toUInt16(bytes, 10) * 0.008813)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[12] & 0xFF));
        } catch (Exception ex) {
            LogHelper.logError(ex, LogHelper.newLogBuilder("IOExtender Event Parsing Error: "), LOGGER);
        }
    }

    /**
     * Reads a 16-bit value at offset 0, a 32-bit value at offset 2 and one byte at offset 6,
     * passed in that order.
     */
    private void parsePowerTakeOFF(byte[] bytes, UDPParserUtilities udpParserUtilities) {
        try {
            udpParserUtilities.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(bytes, 0)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt32(bytes, 2)));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[6] & 0xFF));
        } catch (Exception ex) {
            LogHelper.logError(ex, LogHelper.newLogBuilder("parsePowerOFF Event Parsing Error: "), LOGGER);
        }
    }

    /**
     * Reads one byte at offset 0, then an unsigned 16-bit value starting at offset 1.
     */
    private void parseTimeFence(byte[] bytes, UDPParserUtilities udpParserUtilities) {
        try {
            udpParserUtilities.setUDPAsciiReport(String.valueOf(bytes[0] & 0xFF));
            udpParserUtilities.setUDPAsciiReport(String.valueOf(UDPComUtils.toUInt16(bytes, 1)));
        } catch (Exception ex) {
            LogHelper.logError(ex, LogHelper.newLogBuilder("TimeFence Event Parsing Error: "), LOGGER);
        }
    }

    /**
     * Each id reaches exactly one decoder. parseIOMessageFormatSixty is also public and static, so
     * it can be called without this dispatch.
     */
    public void handleOther(byte[] bytes, int eventId, UDPParserUtilities udpParserUtilities) {
        if (eventId == UDPConstants.UDP_TIME_FENCE_EVENT) {
            parseTimeFence(bytes, udpParserUtilities);
        } else if (eventId == UDPConstants.UDP_OTHER_IO_EXTENDER) {
            parseIoExtender(bytes, udpParserUtilities);
        } else if (eventId == UDPConstants.UDP_BATTERY_EVENT) {
            parseBatteryEvents(bytes, udpParserUtilities);
        } else if (eventId == UDPConstants.UDP_POWER_TAKEOFF) {
            parsePowerTakeOFF(bytes, udpParserUtilities);
        } else if (eventId == UDPConstants.UDP_OTHER_IO_MESSAGE) {
            parseIOMessageFormat(bytes, udpParserUtilities);
        } else if (eventId == UDPConstants.UDP_OTHER_IO_MESSAGE_SIXTY) {
            parseIOMessageFormatSixty(bytes, udpParserUtilities);
        }
    }
    public static final Logger LOGGER = LoggerFactory.getLogger(OtherEvents.class);
}
