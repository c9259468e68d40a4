/*
 * Stand-in for a BLE door lock (a device, which cannot be had here). It advertises, accepts the GATT
 * connection and answers each frame from its own small state, over Robolectric's Bluetooth shadows,
 * as ../../../../shared/PROTOCOL.md says. It is not the maker's lock or protocol.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class DoorLockDevice {
    static final UUID SERVICE = UUID.fromString("6e40ca01-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e40ca02-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e40ca03-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFICATION_SIZE = 64;
    private static final int LOG_RECORD = 48;
    private static final byte SUCCESS = 'S', FAILURE = 'F', MISMATCH = 'M', SEQUENCE = 'K', OPEN = 'O';

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "DoorLockDevice");
        t.setDaemon(true);
        return t;
    });
    private final String address;
    private final String id;
    private final boolean setupMode;
    private final BluetoothDevice device;

    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    // the lock's state
    private String key;
    private int sequence;
    private boolean guestEnabled = true;
    private volatile int rssi = -60;
    private byte[] beacon = new byte[20];
    private volatile byte[] serviceData = new byte[0];
    private volatile int bareConnections;
    private volatile boolean answering = true;
    private volatile boolean hangUp;
    private int autoLockTime = 10, autoLockTimeEx;
    private boolean autoLock, sound, protect, userCode;
    private final Map<Integer, String> codeBook = new LinkedHashMap<>();
    private int nextSerial = 0x1001;
    private final List<String> userCodes = new ArrayList<>();
    private String programCode;
    private boolean mobileCard;
    private int doorType, hotelId;
    private int periodLength, periodStart;
    private int cardLength;
    private byte[] cardBits = new byte[0];
    private int txPower = 4, txLimit = 30;
    private final List<byte[]> log = new ArrayList<>();
    private int logIndex;

    /** A lock named CHDL + id (CHDS + id in setup mode) that opens for key at sequence or later. */
    public DoorLockDevice(String address, String id, boolean setupMode, String key, int sequence) {
        this.address = address;
        this.id = id;
        this.setupMode = setupMode;
        this.key = key;
        this.sequence = sequence;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName((setupMode ? "CHDS" : "CHDL") + id);
        shadowOf(device).setGattConnectionInterceptor(this::onConnection);
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** The 26-byte beacon structure: a 16-byte user id (hex) and two counts. */
    public void setBeacon(String userId, int match, int reply) {
        ByteBuffer b = ByteBuffer.allocate(20);
        for (int i = 0; i < 16; i++) {
            b.put((byte) Integer.parseInt(userId.substring(i * 2, i * 2 + 2), 16));
        }
        beacon = b.putShort((short) match).putShort((short) reply).array();
    }

    /** A service-data structure (length, 0x16, data) advertised before the beacon. */
    public void setServiceData(byte[] structure) {
        serviceData = structure;
    }

    /** The next connections find no services, as with a lock whose GATT server is not up yet. */
    public void setBareConnections(int connections) {
        bareConnections = connections;
    }

    /** A lock that does not answer says nothing after the link is up, neither hello nor replies. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** A lock that hangs up drops the link once the app has subscribed, before any hello. */
    public void setHangUp(boolean hangUp) {
        this.hangUp = hangUp;
    }

    /** Advertises every 100 ms while no one is connected. */
    public void start() {
        radio.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        radio.shutdownNow();
    }

    private void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (gatt != null || !adapter.isEnabled()) {
            return;
        }
        ByteBuffer raw = ByteBuffer.allocate(3 + serviceData.length + 27);
        raw.put(new byte[]{2, 1, 6}).put(serviceData).put(new byte[]{0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15}).put(beacon).put((byte) -59);
        // The timestamp comes from System.nanoTime, whereas Android stamps scan results with
        // SystemClock.elapsedRealtimeNanos.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(raw.array()), rssi, System.nanoTime());
        List<ScanCallback> callbacks;
        try {
            callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        } catch (RuntimeException e) {
            return; // the scanner changed while it was read: the next round advertises
        }
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onConnection(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        boolean bare = bareConnections > 0;
        if (bare) {
            bareConnections--;
        } else {
            shadowOf(newGatt).addDiscoverableService(service);
        }
        shadowOf(newGatt).allowCharacteristicNotification(notify);
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link(bare));
        gatt = newGatt;
        // the link comes up a moment later, as a device's does
        radio.schedule(() -> shadowOf(newGatt).notifyConnection(address), 20, TimeUnit.MILLISECONDS);
    }

    /** Stands between the gatt and the app's callback, and hands every call on. */
    private final class Link extends BluetoothGattCallback {
        private final boolean bare;

        Link(boolean bare) {
            this.bare = bare;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
            if (bare && newState == BluetoothProfile.STATE_CONNECTED) {
                // Called unasked, straight after the connect; on a phone, Android only calls
                // onServicesDiscovered after the app calls discoverServices.
                app.onServicesDiscovered(g, BluetoothGatt.GATT_SUCCESS); // a discovery that found none
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (WRITE.equals(c.getUuid()) && c.getValue() != null) {
                byte[] frame = c.getValue().clone();
                radio.execute(() -> answer(frame));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
            if (CONFIG.equals(d.getUuid())) {
                radio.schedule(() -> {
                    if (hangUp) {
                        shadowOf(g).notifyDisconnection(address);
                    } else if (answering) {
                        send(("H" + id).getBytes());
                    }
                }, 50, TimeUnit.MILLISECONDS);
            }
        }
    }

    private void send(byte[] frame) {
        BluetoothGatt g = gatt;
        if (g != null) {
            notify.setValue(frame);
            app.onCharacteristicChanged(g, notify, frame);
        }
    }

    /** A reply: its header (ActionResult's data) and body, split into notifications. */
    private void reply(ByteBuffer header, byte[] body) {
        byte[] h = Arrays.copyOf(header.array(), header.position());
        byte[] b = body == null ? new byte[0] : body;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write('R');
        frame.write(h.length);
        frame.write(b.length & 0xff);
        frame.write(b.length >> 8);
        frame.write(h, 0, h.length);
        int sent = Math.min(b.length, NOTIFICATION_SIZE - frame.size());
        frame.write(b, 0, sent);
        send(frame.toByteArray());
        while (sent < b.length) {
            int part = Math.min(b.length - sent, NOTIFICATION_SIZE - 1);
            byte[] next = new byte[part + 1];
            next[0] = 'C';
            System.arraycopy(b, sent, next, 1, part);
            send(next);
            sent += part;
        }
    }

    private ByteBuffer header(int type) {
        return ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putInt(type).put(id.getBytes(), 0, 8);
    }

    private void log(int type, String detail) {
        ByteBuffer record = ByteBuffer.allocate(LOG_RECORD).order(ByteOrder.LITTLE_ENDIAN);
        record.putShort((short) logIndex++).put((byte) type).put((byte) 0);
        record.putInt((int) (System.currentTimeMillis() / 1000));
        byte[] text = detail.getBytes();
        record.put(text, 0, Math.min(text.length, 40));
        log.add(record.array());
    }

    private synchronized void answer(byte[] frame) {
        if (!answering) {
            return;
        }
        Frame in = new Frame(frame);
        int type = in.u8();
        ByteBuffer out = header(type);
        byte[] body = null;
        switch (type) {
            case 0x01:
            case 0x02:
            case 0x04: {
                String did = in.text();
                String given = in.text();
                int seq = in.u16();
                byte result;
                if (type == 0x02) {
                    result = setupMode ? SUCCESS : MISMATCH; // only a lock being installed takes a setup login
                } else if (!given.equals(key) || (type == 0x04 && !guestEnabled)) {
                    result = MISMATCH;
                } else if (type == 0x01 && seq < sequence) {
                    result = SEQUENCE;
                } else {
                    sequence = type == 0x01 ? seq : sequence;
                    result = SUCCESS;
                }
                log(70, "1," + did + ",C1," + (result == SUCCESS ? 1 : 4) + ",000,0000,0");
                out.put(result).put(result == SUCCESS ? OPEN : 0).put((byte) 87).put((byte) 1).put((byte) 5)
                        .put((byte) 90).put((byte) 0).putInt((int) (System.currentTimeMillis() / 1000));
                break;
            }
            case 0x11: {
                String memo = in.text();
                int serial = nextSerial++;
                codeBook.put(serial, memo);
                log(67, "0," + memo + ",0");
                out.put(SUCCESS).put(String.format("%08X", serial).getBytes());
                body = Integer.toHexString((id + memo + serial).hashCode()).getBytes();
                break;
            }
            case 0x12: {
                byte[] serial = in.bytes();
                boolean removed = serial.length == 4 && codeBook.remove(ByteBuffer.wrap(serial).getInt()) != null;
                out.put(removed ? SUCCESS : FAILURE).put(serial);
                break;
            }
            case 0x13: {
                ByteBuffer records = ByteBuffer.allocate(16 * codeBook.size());
                for (Map.Entry<Integer, String> e : codeBook.entrySet()) {
                    byte[] memo = Arrays.copyOf(e.getValue().getBytes(), 12);
                    records.putInt(e.getKey()).put(memo);
                }
                out.put((byte) codeBook.size());
                body = records.array();
                break;
            }
            case 0x21: {
                send(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 'L')
                        .putShort((short) log.size()).putShort((short) type).array());
                ByteArrayOutputStream records = new ByteArrayOutputStream();
                for (byte[] record : log) {
                    records.write(record, 0, record.length);
                }
                out.putShort((short) log.size()).putShort((short) 0).putShort((short) (logIndex - 1)).putShort((short) 0)
                        .put(SUCCESS);
                body = records.toByteArray();
                break;
            }
            case 0x32:
                out.put(SUCCESS).put((byte) autoLockTime).put(flag(autoLock)).put(flag(sound)).put(flag(protect))
                        .put(flag(userCode)).put((byte) autoLockTimeEx);
                break;
            case 0x33: {
                int time = in.i32();
                boolean[] switches = {in.u8() != 0, in.u8() != 0, in.u8() != 0, in.u8() != 0};
                int timeEx = in.remaining() >= 4 ? in.i32() : autoLockTimeEx;
                // each time is one signed byte of the lock's setup
                boolean fits = (time & ~0x7f) == 0 && (timeEx & ~0x7f) == 0;
                if (fits) {
                    autoLockTime = time;
                    autoLock = switches[0];
                    sound = switches[1];
                    protect = switches[2];
                    userCode = switches[3];
                    autoLockTimeEx = timeEx;
                }
                out.put(fits ? SUCCESS : FAILURE);
                break;
            }
            case 0x38: {
                ByteBuffer slots = ByteBuffer.allocate(13 * userCodes.size());
                for (int i = 0; i < userCodes.size(); i++) {
                    byte[] code = userCodes.get(i).getBytes();
                    slots.position(i * 13);
                    slots.put((byte) code.length).put(code);
                }
                out.put(SUCCESS).put((byte) userCodes.size());
                body = slots.array();
                break;
            }
            case 0x41: {
                boolean match = in.text().equals(key);
                guestEnabled &= !match;
                out.put(match ? SUCCESS : FAILURE);
                break;
            }
            case 0x42:
                sequence = 0;
                out.put(SUCCESS);
                break;
            case 0x45: {
                String code = in.text();
                boolean added = code.length() <= 12 && userCodes.size() < 7 && userCodes.add(code);
                out.put(added ? SUCCESS : FAILURE);
                break;
            }
            case 0x46:
                out.put(userCodes.remove(in.text()) ? SUCCESS : FAILURE);
                break;
            case 0x48:
                programCode = in.text();
                out.put(SUCCESS);
                break;
            case 0x51:
                doorType = 1;
                hotelId = id.hashCode() & 0x7fffffff;
                out.put(SUCCESS);
                break;
            case 0x52:
                doorType = 0;
                hotelId = 0;
                out.put(SUCCESS);
                break;
            case 0x61:
                out.put(SUCCESS).put((byte) log.size());
                break;
            case 0x71:
                out.put(SUCCESS).put((byte) doorType).putInt(hotelId);
                break;
            case 0x82:
                periodLength = in.i32();
                periodStart = (int) in.i64();
                // falls through: the reply carries the period
            case 0x81:
                out.put(SUCCESS).put((byte) periodLength).putInt(periodStart);
                break;
            case 0x92:
                cardLength = in.i32();
                cardBits = in.bytes();
                // falls through: the reply carries the settings
            case 0x91:
                out.put(SUCCESS).put((byte) cardLength);
                body = cardBits;
                break;
            case 0x98:
                txPower = in.i32();
                txLimit = in.i32();
                // falls through
            case 0x94:
                out.put(SUCCESS).put((byte) 1).put((byte) txPower).put((byte) txLimit);
                break;
            case 0xA1:
                mobileCard = true;
                out.put(SUCCESS);
                break;
            default:
                return; // keep-alive and firmware frames have no reply
        }
        reply(out, body);
    }

    private static byte flag(boolean on) {
        return (byte) (on ? 1 : 0);
    }

    /** Reads a frame written by the native library: bytes, little-endian ints, length-prefixed text. */
    private static final class Frame {
        private final ByteBuffer b;

        Frame(byte[] frame) {
            b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        }

        int remaining() {
            return b.remaining();
        }

        int u8() {
            return b.get() & 0xff;
        }

        int u16() {
            return b.getShort() & 0xffff;
        }

        int i32() {
            return b.getInt();
        }

        long i64() {
            return b.getLong();
        }

        byte[] bytes() {
            byte[] out = new byte[u8()];
            b.get(out);
            return out;
        }

        String text() {
            return new String(bytes());
        }
    }
}
