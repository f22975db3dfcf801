/*
 * Stand-in for a Bluetooth LE tyre-pressure sensor (a device named "TPMS..."), not a real one. It advertises its
 * raw readings in the scan-record layout that BluetoothScanner and TPMSInterface read: byte 11 voltage, byte 12
 * pressure, byte 13 temperature, bytes 20-22 the last three bytes of its address (lowest first), and it names the
 * data logger's service UUID, the one the SDK's scan filter lets through. An advertisement reaches the scans that
 * run when it is sent, as the phone's Bluetooth stack delivers it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class TpmsSensor {
    static final UUID SERVICE = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339");
    final BluetoothAdapter adapter;
    final BluetoothDevice device;

    public TpmsSensor(BluetoothAdapter adapter, String address) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("TPMS_" + address.substring(9).replace(":", ""));
    }

    public void advertise(int voltage, int pressure, int temperature) {
        String[] address = device.getAddress().split(":");
        ByteBuffer record = ByteBuffer.allocate(41).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 1, 6, 19, (byte) 0xFF, 0, 0, 0, 0, 0, 0});
        record.put(new byte[]{(byte) voltage, (byte) pressure, (byte) temperature, 0, 0, 0, 0, 0, 0});
        for (int i = 5; i > 2; i--) {
            record.put((byte) Integer.parseInt(address[i], 16));
        }
        record.put((byte) 17).put((byte) 7).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -60, System.nanoTime());
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
