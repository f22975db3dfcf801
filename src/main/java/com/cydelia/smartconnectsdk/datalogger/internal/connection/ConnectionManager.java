/*
 * Opens and tears down a Bluetooth LE GATT link to a data logger and forwards the GATT callbacks
 * to a MessageProcessor. connect drops any old link and builds a fresh GATT connection and
 * processor. The callback then runs connected, service discovery, an MTU request on API 21 and
 * later, and authentication, in that order. At each state change it posts a
 * ConnectionStatusChangeEvent: 2 when connecting starts, 3 after discovery, 0 on disconnect.
 * Incoming notifications go through ReadQueueService. Connection state, device name, address and
 * message size are static, so all instances share them.
 */
package com.cydelia.smartconnectsdk.datalogger.internal.connection;

import app.logging.LogHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.internal.event.ConnectionStatusChangeEvent;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.MessageProcessor;
import com.cydelia.smartconnectsdk.datalogger.internal.service.ReadQueueService;
import com.cydelia.smartconnectsdk.datalogger.internal.service.WriteQueueService;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;

import hugo.weaving.DebugLog;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class ConnectionManager {
    public static final String TAG = "ConnectionManager";
    /**
     * Static and shared across instances. Every assignment in this class is followed by posting
     * the same value as a ConnectionStatusChangeEvent.
     */
    public static int mConnectionState;
    public static String currentlyConnectedDeviceName;
    public static String currentlyConnectedDeviceAddress;
    /**
     * Static and starts at 20. Each MTU exchange sets it: to the negotiated MTU less the ATT
     * header when it succeeds, back to 20 when it fails.
     */
    public static int MAX_MESSAGE_SIZE = 20;
    public Context context;
    public BluetoothGatt mBluetoothGatt;
    public BluetoothAdapter mBluetoothAdapter;
    public MessageProcessor mMessageProcessor;
    public EventBus eventBus;

    /**
     * This constructor writes the address into the static field, so the change is seen by every
     * instance. mMessageProcessor stays null until setMessageProcessor or connect sets it.
     */
    public ConnectionManager(Context _context, BluetoothAdapter _bluetoothAdapter, BluetoothGatt _bluetoothGatt, String _currentlyConnectedDeviceAddress, EventBus _eventBus) {
        context = _context;
        mBluetoothAdapter = _bluetoothAdapter;
        mBluetoothGatt = _bluetoothGatt;
        currentlyConnectedDeviceAddress = _currentlyConnectedDeviceAddress;
        eventBus = _eventBus;
    }

    /**
     * Uses the default EventBus. mBluetoothGatt and mMessageProcessor stay null until connect
     * runs.
     */
    public ConnectionManager(Context _context, BluetoothAdapter _bluetoothAdapter) {
        context = _context;
        mBluetoothAdapter = _bluetoothAdapter;
        this.eventBus = EventBus.getDefault();
    }

    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @DebugLog
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // On a failed discovery the state is left unchanged, no event is posted and
            // authentication never starts.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mConnectionState = DataLoggerInterface.STATE_INITIATING;
                ConnectionStatusChangeEvent connectionStatusChangeEvent = new ConnectionStatusChangeEvent();
                connectionStatusChangeEvent.connectionStatus = mConnectionState;
                eventBus.post(connectionStatusChangeEvent);
                // On API 21 and later, authentication waits for onMtuChanged so that messages are
                // sized with the negotiated MTU. Older versions authenticate at once with the
                // current MAX_MESSAGE_SIZE.
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    mBluetoothGatt.requestMtu(254);
                } else {
                    // MTU request not available on this platform version
                    mMessageProcessor.authenticate();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            FileLog.d(TAG, String.format(LogHelper.newLogBuilder("onCharacteristicRead called for ").append(characteristic.getUuid().toString())
                    .append(" with status: %x").toString(), status));
            // Failed reads are only logged and never reach the processor; failed writes below are
            // handled the same way.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mMessageProcessor.handleCharacteristicRead(characteristic.getUuid(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            FileLog.d(TAG, String.format(LogHelper.newLogBuilder("onCharacteristicWrite called for ").append(characteristic.getUuid())
                    .append(" with status: %x").toString(), status));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mMessageProcessor.handleCharacteristicWrite(characteristic.getUuid(), characteristic.getValue());
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A failed status is only logged, and the branches below still act on newState alone.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                FileLog.e(TAG, LogHelper.newLogBuilder("Connection Status Change Failed. DeviceName:")
                        .append(currentlyConnectedDeviceName).append(" status:").append(status).append("  state:").append(newState).toString());
            }

            // Records the device name and address, then starts service discovery, which leads to
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                currentlyConnectedDeviceName = gatt.getDevice().getName();
                currentlyConnectedDeviceAddress = gatt.getDevice().getAddress();
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A link that connect has already replaced is only closed; the new link, its
                // processor and the state stay as they are.
                if (gatt != mBluetoothGatt) {
                    gatt.close();
                    return;
                }
                // The event is posted first, then the processor is shut down and the GATT closed.
                // Name and address are reset to empty strings, not to null.
                mConnectionState = DataLoggerInterface.STATE_DISCONNECTED;
                ConnectionStatusChangeEvent connectionStatusChangeEvent = new ConnectionStatusChangeEvent();
                connectionStatusChangeEvent.connectionStatus = mConnectionState;
                eventBus.post(connectionStatusChangeEvent);

                if (mMessageProcessor != null) {
                    mMessageProcessor.shutDown();
                }

                mBluetoothGatt.close();
                currentlyConnectedDeviceName="";
                currentlyConnectedDeviceAddress="";
            }
        }

        @DebugLog
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            final byte[] dataRead = characteristic.getValue();

            // Null or empty values are dropped before the UUID is even checked.
            if (dataRead == null || dataRead.length <= 0) return;

            // Only this characteristic carries incoming messages. They are handed, with the
            // current processor, to the ReadQueueService instance created in makeNewConnection,
            // and data on any other UUID is only logged.
            if (uuid.equals(UUID.fromString(MessageProcessor.CYDELIA_CHARACTERSTIC_TRANSMIT_UUID))) {
                if (mMessageProcessor != null) {
                    ReadQueueService.getInstance().processMessage(mMessageProcessor, characteristic.getValue());
                }else {
                    FileLog.e(TAG, LogHelper.newLogBuilder("MessageProcessor is NULL !!. WHAT THE HELL !?!").append(uuid.toString()).toString());
                }
            } else {
                FileLog.e(TAG, LogHelper.newLogBuilder("WHAT THE HELL ? Receiving data in UUID:").append(uuid.toString()).toString());
            }
        }

        @DebugLog
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @DebugLog
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Callbacks from a GATT object other than the current one are ignored.
            if (gatt == mBluetoothGatt) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // For example, 254 is requested; if the peer grants 185, MAX_MESSAGE_SIZE
                    // becomes 182, the MTU less the 3-byte ATT header. On failure the default 20
                    // of the 23-byte MTU applies, and authentication proceeds in both cases.
                    MAX_MESSAGE_SIZE = mtu - 3;
                } else {
                    MAX_MESSAGE_SIZE = 20;
                }
                mMessageProcessor.authenticate();
            }
        }
    };

    private MessageProcessor makeNewConnection(String address) {
        // Disconnect only calls BluetoothGatt.disconnect; closing happens later in the
        // STATE_DISCONNECTED callback. The read and write queue instances are then recreated so
        // the new link starts with fresh queues.
        disconnect();
        // fresh queue instances for the new connection
        ReadQueueService.createInstance();
        WriteQueueService.createInstance();
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return null;
        }
        // From API 23 the LE transport is requested explicitly. autoConnect is false, so this is a
        // direct connection attempt.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            mBluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        }

        // If connectGatt returns null, this returns null without posting an event and leaves
        // mMessageProcessor untouched.
        if (mBluetoothGatt == null) return null;

        // Posted before the link is up; the GATT callback later moves the state to 3 or 0.
        mConnectionState = DataLoggerInterface.STATE_CONNECTING;
        ConnectionStatusChangeEvent connectionStatusChangeEvent = new ConnectionStatusChangeEvent();
        connectionStatusChangeEvent.connectionStatus = mConnectionState;
        eventBus.post(connectionStatusChangeEvent);
        // The new processor is both stored, so the GATT callbacks reach it, and returned to the
        // caller.
        MessageProcessor messageProcessor = new MessageProcessor(context, mBluetoothGatt);
        mMessageProcessor = messageProcessor;
        return messageProcessor;
    }

    @DebugLog
    public MessageProcessor connect(String address) {
        // With no adapter this returns null and leaves any existing connection alone.
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return null;
        }
        return makeNewConnection(address);
    }

    public void disconnect() {
        // This message is written to the data-transfer log file rather than logcat.
        if (mBluetoothAdapter == null) {
            FileLog.writeToFileDataTransfer("BluetoothAdapter not initialized");
            return;
        }

        if (null != mBluetoothGatt) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Replaces the processor that the GATT callbacks forward to. With null, notifications are
     * logged and dropped, and the disconnect path skips shutDown.
     */
    public void setMessageProcessor(MessageProcessor _messageProcessor) {
        mMessageProcessor = _messageProcessor;
    }
}
