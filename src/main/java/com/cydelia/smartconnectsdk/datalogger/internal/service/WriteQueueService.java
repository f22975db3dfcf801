/*
 * Queues outgoing byte messages and writes them one at a time to a BLE GATT characteristic from a
 * background AsyncTask. processMessage enqueues a message and starts a task if none is running,
 * and that task drains the queue through nextMessage and handleData. handleData splits each
 * message into chunks of at most MAX_MESSAGE_SIZE bytes. After each chunk it waits up to 5 s on
 * dataWrittenEvent, until onDataWrittenEvent, an EventBus background subscriber, stores the
 * acknowledged bytes and notifies. initializeBluetoothGatt must run before any write; until then
 * writeData and registerForCallback return false.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.AsyncTask;

import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.IDataLoggerCallback;
import com.cydelia.smartconnectsdk.datalogger.internal.connection.ConnectionManager;
import com.cydelia.smartconnectsdk.datalogger.internal.event.DataWrittenEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.MessageProcessor;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.internal.util.MessageFormatter;
import com.cydelia.smartconnectsdk.datalogger.model.Message;

import hugo.weaving.DebugLog;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WriteQueueService {

	public static final String TAG = WriteQueueService.class.getSimpleName();

	public static WriteQueueService mWriteQueueService;

	/**
	 * Holds the unsent rest of the current message. processOutgoingMessage shortens it and sets it
	 * to null after the last chunk, which ends the loop in handleData.
	 */
	public byte[] outgoingMessageData;
	/**
	 * This is the monitor shared by handleData and onDataWrittenEvent, and its data field holds
	 * the latest acknowledged bytes.
	 */
	public DataWrittenEvent dataWrittenEvent = new DataWrittenEvent();
	public Queue<byte[]> queue;
	public boolean processing;

	public static BluetoothGatt bluetoothGatt;

	public static WriteQueueService getInstance() {
		if (mWriteQueueService != null) {
			return mWriteQueueService;
		} else {
			createInstance();
			return mWriteQueueService;
		}
	}

	public static void createInstance() {
		mWriteQueueService = new WriteQueueService();
	}

	public static void initializeBluetoothGatt(BluetoothGatt bluetoothGatt) {
		WriteQueueService.bluetoothGatt = bluetoothGatt;
	}

	public WriteQueueService() {
		// This registration is what lets EventBus deliver acknowledgements to onDataWrittenEvent.
		EventBus.getDefault().register(this);
		this.queue = new ArrayDeque<>();
		this.processing = false;
	}

	/**
	 * Writes straight to the auth characteristic, bypassing the queue and the acknowledgement
	 * wait.
	 */
	public static boolean authenticate(byte[] data) {
		return writeData(data, UUID.fromString(MessageProcessor.CYDELIA_AUTH_CHARACTERSTIC), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	}

	@DebugLog
	public void handleData(byte[] data) {
		this.outgoingMessageData = data;
		// The copy keeps the whole message for the formatted log, because outgoingMessageData is
		// cut into chunks below.
		byte[] logMessage = this.outgoingMessageData.clone();
		FileLog.d(TAG, "NEW DATA WRITE:" + new String(outgoingMessageData));
		MessageFormatter.getFormattedHexData(outgoingMessageData);
		do {
			synchronized (dataWrittenEvent) {
				byte[] lastSentData = processOutgoingMessage();
				try {
					// The chunk is written while the lock is held. An early acknowledgement
					// therefore blocks in onDataWrittenEvent until wait releases the monitor, and
					// its notify is not lost. An interrupt is logged, and the checks below still
					// run.
					dataWrittenEvent.wait(5000L);
				} catch (InterruptedException e) {
					FileLog.e(TAG, "InterruptedException while waiting to write", e);
				}
				if (DataLoggerInterface.rawDataLogEnabled) {
					DataLoggerInterface.iDataLoggerCallback.onDataTransfer(IDataLoggerCallback.DIRECTION_MOBILE_TO_DATALOGGER, lastSentData);
					FileLog.writeToFileDataTransfer(IDataLoggerCallback.DIRECTION_MOBILE_TO_DATALOGGER, lastSentData);
				}
				// A null acknowledgement, or one that differs from the chunk just written, ends
				// the loop. Any later chunks of this message are left unsent.
				if (dataWrittenEvent.data == null) {
					FileLog.e(TAG, "Data Acknowledgement came back as null. Data Sent:" + new String(lastSentData));
					break;
				} else if (!Arrays.equals(dataWrittenEvent.data, lastSentData)) {
					FileLog.e(TAG, "Data sent is not equals to Data acknowledged. Data Sent:" + new String(lastSentData) + " Data Acknowledged:" + new String(dataWrittenEvent.data));
					break;
				}
			}
		} while (outgoingMessageData != null);

		if (DataLoggerInterface.formattedDataLogEnabled) {
			// Drops the first and last byte of the full message before parsing. For a 10-byte
			// message, indexes 1 to 8 are parsed.
			Message messageToSend = MessageFormatter.getMessageFromBytes(Arrays.copyOfRange(logMessage, 1, logMessage.length - 1));
			DataLoggerInterface.iDataLoggerCallback.onDataTransfer(IDataLoggerCallback.DIRECTION_MOBILE_TO_DATALOGGER, messageToSend);
		}
	}

	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onDataWrittenEvent(DataWrittenEvent dataWrittenEvent) {
		synchronized (this.dataWrittenEvent) {
			// Copies the bytes into the shared instance instead of replacing it, because
			// handleData waits on that exact object.
			this.dataWrittenEvent.data = dataWrittenEvent.data;
			this.dataWrittenEvent.notify();
		}
	}

	private byte[] processOutgoingMessage() {
		byte[] data = this.outgoingMessageData;
		// If MAX_MESSAGE_SIZE were 20, a 45-byte message would go out as 20, 20 and 5 bytes over
		// three calls.
		if (outgoingMessageData.length > ConnectionManager.MAX_MESSAGE_SIZE) {
			data = Arrays.copyOfRange(outgoingMessageData, 0, ConnectionManager.MAX_MESSAGE_SIZE);
			outgoingMessageData = Arrays.copyOfRange(outgoingMessageData, ConnectionManager.MAX_MESSAGE_SIZE, outgoingMessageData.length);
		} else {
			outgoingMessageData = null;
		}
		// handleData judges this write only by the acknowledgement it then waits for.
		writeData(data, UUID.fromString(MessageProcessor.CYDELIA_CHARACTERSTIC_RECEIVE_UUID), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		return data;
	}

	@DebugLog
	public synchronized void processMessage(byte[] data) {
		this.queue.add(data);
		if (!this.processing) {
			this.processing = true;
			new HandleAsync().execute();
		}
	}

	/**
	 * Takes the next message to write. With none left, processing ends under the same lock as
	 * processMessage, so a message queued from another thread meanwhile starts a new task.
	 */
	private synchronized byte[] nextMessage() {
		// The flag is cleared only when the queue is already empty, just before poll returns null
		// and the task loop ends.
		processing = !queue.isEmpty();
		return queue.poll();
	}

	public static boolean registerForCallback(UUID characteristicUUID) {
		BluetoothGattCharacteristic characteristic;

		if (bluetoothGatt == null) {
			FileLog.e(TAG, "BluetoothGatt interface null");
			return false;
		}
		characteristic = bluetoothGatt.getService(UUID.fromString(MessageProcessor.CYDELIA_SERVICE_UUID)).getCharacteristic(characteristicUUID);

		int charaProp = characteristic.getProperties();

		if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			return bluetoothGatt.setCharacteristicNotification(characteristic, true);
		}
		return false;

	}

	public static boolean writeData(byte[] data, UUID characteristicUUID, int writeType) {
		boolean operationInitiationStatus = false;
		BluetoothGattCharacteristic characteristic;

		if (bluetoothGatt == null) {
			FileLog.e(TAG, "BluetoothGatt interface null");
			return false;
		}

		try {
			// Any exception while looking up the service or characteristic, or while writing, is
			// logged, and false is returned.
			characteristic = bluetoothGatt.getService(UUID.fromString(MessageProcessor.CYDELIA_SERVICE_UUID)).getCharacteristic(characteristicUUID);

			int charaProp = characteristic.getProperties();

			if ((charaProp | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
				characteristic.setValue(data);
				characteristic.setWriteType(writeType);
				// Per the Android API, true means only that the write was started, not that it
				// completed.
				operationInitiationStatus = bluetoothGatt.writeCharacteristic(characteristic);
			}

		} catch (Exception e) {
			FileLog.e(TAG, "FAILED TO WRITE DATA", e);
		}

		return operationInitiationStatus;
	}

	public class HandleAsync extends AsyncTask<Void, Void, Void> {
		private HandleAsync() {
		}

		@Override
		public Void doInBackground(Void... params) {
			byte[] data;
			// Each message is fully written, or abandoned, before the next is taken.
			while ((data = nextMessage()) != null) {
				handleData(data);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	}

}
