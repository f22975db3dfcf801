package com.cydelia.smartconnectsdk.datalogger.internal.datahandler;

import android.os.AsyncTask;

import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.IDataLoggerCallback;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.MessageProcessor;
import com.cydelia.smartconnectsdk.datalogger.internal.service.WriteQueueService;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Handle TCP Client data based on command from client. The twin of UDPDataHandler over a TCP
 * socket.
 */
public class TCPDataHandler extends BackOfficeDataHandler {

    public static final String TAG = "TCPDataHandler";
    public Socket clientSocket = null;

    /**
     * Returns 0 on success, 1 on a socket error and 2 when the host cannot be resolved. The
     * connected callback fires only on success.
     */
    public synchronized int connect(final String ipAddress, int tcpServerPortNumber) {
        int response = 0;
        try {
            clientSocket = new Socket(ipAddress, tcpServerPortNumber);
            // A one-second timeout keeps read from blocking for good, so each readData call
            // returns at least once per second.
            clientSocket.setSoTimeout(1000);
            // Set before the read task starts, so the task sees the handler as connected.
            isConnected = true;
            new ReadAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            DataLoggerInterface.iDataLoggerCallback.onConnectedToBackOffice(true, MessageProcessor.TCP_PROTOCOL);
        } catch (UnknownHostException e) {
            response = 2;
            FileLog.e(TAG, "UnknownHostException", e);
        } catch (IOException e) {
            response = 1;
            FileLog.e(TAG, "IOException", e);
        }
        return response;
    }

    @Override
    public synchronized byte[] connectAndGetResponseBytes(String backoffice_address, int backoffice_port, String backoffice_username, String backoffice_secret) {
        // Disconnecting first closes any earlier socket.
        disconnect();
        return getBytesFromResponseCode(MessageProcessor.CONNECT_COMMAND,
                connect(backoffice_address, backoffice_port));
    }

    public synchronized int disconnect() {
        isConnected = false;
        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                FileLog.e(TAG, "IOException", e);
            }
            DataLoggerInterface.iDataLoggerCallback.onConnectedToBackOffice(false,
                    MessageProcessor.TCP_PROTOCOL);
        }
        clientSocket = null;
        return 0;
    }

    @Override
    public synchronized byte[] disconnectAndGetResponseBytes() {
        return getBytesFromResponseCode(MessageProcessor.DISCONNECT_COMMAND,
                disconnect());
    }

    /**
     * Not synchronized, so writeData is not held up while a read waits for data.
     */
    @Override
    public void readData() {
        // At most 255 bytes are read at a time, so a longer stream goes to the device as several
        // frames, each with a length that fits its one length byte.
        byte[] readBuffer = new byte[255];
        try {
            int dataLength = clientSocket.getInputStream().read(readBuffer);
            if (dataLength < 0) {
                throw new IOException("Connection closed by the TCP Server");
            }
            // Frames passed to the device have the form "[2,5,1," + raw length byte + "," +
            // payload + "]", as UDPDataHandler builds them for channel 1.
            byte[] out = Bytes.concat("[2,5,1,".getBytes(), new byte[]{(byte) dataLength, ','},
                    Arrays.copyOf(readBuffer, dataLength), "]".getBytes());

            WriteQueueService.getInstance().processMessage(out);

            if (DataLoggerInterface.rawDataLogEnabled) {
                DataLoggerInterface.iDataLoggerCallback.onDataTransfer(IDataLoggerCallback.DIRECTION_TCP_TO_MOBILE, out);
                FileLog.writeToFileDataTransfer(IDataLoggerCallback.DIRECTION_TCP_TO_MOBILE, out);
            }
        } catch (SocketTimeoutException e) {
            // No data arrived within the timeout; try again on the next read.
        } catch (Exception e) {
            // After a disconnect the socket is closed or cleared, so the failed read is expected.
            // Otherwise the link is lost: it is closed and the device gets this fixed frame.
            // writeData sends a different one, ending in 1 instead of 3.
            if (isConnected) {
                disconnect();
                WriteQueueService.getInstance().processMessage("[2,6,1,1,3]".getBytes());
                FileLog.e(TAG, new StringBuilder("Failed to read data from TCP Server.").append(e.getClass().getName()).toString(), e);
            }
        }
    }

    public synchronized void writeData(final byte[] outBuffer) {
        try {
            clientSocket.getOutputStream().write(outBuffer);
            if (DataLoggerInterface.rawDataLogEnabled) {
                DataLoggerInterface.iDataLoggerCallback.onDataTransfer(
                        IDataLoggerCallback.DIRECTION_MOBILE_TO_TCP, outBuffer);
                FileLog.writeToFileDataTransfer(IDataLoggerCallback.DIRECTION_MOBILE_TO_TCP, outBuffer);
            }
        } catch (Exception e) {
            // A send failure, including a write while not connected, is reported to the device
            // through this fixed frame, not thrown to the caller.
            WriteQueueService.getInstance().processMessage("[2,6,1,1,1]".getBytes());
            FileLog.e(TAG, new StringBuilder("WriteData Exception. Data:").append(new String(outBuffer)).toString(), e);
        }
    }
}
