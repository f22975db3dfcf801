/*
 * Relays data between a UDP server and the device-side write queue. connect resolves the server
 * address, opens a DatagramSocket and starts a ReadAsyncTask on the thread pool. readData wraps
 * each received datagram in a "[1,5,1," frame and hands it to WriteQueueService, while writeData
 * sends outgoing bytes to the stored address and port. connect sets the socket, task and
 * isConnected flag, and disconnect clears them; connect, disconnect and writeData are synchronized
 * on the handler, but readData is not. parseUdpData turns a BLEAP message's bytes from index 16 on
 * into one-entry maps keyed by EPID, may queue an acknowledgement, and passes formatted and raw
 * data to the BLEAP callback.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.datahandler;

import android.os.AsyncTask;

import com.cydelia.smartconnectsdk.bleap.BleapInterface;
import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.IDataLoggerCallback;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.MessageProcessor;
import com.cydelia.smartconnectsdk.datalogger.internal.service.WriteQueueService;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.internal.util.MessageFormatter;
import com.cydelia.smartconnectsdk.datalogger.model.Message;
import com.cydelia.udpparser.model.UDPResponse;
import com.cydelia.udpparser.parser.UDPMobileParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Handle UDP Client data based on command from client.
 */

public class UDPDataHandler extends BackOfficeDataHandler {

    public static final String TAG = "UDPDataHandler";
    /**
     * Null after disconnect or when the no-argument constructor fails to open one. connect
     * recreates it, and readData disconnects when it finds it null.
     */
    public DatagramSocket clientSocket = null;
    /**
     * Used as is by readData when already set, as by the injecting constructor. readData clears it
     * after every call.
     */
    public DatagramPacket receivePacket = null;
    public byte[] readBuffer;
    /**
     * Destination for writeData, set by connect. Until the first connect it is null and the port
     * is 0.
     */
    public InetAddress inetAddress;
    public int udpServerPortNumber;
    /**
     * An AsyncTask runs only once, so disconnect drops it and connect builds a new one whenever it
     * is null.
     */
    public ReadAsyncTask readAsyncTask = null;

    /**
     * Binds a socket to any free local port right away. On failure it only logs, leaving
     * clientSocket null until connect creates one.
     */
    public UDPDataHandler() {
        try {
            this.clientSocket = new DatagramSocket();
        } catch (SocketException e) {
            FileLog.e(TAG, "SocketException", e);
        }
    }

    /**
     * Takes the given task, socket and packet as they are and opens nothing; the address and port
     * stay unset until connect.
     */
    public UDPDataHandler(ReadAsyncTask readAsyncTask, DatagramSocket clientSocket,
            DatagramPacket receivePacket) {
        this.readAsyncTask = readAsyncTask;
        this.clientSocket = clientSocket;
        this.receivePacket = receivePacket;
    }

    /**
     * Returns 0 on success, 2 when the host name cannot be resolved and 1 when the socket cannot
     * be opened. isConnected is set before the task starts because readData reports a failed read
     * only while the flag is true.
     */
    public synchronized int connect(final String ipAddress, int udpServerPortNumber) {
        int response = 0;
        try {
            this.inetAddress = InetAddress.getByName(ipAddress);
            this.udpServerPortNumber = udpServerPortNumber;
            if (clientSocket == null) {
                clientSocket = new DatagramSocket();
            }

            isConnected = true;
            if (readAsyncTask == null) {
                readAsyncTask = new ReadAsyncTask();
            }
            readAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            DataLoggerInterface.iDataLoggerCallback.onConnectedToBackOffice(
                    true,
                    MessageProcessor.UDP_PROTOCOL);
        } catch (UnknownHostException e) {
            response = 2;
            FileLog.e(TAG, "UnknownHostException", e);
        } catch (SocketException e) {
            response = 1;
            FileLog.e(TAG, "SocketException", e);
        }
        return response;
    }
    @Override
    public synchronized byte[] connectAndGetResponseBytes(String backoffice_address, int backoffice_port, String backoffice_username, String backoffice_secret) {
        // Disconnecting first drops any old socket and task, so connect always builds a new socket
        // and a task that has never run. If a socket was open, the callback sees false before the
        // new true.
        disconnect();
        return getBytesFromResponseCode(MessageProcessor.CONNECT_COMMAND,
                connect(backoffice_address, backoffice_port));
    }

    public synchronized int disconnect() {
        // Cleared before close because a receive blocked on the socket throws once the socket
        // closes. With the flag already false, readData takes that failure as expected and sends
        // no error frame.
        isConnected = false;
        if (clientSocket != null) {
            clientSocket.close();
            // Reported only when a socket existed, so repeated disconnects notify once.
            DataLoggerInterface.iDataLoggerCallback.onConnectedToBackOffice(false,
                    MessageProcessor.UDP_PROTOCOL);
        }
        clientSocket = null;
        readAsyncTask = null;
        // Always 0; disconnectAndGetResponseBytes turns this into the reply bytes.
        return 0;
    }

    @Override
    public synchronized byte[] disconnectAndGetResponseBytes() {
        return getBytesFromResponseCode(MessageProcessor.DISCONNECT_COMMAND,
                disconnect());
    }

    /**
     * Not synchronized, so writeData and disconnect are not held up while a read waits for data.
     */
    @Override
    public void readData() {
        byte[] prefix = {'[', '1', ',', '5', ',', '1', ','};
        byte[] suffix = {']'};

        // A datagram longer than 255 bytes is cut to the 255 that one length byte can tell.
        readBuffer = new byte[255];

        try {
            if (receivePacket == null) {
                receivePacket = new DatagramPacket(readBuffer, readBuffer.length);
            }
            // The 1000 ms timeout makes receive throw SocketTimeoutException when nothing arrives,
            // so each call returns within about a second.
            clientSocket.setSoTimeout(1000);
            clientSocket.receive(receivePacket);
            int dataLength = receivePacket.getLength();
            // getData returns the whole backing buffer, so only the first dataLength bytes are
            // copied below.
            byte[] data = receivePacket.getData();

            // The length goes in as one raw byte, not as decimal digits. A 10-byte datagram gives a
            // 20-byte frame: 7 prefix, 2 length and comma, 10 payload, 1 suffix.
            byte[] standardLength = {(byte) dataLength, ','};
            byte[] out = new byte[prefix.length + standardLength.length + dataLength + suffix.length];
            System.arraycopy(prefix, 0, out, 0, prefix.length);
            System.arraycopy(standardLength, 0, out, prefix.length, standardLength.length);
            System.arraycopy(data, 0, out, prefix.length + standardLength.length, dataLength);
            System.arraycopy(suffix, 0, out, prefix.length + standardLength.length + dataLength, suffix.length);

            // Raw logging below gets these same framed bytes, not the bare datagram.
            WriteQueueService.getInstance().processMessage(out);

            MessageFormatter.getFormattedHexData(out);
            if (DataLoggerInterface.rawDataLogEnabled) {
                DataLoggerInterface.iDataLoggerCallback.onDataTransfer(IDataLoggerCallback.DIRECTION_UDP_TO_MOBILE, out);
                FileLog.writeToFileDataTransfer(IDataLoggerCallback.DIRECTION_UDP_TO_MOBILE, out);
            }
            readBuffer = null;
        } catch (SocketTimeoutException e) {
            // No data arrived within the timeout; try again on the next read.
        } catch (NullPointerException e) {
            // A null socket, as after disconnect or a failed constructor, lands here. disconnect
            // then resets isConnected and drops the task.
            disconnect();
            FileLog.e(TAG, "Trying to read Data from UDP Server, when the socket is not open", e);
        } catch (Exception e) {
            // After a disconnect the socket is closed, so the failed read is expected. Any other
            // read failure sends this fixed frame to the device. writeData sends a different one,
            // ending in 1 instead of 3.
            if (isConnected) {
                WriteQueueService.getInstance().processMessage("[1,6,1,1,3]".getBytes());
                FileLog.e(TAG, new StringBuilder("Failed to read data from UDP Server.").append(e.getClass().getName()).toString(), e);
            }
        }
        // The next call therefore builds a packet over its new 255-byte buffer. A reused packet
        // would keep the shorter length from the last receive and cut later datagrams to it.
        this.receivePacket = null;
    }

    /**
     * Synchronized with connect and disconnect, so the socket and destination cannot change during
     * a send. Any failure queues the fixed frame ending in 1 and logs the buffer as text. This
     * includes a null socket before connect.
     */
    public synchronized void writeData(final byte[] outBuffer) {
        try {
            DatagramPacket sendPacket = new DatagramPacket(outBuffer, outBuffer.length, inetAddress, udpServerPortNumber);
            clientSocket.send(sendPacket);
            if (DataLoggerInterface.rawDataLogEnabled) {
                DataLoggerInterface.iDataLoggerCallback.onDataTransfer(
                        IDataLoggerCallback.DIRECTION_MOBILE_TO_UDP, outBuffer);
                FileLog.writeToFileDataTransfer(IDataLoggerCallback.DIRECTION_MOBILE_TO_UDP, outBuffer);
            }
        } catch (Exception e) {
            WriteQueueService.getInstance().processMessage("[1,6,1,1,1]".getBytes());
            FileLog.e(TAG, new StringBuilder("WriteData Exception. Data:").append(new String(outBuffer)).toString(), e);
        }
    }

    public void parseUdpData(Message message) {
        if(BleapInterface.iBleapCallback!=null)
        {
            // Only bytes from index 16 onward reach the parser. Byte 13 is passed below as the
            // message id to the acknowledgement and both callbacks.
            byte[] ePID_Bytes = ArrayUtils.subarray(message.messageBytes,16,message.messageBytes.length);
            UDPMobileParser udpMobileParser = new UDPMobileParser();
            UDPResponse udpResponse = udpMobileParser.startUDPParser(ePID_Bytes);
            ArrayList<HashMap<Integer,Object>> epidData = new ArrayList<HashMap<Integer, Object>>();
            for(int eid_iterator = 0;eid_iterator < udpResponse.getPayloadData().size(); eid_iterator++) {
                HashMap<Integer,Object> epidObject = new HashMap<Integer,Object>();
                String epidString = udpResponse.getPayloadData().get(eid_iterator);
                // For example, "7,12,34" splits into {"7","12","34"} and gives EPID 7. The
                // formatter receives the whole array, EPID field included. If 7 matches no case,
                // or its formatter throws, the map keeps the String array as the value.
                Object formattedObject = epidString.split(",");
                int EPID = Integer.parseInt(((String[]) formattedObject)[0]);
                try {
                    switch (EPID) { // Switch block for EPID to Formatted Object Conversion
                        case DataLoggerInterface.PID_EVENT_MIL_INFO:
                            formattedObject = MessageFormatter.getMILInfoEvent((String[]) formattedObject);
                            break;
                        case DataLoggerInterface.PID_EVENT_GPS:
                            formattedObject = MessageFormatter.getGPSEvent((String[]) formattedObject);
                            break;
                        case DataLoggerInterface.PID_EVENT_TPMS:
                            formattedObject = MessageFormatter.getTPMSEvent((String[]) formattedObject);
                            break;
                        case DataLoggerInterface.PID_EVENT_DEVICE_HEALTH:
                            formattedObject = MessageFormatter.getDeviceHealthEvent((String[]) formattedObject);
                            break;
                        case DataLoggerInterface.PID_EVENT_TRIP_START:
                            formattedObject = MessageFormatter.getTripStart((String[]) formattedObject);
                            break;
                        case DataLoggerInterface.PID_EVENT_TRIP_END:
                            formattedObject = MessageFormatter.getTripEnd((String[]) formattedObject);
                            break;
                        // Impact and cornering events share one formatter.
                        case DataLoggerInterface.PID_EVENT_IMPACT_EVENT:
                        case DataLoggerInterface.PID_EVENT_CORNERING:
                            formattedObject = MessageFormatter.getImpactEvent((String[]) formattedObject);
                            break;
                        case DataLoggerInterface.PID_EVENT_BATTERY_METRICS:
                            formattedObject = MessageFormatter.getBatteryMetricsEvent((String[]) formattedObject);
                            break;
                        case DataLoggerInterface.PID_EVENT_DTC:
                            formattedObject = MessageFormatter.getDTCEvent((String[]) formattedObject);
                            break;
                        case DataLoggerInterface.PID_EVENT_CONNECT_DISCONNECT:
                            formattedObject = MessageFormatter.getConnect_DisconnectEvent((String[]) formattedObject);
                            break;
                        case DataLoggerInterface.PID_EVENT_TRIP_FUEL_CONSUMED:
                            formattedObject = MessageFormatter.getFuelConsumedEvent((String[]) formattedObject);
                            break;
                        case DataLoggerInterface.PID_EVENT_HARD_ACCEL:
                            formattedObject = MessageFormatter.getHardAccelData((String[]) formattedObject);
                            break;
                        case DataLoggerInterface.PID_EVENT_HARD_BRAKING:
                            formattedObject = MessageFormatter.getHardBrakingData((String[]) formattedObject);
                            break;
                    }
                }catch (Exception e){
                FileLog.e(TAG, "Exception in formatting ePid Data",e);
                }
                // Each map holds exactly one entry, and the list follows the parser's payload
                // order, so a repeated EPID stays a separate entry.
                epidObject.put(EPID,formattedObject);
                epidData.add(epidObject);
            }
                // Queued before either callback runs, and only when auto-acknowledgement is
                // enabled.
                if (BleapInterface.enableBleapAutoAcknowledgement)
                    sendBleapAcknowledgement(message.messageBytes[13]);
                BleapInterface.iBleapCallback.onBleapFormattedUDPData(epidData, message.messageBytes[13]);
                BleapInterface.iBleapCallback.onBleapUDPData(message.messageBytes, message.messageBytes[13]);
            }
            }

            /**
             * Builds "[1,5,1," + length byte + "," + "#" + identifier + NUL + message id +
             * checksum + "]" and queues it through WriteQueueService. The identifier is the
             * connected device name after its first '-'. If the name has no '-', indexOf gives -1
             * and the whole name is used.
             */
            public void sendBleapAcknowledgement ( byte messageId){
                byte[] prefix = {'[', '1', ',', '5', ',', '1', ','};
                byte[] suffix = {']'};
                byte[] messageIdAck = new byte[]{messageId};
                String btleIdentifierName = "#" + DataLoggerInterface.currentlyConnectedDeviceName.substring(DataLoggerInterface.currentlyConnectedDeviceName.indexOf("-") + 1);
                byte[] btleIdentifierNameAck =new StringBuilder(btleIdentifierName).append('\0').toString().getBytes();
                int totalValue=0;
                // Sums the bytes as signed Java bytes; ASCII characters and the NUL all add
                // non-negative values.
                for(byte bytes:btleIdentifierNameAck)
                    totalValue += bytes;
                // Example: the name "ABC-X1" gives "#X1\0", whose bytes 35+88+49+0 sum to 172.
                // With message id 5, (172+5)%256 = 177, so the checksum is 255-177 = 78.
                byte[] checkSum = new byte[]{(byte) (0xFF-((totalValue+messageIdAck[0])%0x100))};
                // Counts the identifier with its NUL, plus the message id and checksum. In the
                // example that is 4+1+1 = 6, and the whole frame is 7+2+6+1 = 16 bytes.
                byte[] dataLengthDigit = new byte[]{(byte) (btleIdentifierNameAck.length + messageIdAck.length + checkSum.length), ','};
                // The size adds up the same six parts in a different order. The copies below place
                // them as prefix, length and comma, identifier, message id, checksum and suffix.
                byte[] out = new byte[prefix.length + dataLengthDigit.length +suffix.length + btleIdentifierNameAck.length + checkSum.length + messageIdAck.length];
                System.arraycopy(prefix, 0, out, 0, prefix.length);
                System.arraycopy(dataLengthDigit, 0, out, prefix.length, dataLengthDigit.length);
                System.arraycopy(btleIdentifierNameAck, 0, out, prefix.length + dataLengthDigit.length, btleIdentifierNameAck.length);
                System.arraycopy(messageIdAck, 0, out, prefix.length + dataLengthDigit.length + btleIdentifierNameAck.length, messageIdAck.length);
                System.arraycopy(checkSum, 0, out, prefix.length + dataLengthDigit.length + btleIdentifierNameAck.length + messageIdAck.length, checkSum.length);
                System.arraycopy(suffix, 0, out, prefix.length + dataLengthDigit.length + btleIdentifierNameAck.length + messageIdAck.length + checkSum.length,suffix.length );
                WriteQueueService.getInstance().processMessage(out);
                MessageFormatter.getFormattedHexData(out);
            }
}
