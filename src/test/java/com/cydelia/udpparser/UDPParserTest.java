/*
 * Checks the UDP parsers on hand-built binary input. Before each test, a properties file and a PID
 * list are written to a temporary folder to configure UDPParser, which then reads gateway packets
 * of records. UDPMobileParser reads single records. Every record gets the same fixed header, so
 * each expected line is HEADER_REPORT or HEADER followed by the decoded data fields.
 */
package com.cydelia.udpparser;

import static org.junit.Assert.assertEquals;

import com.cydelia.udpparser.config.UDPProperties;
import com.cydelia.udpparser.model.UDPResponse;
import com.cydelia.udpparser.parser.OBDParserImp;
import com.cydelia.udpparser.parser.UDPMobileParser;
import com.cydelia.udpparser.parser.UDPParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UDPParserTest {
    static final String HEADER_REPORT = "2,091320122640,-60,1234,42.3,-83.0,190,3,1,1,0,";
    /** The header fields between the type and the data, with their commas (the OBD message's last "0," is data). */
    static final String HEADER = HEADER_REPORT.substring(1, HEADER_REPORT.length() - 2);
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    UDPProperties properties = new UDPProperties();

    @Before
    public void loadConfiguration() throws Exception {
        // Only the OBD message report is enabled in ASCII. PID 12 has one 16-bit value scaled by
        // 0.25. PID 65 has an 8-bit binary field, an 8-bit integer offset by -40, and a 16-bit
        // value scaled by 0.5.
        Files.writeString(folder.getRoot().toPath().resolve("events.properties"),
                "udp.ascii.obdMessage=true\nudp.ascii.hardBraking=false\n");
        Files.writeString(folder.getRoot().toPath().resolve("pids.xml"), "<PIDs>"
                + "<PID><ID>12</ID>" + parameter(16, "0.25", "0", "float") + "</PID>"
                + "<PID><ID>65</ID>" + parameter(8, "1", "0", "binary") + parameter(8, "1", "-40", "integer")
                + parameter(16, "0.5", "0", "float") + "</PID></PIDs>");
        properties.setUDPEventsPath(folder.getRoot() + "/events.properties");
        properties.setOBDPidPath(folder.getRoot() + "/pids.xml");
        properties.setIsParsingReq(true);
    }

    static String parameter(int bits, String resolution, String offset, String type) {
        return "<parameter><number>1</number><Bits>" + bits + "</Bits><resolution>" + resolution
                + "</resolution><offset>" + offset + "</offset><outputtype>" + type + "</outputtype></parameter>";
    }

    /** A record: the 22-byte header (at 13.09.2020 12:26:40 GMT, 42.3 N 83.0 W), the data and the checksum. */
    static byte[] record(int type, byte[] data) {
        // 22 header bytes, the data and one checksum byte. The length byte counts the data plus
        // the checksum, and 0xC4 is -60 as a signed byte, the RSSI shown in the header line.
        ByteBuffer record = ByteBuffer.allocate(23 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) type).put((byte) (data.length + 1)).putInt(1600000000).put((byte) 0xC4).putShort((short) 1234)
                .putInt(423000000).putInt(-830000000).putInt(190).put((byte) 0x4D).put(data);
        // Summing signed bytes gives the same low 8 bits as summing unsigned ones, so ~sum cast to
        // a byte is the same one's-complement checksum DataLoggerDevice.checksum computes.
        int sum = 0;
        for (int i = 0; i < record.position(); i++) {
            sum += record.get(i);
        }
        return record.put((byte) ~sum).array();
    }

    /** OBD message data: the PID, a flags byte, the value's size and the value, lowest byte first. */
    static byte[] obd(int pid, int... value) {
        ByteBuffer data = ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) pid).put((byte) 0)
                .put((byte) value.length);
        for (int b : value) {
            data.put((byte) b);
        }
        return data.array();
    }

    /** A gateway packet: '#', the serial, a NUL and a message id, then the records. */
    static byte[] packet(byte[]... records) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.writeBytes("#1234\0\1".getBytes());
        for (byte[] record : records) {
            packet.writeBytes(record);
        }
        return packet.toByteArray();
    }

    UDPResponse parse(byte[] packet) {
        // "#1234\0\1" is 7 bytes, so the records start at offset 7 and take the packet's length
        // less 7.
        return new UDPParser(properties).startUDPParser(packet, "1234", packet.length - 7, 7);
    }

    @Test
    public void gatewayPacketGivesTheReportsThePropertiesEnableOrBase64WhenParsingIsOff() {
        // The value bytes E0 2E, lowest first, make 0x2EE0 = 12000, and 12000 × 0.25 = 3000.0. The
        // type-4 record yields no line under these properties.
        byte[] packet = packet(record(2, obd(12, 0xE0, 0x2E)), record(4, new byte[]{30, 40, 50}));
        UDPResponse response = parse(packet);
        assertEquals("Ascii", response.getpayloadType());
        assertEquals(List.of(HEADER_REPORT + "12,3000.0"), response.getPayloadData());

        // With parsing off, the whole packet comes back Base64-encoded, its 7-byte prefix
        // included.
        properties.setIsParsingReq(false);
        response = parse(packet);
        assertEquals("Binary", response.getpayloadType());
        assertEquals(List.of(Base64.getEncoder().encodeToString(packet)), response.getPayloadData());
    }

    @Test
    public void recordWithABadChecksumIsSkippedAndTheNextIsParsed() {
        byte[] corrupted = record(2, obd(12, 0xE0, 0x2E));
        // Byte 24 is the OBD flags byte inside the first record's data, so that record's checksum
        // no longer matches. The second record's 0x0BB8 = 3000 gives 750.0.
        corrupted[24]++;
        assertEquals(List.of(HEADER_REPORT + "12,750.0"), parse(packet(corrupted, record(2, obd(12, 0xB8, 0x0B)))).getPayloadData());
    }

    @Test
    public void pidParametersAreDecodedByTheirBitsResolutionOffsetAndType() {
        // The bytes FB 00 5A 05, lowest first, make 0x055A00FB. The top 8 bits, 0x05, print as
        // binary 00000101. The next 8 bits give 90 - 40 = 50, and the low 16 bits give 251 × 0.5 =
        // 125.5.
        assertEquals(List.of(HEADER_REPORT + "65,00000101;50;125.5"),
                parse(packet(record(2, obd(65, 0xFB, 0x00, 90, 0x05)))).getPayloadData());
    }

    @Test
    public void aPidMissingFromTheListIsNotDecodedWithTheFirstEntrysLayout() {
        // PID 13 is not in pids.xml, so nothing is decoded and the result is empty.
        assertEquals("", new OBDParserImp(properties.getObdPidList()).createEngineeringData(13, new byte[]{0x2E, (byte) 0xE0}));
    }

    @Test
    public void anObdEventsEpochTimestampIsReportedInPlainDigits() {
        // 13 bytes of event data; the expected line shows the 1600000000 timestamp as plain
        // digits.
        byte[] event = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 5).put((byte) 1).putShort((short) 0)
                .put((byte) 3).put((byte) 2).putShort((short) 12).putInt(1600000000).array();
        assertEquals(List.of("7" + HEADER + "5,1,3,2,12,1600000000"),
                new UDPMobileParser().startUDPParser(record(7, event)).getPayloadData());
    }

    @Test
    public void fractionalValuesAreReportedWhereTheDefaultLocaleUsesADecimalComma() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // 0x2EE2 = 12002, and 12002 × 0.25 = 3000.5, which must keep its point under
            // Locale.GERMANY. The mobile parser's bytes 123, 124 and 125 likewise print as 12.3,
            // 12.4 and 12.5.
            assertEquals(List.of(HEADER_REPORT + "12,3000.5"), parse(packet(record(2, obd(12, 0xE2, 0x2E)))).getPayloadData());
            assertEquals(List.of("33" + HEADER + "12.3,12.4,12.5,30"),
                    new UDPMobileParser().startUDPParser(record(33, new byte[]{123, 124, 125, 30, 0, 0, 0})).getPayloadData());
        } finally {
            // Restored so later tests run under the original default locale.
            Locale.setDefault(locale);
        }
    }
}
