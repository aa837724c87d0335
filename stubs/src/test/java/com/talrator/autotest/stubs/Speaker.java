package com.talrator.autotest.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Bluetooth speaker that the BLE and GATT-over-BR/EDR screens talk to (a device, not rebuilt), under
 * Robolectric. Its GATT/advertising side: it advertises through the phone's LE scanner (the ScanCallbacks that
 * ShadowBluetoothLeScanner records) with its service UUID, its model id in manufacturer data and its name; it
 * accepts GATT connections (LE or BR/EDR) with the service, write and notify characteristics of the device protocol,
 * and answers each command written to it by a notification computed from its state: battery level (top bit =
 * charging), a name the name command changes, a firmware version, EQ blocks the set command changes, the tone switch.
 * Its radio runs on a thread of its own, as a remote device would; nothing happens on the app's threads but the
 * callbacks the phone's stack makes there.
 */
public class Speaker {
    public static final UUID SERVICE = UUID.fromString("65786365-6c70-6f69-6e74-2e636f6d0000");
    public static final UUID NOTIFY = UUID.fromString("65786365-6c70-6f69-6e74-2e636f6d0001");
    public static final UUID WRITE = UUID.fromString("65786365-6c70-6f69-6e74-2e636f6d0002");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The alternate write and notify UUIDs the app also looks for (its WORKAROUND ones). */
    public static final UUID ALT_NOTIFY = UUID.fromString("02006d6f-632e-746e-696f-706c65637865");
    public static final UUID ALT_WRITE = UUID.fromString("01006d6f-632e-746e-696f-706c65637865");
    private static final int EQ_SCOPE = 3;
    private static final int[] EQ_TAGS = {1, 2, 3};

    private final String address;
    private final int modelId;
    private volatile byte[] name;
    private volatile int battery = 80;
    private volatile boolean charging;
    private final int[] version = {1, 2, 3};
    private volatile boolean tone;
    private final int currentEq = 1;
    /** EQ block id -> value of each tag (0..3, or -3..-1 sent as FD..FF); block 0 is the preset, 1 the user's. */
    private final Map<Integer, int[]> eq = new TreeMap<>();
    private volatile UUID notifyUuid = NOTIFY;
    private volatile UUID writeUuid = WRITE;
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private volatile boolean gattService = true;
    private ScheduledExecutorService radio;
    /** The scans told of a first match already. */
    private final Set<ScanCallback> toldScans = Collections.newSetFromMap(new WeakHashMap<>());

    public Speaker(String address, String name, int modelId) {
        this.address = address;
        this.name = name.getBytes(StandardCharsets.UTF_8);
        this.modelId = modelId;
        eq.put(0, new int[]{0, 0, 0});
        eq.put(1, new int[]{1, 0, -2});
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return new String(name, StandardCharsets.UTF_8);
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public synchronized int[] eqValues(int block) {
        return eq.get(block).clone();
    }

    public int currentEqBlock() {
        return currentEq;
    }

    /** True once a connected phone has turned on its notifications (written the CCCD): it can hear the answers. */
    public boolean isNotifying() {
        return links.stream().anyMatch(link -> link.isUp() && link.notifying);
    }

    public boolean isToneOn() {
        return tone;
    }

    public void setTone(boolean on) {
        tone = on;
    }

    public void setBattery(int level, boolean charging) {
        this.battery = level;
        this.charging = charging;
    }

    public void setEq(int block, int... values) {
        synchronized (this) {
            eq.put(block, values.clone());
        }
    }

    /** Drops an EQ block: the speaker reports and accepts it no more. */
    public synchronized void removeEq(int block) {
        eq.remove(block);
    }

    /** From the next connection on, its write and notify characteristics carry the alternate UUIDs only. */
    public Speaker alternateUuids() {
        notifyUuid = ALT_NOTIFY;
        writeUuid = ALT_WRITE;
        return this;
    }

    /** Its GATT service is not up: links come up, but the phone's stack can start no service discovery on them. */
    public Speaker withoutGattService() {
        gattService = false;
        return this;
    }

    /** Its links drop with the given status, as the phone's stack reports a lost link (8: the link timed out). */
    public void dropLinks(int status) throws Exception {
        radio.submit(() -> {
            for (Link link : links) {
                if (link.isUp()) {
                    link.onConnectionStateChange(link.gatt, status, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        }).get();
    }

    /** Switches the speaker on: it accepts GATT connections and advertises every 100 ms. */
    public Speaker powerOn() {
        radio = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "speaker-radio " + address));
        BluetoothDevice device = device();
        shadowOf(device).setName(getName());
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            // The link comes up a little after connectGatt has returned its BluetoothGatt to the app.
            radio.schedule(() -> connect(gatt), 30, TimeUnit.MILLISECONDS);
        });
        radio.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Switches it off: links drop (the phone reports the disconnection), advertising stops, connects get 133. */
    public void powerOff() throws InterruptedException {
        radio.submit(() -> {
            for (Link link : links) {
                if (link.isUp()) {
                    shadowOf(link.gatt).notifyDisconnection(address);
                }
            }
        });
        radio.shutdown();
        radio.awaitTermination(2, TimeUnit.SECONDS);
        shadowOf(device()).setGattConnectionInterceptor(SpeakerClassic::refuseGatt);
    }

    /** The scan record: flags, the 128-bit service UUID, manufacturer data with the model id, then the name. */
    byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        out.write(uuid.array(), 0, 16);
        // Company id 0xFFFF (set aside for tests), then the model id high byte first.
        out.write(new byte[]{5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) (modelId >> 8), (byte) modelId}, 0, 6);
        byte[] shown = name;
        out.write(shown.length + 1);
        out.write(0x09);
        out.write(shown, 0, shown.length);
        return out.toByteArray();
    }

    private void advertise() {
        try {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner == null) {
                return;
            }
            ScanRecord record = ScanRecord.parseFromBytes(scanRecord());
            ScanResult result = new ScanResult(device(), record, -55, SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                ScanCallback callback = scan.scanCallback();
                boolean matches = scan.scanFilters().isEmpty()
                        || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result));
                int type = scan.scanSettings() == null ? ScanSettings.CALLBACK_TYPE_ALL_MATCHES
                        : scan.scanSettings().getCallbackType();
                // The phone's stack reports a first match once to each scan, every advertisement otherwise.
                if (callback != null && matches && ((type & ScanSettings.CALLBACK_TYPE_FIRST_MATCH) == 0
                        || toldScans.add(callback))) {
                    callback.onScanResult(type, result);
                }
            }
        } catch (RuntimeException e) {
            // The scanner's lists changed under us (the app started or stopped a scan): next advertisement.
        }
    }

    private BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    private void connect(BluetoothGatt gatt) {
        Link link = new Link(gatt, shadowOf(gatt).getGattCallback());
        links.add(link);
        BluetoothGattService service = newService();
        link.notify = service.getCharacteristic(notifyUuid);
        if (gattService) {
            shadowOf(gatt).addDiscoverableService(service);
        }
        shadowOf(gatt).allowCharacteristicNotification(link.notify);
        shadowOf(gatt).setGattCallback(link);
        link.up = true;
        updateConnectionState();
        shadowOf(gatt).notifyConnection(address);
    }

    /** What the phone's BluetoothManager reports as this device's GATT state: connected while a link is up. */
    private void updateConnectionState() {
        boolean connected = links.stream().anyMatch(Link::isUp);
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        synchronized (ShadowBluetoothManager.class) {
            try {
                Field field = ShadowBluetoothManager.class.getDeclaredField("bleDevices");
                field.setAccessible(true);
                List<?> devices = (List<?>) field.get(null);
                for (Object entry : new ArrayList<>(devices)) {
                    Method deviceOf = entry.getClass().getDeclaredMethod("device");
                    deviceOf.setAccessible(true);
                    if (address.equals(((BluetoothDevice) deviceOf.invoke(entry)).getAddress())) {
                        devices.remove(entry);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (connected) {
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device());
            }
        }
    }

    /** Answers one command written to the write characteristic; null: no answer (unknown or empty frame). */
    synchronized byte[] answer(byte[] c) {
        if (c.length >= 5 && u(c[0]) == 0xAA && c[1] == 0x13) {
            return new byte[]{(byte) 0xAA, 0x12, 0x03, 0x00, 0x44, (byte) (battery | (charging ? 0x80 : 0))};
        }
        if (c.length >= 3 && u(c[0]) == 0xAA && c[1] == 0x41) {
            return new byte[]{(byte) 0xAA, 0x42, 0x04, (byte) version[0], (byte) version[1], (byte) version[2], 0x00};
        }
        if (c.length >= 6 && u(c[0]) == 0xAA && c[1] == 0x15) {
            int n = u(c[5]);
            boolean ok = u(c[4]) == 0xC1 && n <= 16 && c.length == 6 + n && u(c[2]) == n + 3;
            if (ok) {
                name = Arrays.copyOfRange(c, 6, 6 + n);
                shadowOf(device()).setName(getName());
            }
            return ack(0x15, ok);
        }
        if (c.length >= 4 && u(c[0]) == 0xAA && c[1] == 0x6C) {
            return eqReport();
        }
        if (c.length >= 5 && u(c[0]) == 0xAA && c[1] == 0x6E) {
            return ack(0x6E, setEqBlock(c));
        }
        if (c.length == 2 && u(c[0]) == 0xAA && c[1] == 0x65) {
            return new byte[]{(byte) 0xAA, 0x66, 0x01, (byte) (tone ? 1 : 0)};
        }
        if (c.length == 4 && u(c[0]) == 0xAA && c[1] == 0x67 && c[2] == 0x01 && (c[3] == 0 || c[3] == 1)) {
            tone = c[3] == 1;
            return ack(0x67, true);
        }
        return null;
    }

    private static int u(byte b) {
        return b & 0xFF;
    }

    private static byte[] ack(int command, boolean ok) {
        return new byte[]{(byte) 0xAA, 0x00, 0x02, (byte) command, (byte) (ok ? 0 : 1)};
    }

    /** AA 6D LEN SCOPE CURID, then each block: ID CNT (TAG VAL) x CNT; LEN counts SCOPE, CURID and the blocks. */
    private byte[] eqReport() {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        for (Map.Entry<Integer, int[]> block : eq.entrySet()) {
            blocks.write(block.getKey());
            blocks.write(EQ_TAGS.length);
            for (int i = 0; i < EQ_TAGS.length; i++) {
                blocks.write(EQ_TAGS[i]);
                blocks.write(block.getValue()[i] & 0xFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0x6D);
        out.write(blocks.size() + 2);
        out.write(EQ_SCOPE);
        out.write(currentEq);
        out.write(blocks.toByteArray(), 0, blocks.size());
        return out.toByteArray();
    }

    /** AA 6E L ID CNT (TAG VAL) x CNT, with L = 2 + 2 x CNT: the block's values change where tag and value are known. */
    private boolean setEqBlock(byte[] c) {
        int[] values = eq.get(u(c[3]));
        int count = u(c[4]);
        if (values == null || u(c[2]) != 2 + 2 * count || c.length != 3 + 2 + 2 * count) {
            return false;
        }
        int[] changed = values.clone();
        for (int i = 0; i < count; i++) {
            int tag = Arrays.binarySearch(EQ_TAGS, u(c[5 + 2 * i]));
            int value = c[6 + 2 * i];
            if (tag < 0 || value < -EQ_SCOPE || value > EQ_SCOPE) {
                return false;
            }
            changed[tag] = value;
        }
        eq.put(u(c[3]), changed);
        return true;
    }

    /** One GATT link: the app's callback, seen through the speaker's side of the link. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic notify;
        volatile boolean up;
        volatile boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        /** A link the app has closed is gone on the speaker's side too. */
        boolean isUp() {
            return up && !shadowOf(gatt).isClosed();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                up = false;
                updateConnectionState();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD.equals(descriptor.getUuid()) && descriptor.getCharacteristic() == notify) {
                notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            app.onConnectionUpdated(g, interval, latency, timeout, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] command = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            boolean toSpeaker = writeUuid.equals(characteristic.getUuid());
            app.onCharacteristicWrite(g, characteristic, status);
            if (!toSpeaker) {
                return;
            }
            try {
                radio.execute(() -> {
                    byte[] reply = answer(command);
                    if (reply != null && notifying && isUp()) {
                        notify.setValue(reply);
                        app.onCharacteristicChanged(gatt, notify, reply);
                    }
                });
            } catch (RejectedExecutionException e) {
                // Switched off meanwhile: the command is lost with the link.
            }
        }
    }
}
