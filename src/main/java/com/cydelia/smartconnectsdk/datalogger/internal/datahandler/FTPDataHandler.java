package com.cydelia.smartconnectsdk.datalogger.internal.datahandler;

import android.os.Environment;

import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.MessageProcessor;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.model.Message;
import com.google.common.primitives.Bytes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * FTP link to the server the logger names, and the firmware (FOTA) files kept on the phone in
 * Downloads/DLDATA, the folder the app's FOTAHelper downloads them to. Only the base name of a
 * file name from the logger is used, so every file stays in that folder.
 */
public class FTPDataHandler extends BackOfficeDataHandler {

    public static final String TAG = "FTPDataHandler";
    public FTPClient ftpClient = new FTPClient();

    /**
     * Reply "[8,5,1]" on success, else "[8,6,1,1,<code>]": 1 on a connection error, 2 when the
     * host cannot be resolved, 3 when the login is refused.
     */
    @Override
    public synchronized byte[] connectAndGetResponseBytes(String backoffice_address, int backoffice_port, String backoffice_username, String backoffice_secret) {
        disconnect();
        int response = 0;
        try {
            ftpClient.connect(backoffice_address, backoffice_port);
            if (ftpClient.login(backoffice_username, backoffice_secret)) {
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                isConnected = true;
                DataLoggerInterface.iDataLoggerCallback.onConnectedToBackOffice(true, MessageProcessor.FTP_PROTOCOL);
            } else {
                response = 3;
                ftpClient.disconnect();
            }
        } catch (UnknownHostException e) {
            response = 2;
            FileLog.e(TAG, "UnknownHostException", e);
        } catch (IOException e) {
            response = 1;
            FileLog.e(TAG, "IOException", e);
        }
        return getBytesFromResponseCode(MessageProcessor.CONNECT_COMMAND, response);
    }

    public synchronized int disconnect() {
        if (ftpClient.isConnected()) {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                FileLog.e(TAG, "IOException", e);
            }
        }
        if (isConnected) {
            DataLoggerInterface.iDataLoggerCallback.onConnectedToBackOffice(false, MessageProcessor.FTP_PROTOCOL);
        }
        isConnected = false;
        return 0;
    }

    /**
     * Reply "[8,5,2]", also when never connected.
     */
    @Override
    public synchronized byte[] disconnectAndGetResponseBytes() {
        return getBytesFromResponseCode(MessageProcessor.DISCONNECT_COMMAND, disconnect());
    }

    /**
     * FTP transfers run on request, so nothing is polled.
     */
    @Override
    public void readData() {
    }

    /**
     * Channel 3 chunk request from the logger: "[3,1,<cmd>,3,<fileName>,<offset>,<length>]", so
     * messageBytes is "<fileName>,<offset>,<length>" (offset and length in decimal bytes).
     * Reply "[3,5,<cmd>,<L>,<L bytes of the file from offset>]" with L one raw byte, as on channels
     * 1 and 2. L is at most 255 (a larger length is cut to 255) and is less than the length asked
     * for only at the end of the file; 0 means the offset is at or past the end. Reply
     * "[3,6,<cmd>,1,1]" when the file cannot be read or the request cannot be parsed.
     */
    public byte[] getFOTA(Message message) {
        try {
            String[] fields = new String(message.messageBytes).split(",");
            File file = new File(getFotaFolder(), new File(fields[0]).getName());
            byte[] chunk = new byte[Math.min(Integer.parseInt(fields[2]), 255)];
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
            randomAccessFile.seek(Long.parseLong(fields[1]));
            int dataLength = Math.max(randomAccessFile.read(chunk), 0);
            randomAccessFile.close();
            return Bytes.concat(("[3,5," + message.commandID + ",").getBytes(), new byte[]{(byte) dataLength, ','},
                    Arrays.copyOf(chunk, dataLength), "]".getBytes());
        } catch (Exception e) {
            FileLog.e(TAG, "Failed to read the FOTA file chunk", e);
            return ("[3,6," + message.commandID + ",1,1]").getBytes();
        }
    }

    /**
     * Channel 8 command 3 "[8,1,3,1,<remoteFileName>]": downloads that file from the connected FTP
     * server into the firmware folder under its base name. Reply "[8,5,3]", or "[8,6,3,1,1]" when
     * not connected or the transfer fails (a partial file is removed).
     */
    public byte[] downloadFOTA(int numberOfFields, byte[] payload) {
        int response = 1;
        File file = null;
        try {
            String remoteFileName = new String(payload);
            File folder = getFotaFolder();
            folder.mkdirs();
            file = new File(folder, new File(remoteFileName).getName());
            OutputStream outputStream = new FileOutputStream(file);
            boolean downloaded = ftpClient.retrieveFile(remoteFileName, outputStream);
            outputStream.close();
            response = downloaded ? 0 : 1;
        } catch (Exception e) {
            FileLog.e(TAG, "Failed to download the FOTA file", e);
        }
        if (response != 0 && file != null) {
            file.delete();
        }
        return getBytesFromResponseCode(MessageProcessor.DOWNLOAD_COMMAND, response);
    }

    /**
     * Channel 8 command 5: reply "[8,5,5,<n>,<name1>,...,<namen>]" with the files in the firmware
     * folder, e.g. "[8,5,5,2,a.bin,b.bin]", or "[8,5,5,0]" when there are none.
     */
    public byte[] getFOTAFileNames() {
        String[] fileNames = getFotaFolder().list();
        if (fileNames == null) {
            fileNames = new String[0];
        }
        StringBuilder stringBuilder = new StringBuilder("[8,5,5,").append(fileNames.length);
        for (String fileName : fileNames) {
            stringBuilder.append(",").append(fileName);
        }
        return stringBuilder.append("]").toString().getBytes();
    }

    /**
     * Channel 8 command 6 "[8,1,6,1,<fileName>]": deletes that file from the firmware folder.
     * Reply "[8,5,6]", or "[8,6,6,1,1]" when it could not be deleted.
     */
    public byte[] deleteFOTAFiles(String fileName) {
        boolean deleted = new File(getFotaFolder(), new File(fileName).getName()).delete();
        return getBytesFromResponseCode(MessageProcessor.DELETE_FOTA_COMMAND, deleted ? 0 : 1);
    }

    private File getFotaFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DLDATA");
    }
}
