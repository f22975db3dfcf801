/*
 * A stand-in for the OBD-II data logger, not the real device (which can't be had here): a plain device on
 * Robolectric's Bluetooth shadows that speaks the logger's protocol as the SDK's code reads it
 * (shared/device-protocol.md). It advertises as DL-<serial> with the logger's service, takes the phone's GATT
 * connection (the service with the TRANSMIT, RECEIVE and AUTH characteristics), and answers each frame the phone
 * writes from the state it holds: its password, health, device info, a vehicle (speed, RPM, temperatures, fuel,
 * battery, GPS, tyres, DTCs, VIN, odometer, supported PIDs), DPID/EPID registrations with their periodic data, Wi-Fi
 * networks and firmware updates. It also sends what a logger sends on its own: back-office commands (channel 8),
 * tunnel data, event records and BLEAP UDP records in the udpparser's layout.
 * The device works on its own thread. What reaches the phone over the air (advertisements, connection changes,
 * notifications) is delivered on the phone's main looper, one notification per connection event, so a test runs
 * the main looper (StartApp.runLooper) while the device talks.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class DataLoggerDevice {
    public static final UUID SERVICE = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339");
    public static final UUID TRANSMIT = UUID.fromString("0734594a-a8e7-4b1a-a6b1-cd5243059a57");
    public static final UUID RECEIVE = UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3");
    public static final UUID AUTH = UUID.fromString("64616e6c-6177-6175-7468-656e74696361");
    static final byte[] AUTH_TOKEN = {(byte) 0xDA, (byte) 0xDA, 0x12, (byte) 0x98};
    /** Milliseconds between two connection events (one notification each) and between two advertisements. */
    static final long CONNECTION_INTERVAL = 20, ADVERTISING_INTERVAL = 100;
    /** Bytes the logger asks for in one firmware chunk request on channel 3. */
    static final int FIRMWARE_CHUNK = 240;

    public final String serial, address, name;
    public String password;
    public boolean bleap;
    /** 0: healthy; else the code of its refusal to the health check. */
    public int healthRefusal;
    public String imei = "356938035643809", firmware = "1.0.0", config = "1", iccid = "89012608822168180001", udpVersion = "2";

    // The vehicle: PIDs 1..255 are answered only when obd and listed in supportedPids.
    public boolean obd = true;
    public String vin = "1HGCM82633A004352";
    public int speedKmh = 0, rpm = 800, coolantC = 90, intakeC = 25, ambientC = 20, oilC = 95, fuelPercent = 60,
            loadPercent = 20, throttlePercent = 15, mafCentigramsPerS = 350, runTimeS = 600, baroKpa = 101,
            batteryMv = 12600, odometerKm = 12000;
    public double latitude = 42.4734, longitude = -83.2219, courseDeg = 90;
    public boolean mil;
    public final List<String> dtcs = new ArrayList<>();
    /** Tyre sensor id to {volts, psi, degrees Celsius}. */
    public final Map<String, double[]> tyres = new LinkedHashMap<>();
    /** Other mode-01 PIDs the vehicle gives: PID to its data bytes as hex text. */
    public final Map<Integer, String> otherPids = new HashMap<>();
    public final Set<Integer> supportedPids = new TreeSet<>(Arrays.asList(1, 4, 5, 12, 13, 15, 16, 17, 31, 47, 51, 66, 70, 92));
    /** Period of the DPID data, read when the device is put in range. */
    public long dpidPeriodMs = 1000;
    /** Wi-Fi networks the logger knows: SSID to password. */
    public final Map<String, String> wifiNetworks = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The last firmware file read from the phone. */
    public byte[] firmwareImage;

    /** Every frame the phone wrote, in order (bytes as ISO-8859-1 text), and the BLEAP message ids it acknowledged. */
    public final List<String> frames = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> acknowledged = Collections.synchronizedList(new ArrayList<>());
    public final Map<Integer, List<Integer>> dpids = new ConcurrentHashMap<>();
    public final Set<Integer> epids = ConcurrentHashMap.newKeySet();

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final Handler main = new Handler(Looper.getMainLooper());
    final ScheduledThreadPoolExecutor executor;
    final ScanResult advertisement;
    volatile boolean inRange, authenticated;
    volatile BluetoothGatt gatt;
    volatile BluetoothGattCallback app;
    BluetoothGattCharacteristic transmit;
    volatile int mtu = 23;
    long nextEvent;
    ScheduledFuture<?> ticker;
    ByteArrayOutputStream rx = new ByteArrayOutputStream(), firmwareRead;
    String firmwareFile;

    final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                    if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
                            || scan.scanFilters().stream().anyMatch(filter -> filter.matches(advertisement)))) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                    }
                }
            }
            main.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };

    /** A logger with this serial (digits) and Bluetooth address ("00:11:22:33:44:55"); its password is its serial. */
    public DataLoggerDevice(String serial, String address) {
        this.serial = serial;
        this.address = address;
        this.name = "DL-" + serial;
        this.password = serial;
        executor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::acceptConnection);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData()), -60, 0);
    }

    /** Flags, the complete 128-bit service UUID (little-endian) and the complete local name. */
    byte[] advertisingData() {
        ByteBuffer data = ByteBuffer.allocate(3 + 18 + 2 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
        data.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        data.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        data.put((byte) (name.length() + 1)).put((byte) 0x09).put(name.getBytes(StandardCharsets.US_ASCII));
        return data.array();
    }

    /** Plugged in: it advertises, takes connections and sends its DPID data. */
    public void putInRange() {
        inRange = true;
        main.post(advertiser);
        ticker = executor.scheduleAtFixedRate(this::sendDpidData, dpidPeriodMs, dpidPeriodMs, TimeUnit.MILLISECONDS);
    }

    /** Unplugged: it stops advertising and its link drops. */
    public void leaveRange() {
        inRange = false;
        main.removeCallbacks(advertiser);
        if (ticker != null) {
            ticker.cancel(false);
        }
        dropLink();
    }

    /** The link drops as when the radio signal is lost. */
    public void dropLink() {
        BluetoothGatt link = gatt;
        if (link != null) {
            atNextEvent(() -> shadowOf(link).notifyDisconnection(address));
        }
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** The last frame the phone wrote that starts with the given text, or null. */
    public String lastFrame(String prefix) {
        synchronized (frames) {
            for (int i = frames.size() - 1; i >= 0; i--) {
                if (frames.get(i).startsWith(prefix)) {
                    return frames.get(i);
                }
            }
        }
        return null;
    }

    // Called inside connectGatt: the logger's service is there to discover, and the link comes up a moment later.
    void acceptConnection(BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(TRANSMIT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(notifying);
        service.addCharacteristic(new BluetoothGattCharacteristic(RECEIVE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(AUTH, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(notifying);
        BluetoothGattCallback phone = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    transmit = notifying;
                    app = phone;
                    gatt = g;
                } else if (gatt == g) {
                    gatt = null;
                    executor.execute(() -> {
                        authenticated = false;
                        rx.reset();
                        dpids.clear();
                        epids.clear();
                    });
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    phone.onConnectionStateChange(g, status, newState);
                } else {
                    // As over the air, the phone hears of the link's end after its disconnect() has returned.
                    atNextEvent(() -> phone.onConnectionStateChange(g, status, newState));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
                mtu = newMtu;
                phone.onMtuChanged(g, newMtu, status);
            }

            // The write completes on the device's side, after writeCharacteristic has returned.
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                UUID uuid = characteristic.getUuid();
                byte[] value = characteristic.getValue().clone();
                executor.execute(() -> {
                    received(uuid, value);
                    phone.onCharacteristicWrite(g, characteristic, status);
                });
            }
        });
        atNextEvent(() -> shadowOf(newGatt).notifyConnection(address));
    }

    synchronized void atNextEvent(Runnable runnable) {
        nextEvent = Math.max(nextEvent, SystemClock.uptimeMillis()) + CONNECTION_INTERVAL;
        main.postAtTime(runnable, nextEvent);
    }

    /** Sends a frame to the phone, in notifications of at most MTU - 3 bytes. */
    void notifyPhone(byte[] frame) {
        BluetoothGatt link = gatt;
        for (int i = 0; link != null && i < frame.length; i += mtu - 3) {
            byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + mtu - 3));
            atNextEvent(() -> {
                if (gatt == link) {
                    transmit.setValue(chunk);
                    app.onCharacteristicChanged(link, transmit);
                }
            });
        }
    }

    void notifyPhone(String frame) {
        notifyPhone(frame.getBytes(StandardCharsets.ISO_8859_1));
    }

    // Device thread: the phone's writes are collected until a frame is whole.
    void received(UUID uuid, byte[] value) {
        if (AUTH.equals(uuid)) {
            authenticated = Arrays.equals(value, AUTH_TOKEN);
            return;
        }
        if (!authenticated) {
            return;
        }
        rx.write(value, 0, value.length);
        byte[] data = rx.toByteArray();
        int start = 0;
        while (start < data.length) {
            int end = frameEnd(data, start);
            if (end < 0) {
                break;
            }
            try {
                handle(Arrays.copyOfRange(data, start, end));
            } catch (RuntimeException e) {
                // A frame it can't read is ignored.
            }
            start = end;
        }
        rx.reset();
        rx.write(data, start, data.length - start);
    }

    // Channels 1, 2 and 3 carry "[c,5,cmd," + one raw length byte L + "," + L bytes + "]"; the rest end at the first ']'.
    static int frameEnd(byte[] data, int start) {
        if (data.length - start > 5 && "123".indexOf(data[start + 1]) >= 0 && data[start + 2] == ',' && data[start + 3] == '5') {
            int comma = start + 5;
            while (comma < data.length && data[comma] != ',') {
                comma++;
            }
            int end = comma + 4 + (comma + 1 < data.length ? data[comma + 1] & 0xFF : 0);
            return comma + 1 < data.length && end <= data.length ? end : -1;
        }
        for (int i = start; i < data.length; i++) {
            if (data[i] == ']') {
                return i + 1;
            }
        }
        return -1;
    }

    void handle(byte[] frame) {
        String text = new String(frame, StandardCharsets.ISO_8859_1);
        frames.add(text);
        String[] f = text.substring(1, text.length() - 1).split(",");
        int channel = Integer.parseInt(f[0]), cmd = Integer.parseInt(f[2]);
        if (f[1].equals("5") && channel <= 3) {
            int length = frame[text.indexOf(',', 5) + 1] & 0xFF;
            phoneData(channel, Arrays.copyOfRange(frame, frame.length - 1 - length, frame.length - 1));
        } else if (f[1].equals("6") && channel == 3) {
            firmwareRead = null;
            notifyPhone("[9,3,4,1,1]");
        } else if (f[1].equals("1") && channel == 5) {
            basic(cmd);
        } else if (f[1].equals("1") && channel == 255) {
            int code = !f[4].equals(serial) ? 1 : !f[5].equals(address.replace(":", "")) ? 2 : !f[6].equals(password) ? 3 : 0;
            if (code == 0 && cmd == 2) {
                password = f[7];
            }
            notifyPhone(code == 0 ? "[255,2," + cmd + ",1,OK]" : "[255,3," + cmd + ",1," + code + "]");
        } else if (f[1].equals("1") && channel == 6) {
            advanced(cmd, f);
        } else if (f[1].equals("1") && channel == 9) {
            customization(cmd, f);
        }
    }

    void basic(int pid) {
        String data = pid == 300 ? (healthRefusal == 0 ? "0," + product() : null) : pidData(pid);
        notifyPhone(data == null ? "[5,3," + pid + ",1," + (pid == 300 ? healthRefusal : 1) + "]"
                : "[5,2," + pid + "," + data.split(",", -1).length + "," + data + "]");
    }

    String product() {
        return bleap ? "BLEAP" : "DL";
    }

    /** The vehicle's answer to a PID as the logger sends it, or null when it has none. */
    String pidData(int pid) {
        switch (pid) {
            case 256: return obd ? supportedPidWords() : null;
            case 258: return (mil ? "1" : "0") + (dtcs.isEmpty() ? "" : "," + String.join(",", dtcs));
            case 260: return vin;
            case 261: return String.valueOf(odometerKm);
            case 262: return String.valueOf(batteryMv);
            case 301: return String.join(",", product(), imei, serial, firmware, config, iccid, vin == null ? "NOT AVAILABLE" : vin, udpVersion);
            case 310: return Math.round(latitude * 1e7) + "," + Math.round(longitude * 1e7) + "," + Math.round(courseDeg * 1e5);
            case 323: return tyreData();
        }
        if (!obd || !supportedPids.contains(pid)) {
            return null;
        }
        switch (pid) {
            case 1: return hex(((mil ? 0x80 : 0) | dtcs.size()) << 24, 4);
            case 4: return hex(percent(loadPercent), 1);
            case 5: return hex(coolantC + 40, 1);
            case 12: return hex(rpm * 4, 2);
            case 13: return hex(speedKmh, 1);
            case 15: return hex(intakeC + 40, 1);
            case 16: return hex(mafCentigramsPerS, 2);
            case 17: return hex(percent(throttlePercent), 1);
            case 31: return hex(runTimeS, 2);
            case 47: return hex(percent(fuelPercent), 1);
            case 51: return hex(baroKpa, 1);
            case 66: return hex(batteryMv, 2);
            case 70: return hex(ambientC + 40, 1);
            case 92: return hex(oilC + 40, 1);
            default: return otherPids.get(pid);
        }
    }

    // Groups of "id,voltage,pressure,temperature" in the sensors' raw units.
    String tyreData() {
        List<String> groups = new ArrayList<>();
        tyres.forEach((id, t) -> groups.add(id + "," + Math.round((t[0] - 1.22) / 0.01) + ","
                + (int) Math.ceil(t[1] / (0.14503773773020923 * 1.572 * 2)) + "," + ((int) t[2] & 0xFF)));
        return groups.isEmpty() ? null : String.join(",", groups);
    }

    static String hex(int value, int bytes) {
        return String.format("%0" + (2 * bytes) + "X", value);
    }

    // A percentage as the OBD byte A of A * 100 / 255.
    static int percent(int value) {
        return (value * 255 + 99) / 100;
    }

    // One 32-bit word per 32 PIDs, PID 1 in the top bit of the first word, as decimal text.
    String supportedPidWords() {
        long[] words = new long[supportedPids.isEmpty() ? 1 : (Collections.max(supportedPids) + 31) / 32];
        for (int pid : supportedPids) {
            words[(pid - 1) / 32] |= 1L << (31 - (pid - 1) % 32);
        }
        StringBuilder text = new StringBuilder();
        for (long word : words) {
            text.append(text.length() == 0 ? "" : ",").append(word);
        }
        return text.toString();
    }

    void advanced(int cmd, String[] f) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 4; i < f.length; i++) {
            ids.add(Integer.parseInt(f[i]));
        }
        if (cmd == 1) {
            dpids.put(ids.get(0), new ArrayList<>(ids.subList(2, ids.size())));
            notifyPhone("[6,2,1,1," + ids.get(0) + "]");
        } else if (cmd == 3) {
            notifyPhone(dpids.remove(ids.get(0)) != null ? "[6,2,3,1," + ids.get(0) + "]" : "[6,3,3,1,1]");
        } else if (cmd == 4 || cmd == 5) {
            if (cmd == 4) {
                epids.addAll(ids);
            } else {
                epids.removeAll(ids);
            }
            notifyPhone("[6,2," + cmd + ",0]");
        }
    }

    void sendDpidData() {
        if (gatt == null) {
            return;
        }
        dpids.forEach((dpid, pids) -> {
            StringBuilder values = new StringBuilder();
            for (int pid : pids) {
                String data = pidData(pid);
                values.append(",").append(data == null ? "NA" : data);
            }
            notifyPhone("[6,2,2," + (pids.size() + 2) + "," + dpid + ",0" + values + "]");
        });
    }

    // Channel 9, as CustomizationDataHandler frames it: 1 list, 2 add (ssid, password, security), 3 delete (ssid,
    // password), 4 firmware file ready (file name), which the logger then reads in chunks over channel 3.
    void customization(int cmd, String[] f) {
        if (cmd == 1) {
            List<String> ssids;
            synchronized (wifiNetworks) {
                ssids = new ArrayList<>(wifiNetworks.keySet());
            }
            notifyPhone("[9,2,1," + ssids.size() + (ssids.isEmpty() ? "" : "," + String.join(",", ssids)) + "]");
        } else if (cmd == 2) {
            wifiNetworks.put(f[4], f.length > 5 ? f[5] : "");
            notifyPhone("[9,2,2,0]");
        } else if (cmd == 3) {
            notifyPhone(wifiNetworks.remove(f[4]) != null ? "[9,2,3,0]" : "[9,3,3,1,1]");
        } else if (cmd == 4) {
            firmwareFile = f[4];
            firmwareRead = new ByteArrayOutputStream();
            notifyPhone("[3,1,1,3," + firmwareFile + ",0," + FIRMWARE_CHUNK + "]");
        }
    }

    // Data the phone sends on channels 1 to 3: BLEAP acknowledgements, tunnel data and firmware chunks.
    void phoneData(int channel, byte[] payload) {
        if (channel == 3 && firmwareRead != null) {
            firmwareRead.write(payload, 0, payload.length);
            if (payload.length == FIRMWARE_CHUNK) {
                notifyPhone("[3,1,1,3," + firmwareFile + "," + firmwareRead.size() + "," + FIRMWARE_CHUNK + "]");
            } else {
                firmwareImage = firmwareRead.toByteArray();
                firmwareRead = null;
                notifyPhone("[9,2,4,2,0,65]");
            }
        } else if (channel == 1 && bleap && payload.length > 2) {
            byte[] identifier = ("#" + serial + "\0").getBytes(StandardCharsets.US_ASCII);
            if (Arrays.equals(Arrays.copyOf(payload, payload.length - 2), identifier)
                    && payload[payload.length - 1] == checksum(payload, payload.length - 1)) {
                acknowledged.add(payload[payload.length - 2] & 0xFF);
            }
        }
    }

    // One's complement of the sum of the bytes before the checksum.
    static byte checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (byte) ~sum;
    }

    /** Sends a back-office command (channel 8, logger-initiated), e.g. sendCommand(4) asks the phone's time. */
    public void sendCommand(int cmd, String... fields) {
        notifyPhone("[8,1," + cmd + "," + fields.length + (fields.length == 0 ? "" : "," + String.join(",", fields)) + "]");
    }

    /** Reads a firmware file from the phone's firmware folder over channel 3, as after a DOWNLOAD; it ends in firmwareImage. */
    public void readFirmware(String fileName) {
        executor.execute(() -> customization(4, new String[]{"9", "1", "4", "1", fileName}));
    }

    /** Sends up to 255 bytes on channel 1 (UDP tunnel or BLEAP) or 2 (TCP tunnel): "[c,1,1," + length byte + "," + data + "]". */
    public void sendData(int channel, byte[] payload) {
        notifyPhone("[" + channel + ",1,1,", payload);
    }

    /** Sends head + the payload's length as one raw byte + "," + the payload + "]". */
    void notifyPhone(String head, byte[] payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.writeBytes(head.getBytes(StandardCharsets.US_ASCII));
        frame.write(payload.length);
        frame.write(',');
        frame.writeBytes(payload);
        frame.write(']');
        notifyPhone(frame.toByteArray());
    }

    /**
     * A UDP record in the udpparser's layout (little-endian): type, length (data + 1), time (epoch s), RSSI,
     * odometer, latitude and longitude (1e-7 degrees), altitude, flags (GPS fix), the data, then the checksum.
     */
    public byte[] udpRecord(int type, byte... data) {
        ByteBuffer record = ByteBuffer.allocate(23 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) type).put((byte) (data.length + 1)).putInt((int) (System.currentTimeMillis() / 1000)).put((byte) -60)
                .putShort((short) odometerKm).putInt((int) Math.round(latitude * 1e7)).putInt((int) Math.round(longitude * 1e7))
                .putInt(200).put((byte) 1).put(data);
        return record.put(checksum(record.array(), 22 + data.length)).array();
    }

    /** Sends UDP records as a BLEAP message: "#<serial>" padded to 13 bytes, the message id, the records' length, the records. */
    public void sendBleap(int messageId, byte[]... records) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.writeBytes(Arrays.copyOf(("#" + serial).getBytes(StandardCharsets.US_ASCII), 13));
        message.write(messageId);
        int length = 0;
        for (byte[] record : records) {
            length += record.length;
        }
        message.write(length);
        message.write(length >> 8);
        for (byte[] record : records) {
            message.writeBytes(record);
        }
        sendData(1, message.toByteArray());
    }

    /** Sends an event record for a registered EPID (channel 6, command 6); false when the EPID is not registered. */
    public boolean sendEvent(int epid, byte[] record) {
        if (!epids.contains(epid)) {
            return false;
        }
        notifyPhone("[6,2,6,3," + epid + ",", record);
        return true;
    }
}
