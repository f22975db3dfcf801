/*
 * Checks the SDK's parsing directly, without any screens. It covers MessageFormatter's PID
 * formulas and supported-PID words, and the event decoders fed with records built by
 * DataLoggerDevice.udpRecord. It also covers how ReadQueueService cuts byte chunks into messages,
 * how MessageProcessor dispatches to the static DataLoggerInterface callback, and a send and
 * receive through UDPDataHandler on a loopback socket. PID readings go in as text bytes through
 * hex(), while event records are binary.
 */
package com.cydelia.smartconnectsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.IDataLoggerCallback;
import com.cydelia.smartconnectsdk.datalogger.internal.datahandler.UDPDataHandler;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.MessageProcessor;
import com.cydelia.smartconnectsdk.datalogger.internal.service.ReadQueueService;
import com.cydelia.smartconnectsdk.datalogger.internal.util.MessageFormatter;
import com.cydelia.smartconnectsdk.datalogger.model.BatteryMetrics;
import com.cydelia.smartconnectsdk.datalogger.model.Connect_DisconnectEvent;
import com.cydelia.smartconnectsdk.datalogger.model.DTCEvent;
import com.cydelia.smartconnectsdk.datalogger.model.GPSEvent;
import com.cydelia.smartconnectsdk.datalogger.model.HardBrakingData;
import com.cydelia.smartconnectsdk.datalogger.model.HealthEvent;
import com.cydelia.smartconnectsdk.datalogger.model.ImpactEvent;
import com.cydelia.smartconnectsdk.datalogger.model.MILEvent;
import com.cydelia.smartconnectsdk.datalogger.model.Message;
import com.cydelia.smartconnectsdk.datalogger.model.TPMSEvent;
import com.cydelia.smartconnectsdk.datalogger.model.TripStart;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DataLoggerDevice;

/** The rules the connected screens rest on: the PID formulas, the supported-PID words and the event records' layouts. */
@RunWith(RobolectricTestRunner.class)
public class PidAndEventRulesTest {
    /**
     * Returns the characters' bytes unchanged, so "1AF8" reaches the formatter as four ASCII
     * characters, the form these formatters parse.
     */
    static byte[] hex(String text) {
        return text.getBytes();
    }

    @Test
    public void basicPidsAreDecodedByTheirObdFormulas() throws Exception {
        // 0x1AF8 is 6904, and a quarter of it is 1726 rpm.
        assertEquals(1726, MessageFormatter.getFormattedEngineRPM(hex("1AF8")).value);
        assertEquals(62, MessageFormatter.getFormattedSpeed(hex("64")).value);                  // 100 km/h in mph
        // 0x82 is 130, and 130 minus 40 gives 90 °C.
        assertEquals(194, MessageFormatter.getFormattedEngineCoolantTemp(hex("82")).value);     // 90 °C in °F
        // 0x80 is 128, and 128 of 255 is 50.2 percent, read as 50. A load of 0xFF is the full 100.
        assertEquals(50, MessageFormatter.getFormattedFuelLevel(hex("80")).currentFuelLevel);
        assertEquals(100, MessageFormatter.getFormattedEngineLoad(hex("FF")).value);
        // The voltage text is decimal, not hex: 12600 comes out as 12.6 V.
        assertEquals(12.6f, MessageFormatter.getFormattedBatteryVoltage(hex("12600")).value, 0.001);
        // 0x015E is 350, and a hundredth of that is 3.5, kept as 3.
        assertEquals(3, MessageFormatter.getFormattedMAFRate(hex("015E")).value);
        // 440 °C times 1.8 plus 32 gives 824 °F.
        assertEquals(824, MessageFormatter.getFormattedCatalystTemperatureSensor(hex("12C0")).value); // 4800/10 - 40 = 440 °C
        // A reading the vehicle does not report ("NA") gives no value, not a computed one.
        assertThrows(NumberFormatException.class, () -> MessageFormatter.getFormattedSpeed(hex("NA")));
        assertThrows(NumberFormatException.class, () -> MessageFormatter.getFormattedEngineCoolantTemp(hex("NA")));
    }

    @Test
    public void supportedPidWordsGiveOnePidPerSetBitWithLeadingZerosKept() {
        // PIDs 1, 4 and 32 in the first word; 47 and 51 in the second, whose hex has leading zeros (00022000).
        assertEquals(Arrays.asList(1, 4, 32, 47, 51), MessageFormatter.processPids(hex("2415919105,139264")));
        // 2415919105 is 0x90000001: counting from the top bit as 1, bits 1, 4 and 32 give PIDs 1,
        // 4 and 32. The second word counts on from 33, so its bits 15 and 19 give 47 and 51. Here
        // 2147483648 sets only the top bit of the second word, giving 33.
        assertEquals(Arrays.asList(33), MessageFormatter.processPids(hex("0,2147483648")));
        // A single all-zero word gives null, not an empty list.
        assertNull(MessageFormatter.processPids(hex("0")));
    }

    @Test
    public void eventRecordsAreReadInTheirLayouts() {
        DataLoggerDevice logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");
        // Speeds arrive in km/h and come out in mph, so 80, 20 and 15 become 50, 12 and 9.
        HardBrakingData brake = MessageFormatter.getHardBrakingData(logger.udpRecord(4, new byte[]{80, 20, 15}));
        assertEquals(Arrays.asList(50, 12, 9), Arrays.asList(brake.initialSpeed, brake.finalSpeed, brake.maxBraking));
        assertEquals(42.4734, brake.udpMessageHeader.latitude, 1e-4);
        assertEquals(-83.2219, brake.udpMessageHeader.longitude, 1e-4);
        HealthEvent health = MessageFormatter.getDeviceHealthEvent(logger.udpRecord(15, new byte[]{1, 2, 3}));
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(health.faultGroup, health.faultID, health.faultRecoveryAction));
        BatteryMetrics battery = MessageFormatter.getBatteryMetrics(logger.udpRecord(33, new byte[]{118, 126, (byte) 131, 30, 0, 0, 0}));
        // Voltages are tenths of a volt, so 118, 126 and 131 become 11.8, 12.6 and 13.1. The next
        // byte, 30, is the engine start time.
        assertEquals(Arrays.asList(11.8f, 12.6f, 13.1f, 30f), Arrays.asList(battery.minimumBatteryVoltage, battery.restingVoltage,
                battery.avgInTripVoltage, (float) battery.engineStartTime));
        ImpactEvent cornering = MessageFormatter.getImpactEvent(logger.udpRecord(43, new byte[]{1, 50, 0, 90, 0}));
        // Trigger and maximum are followed here by zero bytes (50,0 and 90,0), and are read as 50
        // and 90.
        assertEquals(Arrays.asList(1, 50, 90), Arrays.asList(cornering.eventType, cornering.triggerValue, cornering.maximumValue));
        // The payload is padded to 18 bytes, and its distance byte of 100 km comes out as 62
        // miles.
        MILEvent milEvent = MessageFormatter.getMILInfoEvent(logger.udpRecord(50, Arrays.copyOf(new byte[]{1, 2, 100}, 18)));
        assertEquals(Arrays.asList(1, 2, 62), Arrays.asList(milEvent.milStatus, milEvent.dtcCount, milEvent.milDistance));
        byte[] trip = Arrays.copyOf("1HGCM82633A004352".getBytes(), 39);
        trip[36] = 7; // trip number, after the 18-byte VIN and IMEI
        TripStart tripStart = MessageFormatter.getTripStart(logger.udpRecord(8, trip));
        assertEquals(Arrays.asList("1HGCM82633A004352", 7), Arrays.asList(tripStart.vin, tripStart.tripNumber));
        Connect_DisconnectEvent connect = MessageFormatter.getConnect_DisconnectEvent(logger.udpRecord(14, new byte[31]));
        // An all-zero 31-byte payload gives event type 0.
        assertEquals(0, connect.eventType);

        // The stored (BLEAP) records arrive split into fields: GPS, TPMS and DTC.
        GPSEvent gps = MessageFormatter.getGPSEvent(MessageFormatter.getUDPData(logger.udpRecord(1, new byte[15])));
        assertEquals(42.4734, gps.udpMessageHeader.latitude, 1e-4);
        TPMSEvent tyres = MessageFormatter.getTPMSEvent(MessageFormatter.getUDPData(logger.udpRecord(34, new byte[]{1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0})));
        assertEquals(Arrays.asList(1, 1), Arrays.asList(tyres.numberOfDevices, tyres.flag));
        DTCEvent dtcs = MessageFormatter.getDTCEvent(MessageFormatter.getUDPData(logger.udpRecord(18, new byte[]{1, 1, 0x01, 0x03, 0})));
        // The DTC bytes 0x01 and 0x03 are read low byte first as 0x0301 and printed as P0301.
        assertEquals(Arrays.asList(1, 1, "P0301"), Arrays.asList(dtcs.milStatus, dtcs.dtcCount, dtcs.dtcRecords.get(0).dtcCode));
    }

    @Test
    public void dtcCodesKeepTheirLeadingZerosAndTyreSensorBytesAreUnsigned() {
        DataLoggerDevice logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");
        DTCEvent dtcs = MessageFormatter.getDTCEvent(MessageFormatter.getUDPData(logger.udpRecord(18, new byte[]{1, 1, (byte) 0x87, 0x00, 0})));
        // 0x87 then 0x00, read low byte first, is 0x0087, printed with its zeros kept as P0087.
        assertEquals("P0087", dtcs.dtcRecords.get(0).dtcCode);
        // (byte) 140 is -116 as a signed Java byte, and byteToInt must give back 140.
        assertEquals(140, MessageFormatter.byteToInt((byte) 140)); // a tyre at 85 °C, offset by 55
    }

    /** A read queue whose processor keeps the messages it is handed. */
    static ReadQueueService queueInto(List<Message> handled) {
        ReadQueueService queue = new ReadQueueService();
        // The anonymous processor only records each message instead of handling it. The list
        // therefore shows exactly what the queue parsed, in order.
        queue.initializeTestHooks(new MessageProcessor(null, null, null, null, null, null, null) {
            @Override
            public void handleIncomingMessage(Message message) {
                handled.add(message);
            }
        });
        return queue;
    }

    @Test
    public void anEventFrameIsWholeByItsLengthByteWhateverTheEpidsDigits() {
        DataLoggerDevice logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");
        List<Message> handled = new ArrayList<>();
        ReadQueueService queue = queueInto(handled);
        for (int epid : new int[]{4, 15}) {
            byte[] record = logger.udpRecord(epid, new byte[]{1, 2, 3});
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            // Text header, then the record's length as one raw byte, then the binary record and
            // the closing bracket. EPIDs 4 and 15 differ in digit count, and the frame must still
            // be cut at the length given by that byte.
            frame.writeBytes(("[6,2,6,3," + epid + ",").getBytes());
            frame.write(record.length);
            frame.write(',');
            frame.writeBytes(record);
            frame.write(']');
            queue.handleData(frame.toByteArray());
        }
        // A text frame after the two event frames must still come through, showing the parser kept
        // its place.
        queue.handleData("[5,2,13,1,64]".getBytes());
        assertEquals(Arrays.asList(6, 6, 5), Arrays.asList(handled.get(0).channelID, handled.get(1).channelID, handled.get(2).channelID));
    }

    @Test
    public void framesAfterAnUnknownChannelASplitHeaderOrAnEventInTheSameChunkAreRead() {
        DataLoggerDevice logger = new DataLoggerDevice("10012345", "00:1B:DC:07:3A:51");
        List<Message> handled = new ArrayList<>();
        ReadQueueService queue = queueInto(handled);
        // Channel 4 never reaches the processor, yet the frame after it must still be read.
        queue.handleData("[4,2,1,0]".getBytes());
        queue.handleData("[5".getBytes());
        // The "[5" header split across two chunks must be joined into one message.
        queue.handleData(",2,13,1,64]".getBytes());
        byte[] record = logger.udpRecord(4, new byte[]{1, 2, 3});
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        chunk.writeBytes("[6,2,6,3,4,".getBytes());
        chunk.write(record.length);
        chunk.write(',');
        chunk.writeBytes(record);
        // An event frame and a text frame in one chunk, and both must come out.
        chunk.writeBytes("][5,2,12,2,1AF8]".getBytes());
        queue.handleData(chunk.toByteArray());
        assertEquals(Arrays.asList(5, 6, 5), Arrays.asList(handled.get(0).channelID, handled.get(1).channelID, handled.get(2).channelID));
        // The event's messageBytes start at index 9, the EPID digit after "[6,2,6,3,", and stop
        // before the 16 bytes of "][5,2,12,2,1AF8]".
        assertArrayEquals(Arrays.copyOfRange(chunk.toByteArray(), 9, chunk.size() - 16), handled.get(1).messageBytes);
        // A tunnel frame whose notification ends right after its length byte.
        Message head = MessageFormatter.getMessageFromBytes(new byte[]{'1', ',', '1', ',', '1', ',', 5});
        // Even with nothing after the length byte the message parses, with an empty messageBytes.
        assertEquals(Arrays.asList(5, 0), Arrays.asList(head.numberOfFields, head.messageBytes.length));
    }

    @Test
    public void aProcessorGivenItsHandlersAnswersOnTheCustomizationChannel() {
        List<Object> wifiLists = new ArrayList<>();
        // The callback is a static field, so the original is saved here and restored in finally,
        // even if handling throws, so other tests keep it.
        IDataLoggerCallback callback = DataLoggerInterface.iDataLoggerCallback;
        // A dynamic proxy answers every callback method with null and records only the first
        // argument of onWifiList.
        DataLoggerInterface.iDataLoggerCallback = (IDataLoggerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IDataLoggerCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onWifiList")) {
                        wifiLists.add(args[0]);
                    }
                    return null;
                });
        try {
            new MessageProcessor(null, null, null, null, null, null, null).handleIncomingMessage(MessageFormatter.getMessageFromBytes(hex("9,2,1,2,HomeNet,Office")));
        } finally {
            DataLoggerInterface.iDataLoggerCallback = callback;
        }
        // Both names arrive together, in a single onWifiList call.
        assertEquals(Arrays.asList(Arrays.asList("HomeNet", "Office")), wifiLists);
    }

    @Test
    public void aUdpTunnelDatagramGoesOutWhileTheReadWaits() throws Exception {
        // Port 0 lets the system pick a free port; the socket both receives and, through its own
        // port, is the destination of the write.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            DatagramPacket received = new DatagramPacket(new byte[255], 255);
            UDPDataHandler udp = new UDPDataHandler(null, socket, received);
            udp.inetAddress = InetAddress.getLoopbackAddress();
            udp.udpServerPortNumber = socket.getLocalPort(); // the datagram comes back to the waiting read
            // readData runs on its own thread so the test can write while it waits. The 200 ms
            // sleep gives it time to start reading first.
            Thread reader = new Thread(udp::readData);
            reader.start();
            Thread.sleep(200);
            udp.writeData(hex("hello"));
            // join returns once the read has finished, after which received holds the datagram and
            // its length.
            reader.join();
            assertEquals("hello", new String(received.getData(), 0, received.getLength()));
        }
    }
}
