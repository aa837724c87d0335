package com.talrator.autotest.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Bluetooth speaker's classic (BR/EDR) side as the phone's stack sees it: a discoverable,
 * pairable A2DP and headset device with its name, address, device class and SDP UUIDs (one of them a vendor
 * UUID holding its product id). It answers the app's inquiry, bonding, profile connect/disconnect and GATT
 * connect calls (reached through the ShadowPhone* shadows) with the broadcasts and states a phone's stack
 * gives, posted to the main looper as they arrive there on a phone; GATT callbacks come on a thread of their
 * own, as a phone's binder thread. Its state lives per Application, so each test starts with no speaker.
 */
public final class SpeakerClassic {

    public static final String NAME = "Speaker";
    public static final String ADDRESS = "00:11:22:33:44:55";
    /** Product id, carried in the last 16 bits of the vendor UUID below. */
    public static final int PID = 0x2040;
    /** Audio/video loudspeaker, with audio and rendering service bits. */
    public static final int DEVICE_CLASS = 0x240414;
    public static final ParcelUuid A2DP_SINK = ParcelUuid.fromString("0000110b-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid AVRCP = ParcelUuid.fromString("0000110e-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid HEADSET = ParcelUuid.fromString("00001108-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid HANDSFREE = ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb");
    public static final ParcelUuid VENDOR =
            ParcelUuid.fromString(String.format("65786365-6c70-6f69-6e74-2e636f6d%04x", PID));

    private static final ExecutorService GATT_THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "speaker-gatt");
        thread.setDaemon(true);
        return thread;
    });

    /** The speaker and the phone's links to it, for one Application (one test or run). */
    private static final class State {
        volatile boolean present;
        /** "profile/address" -> BluetoothProfile.STATE_*; A2DP connection policy per address. */
        final Map<String, Integer> links = new ConcurrentHashMap<>();
        final Map<String, Integer> policies = new ConcurrentHashMap<>();
    }

    private static Application owner;
    private static State state;

    private SpeakerClassic() {
    }

    private static synchronized State state() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            owner = app;
            state = new State();
        }
        return state;
    }

    /** Switches the speaker on near the phone (not yet paired) and returns it as the phone knows it. */
    public static BluetoothDevice install() {
        BluetoothDevice device = device();
        shadowOf(device).setName(NAME);
        shadowOf(device).setBluetoothClass(new BluetoothClass(DEVICE_CLASS));
        shadowOf(device).setUuids(new ParcelUuid[]{A2DP_SINK, AVRCP, HEADSET, HANDSFREE, VENDOR});
        shadowOf(device).setGattConnectionInterceptor(SpeakerClassic::answerGatt);
        state().present = true;
        return device;
    }

    /** As install, and the phone paired it earlier: it is among the adapter's bonded devices. */
    public static BluetoothDevice installPaired() {
        BluetoothDevice device = install();
        bond(device, BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** Switches the speaker off: its links drop, and it answers neither inquiry, paging nor pairing. */
    public static void switchOff() {
        state().present = false;
        post(() -> linkLoss(device()));
    }

    public static BluetoothDevice device() {
        return adapter().getRemoteDevice(ADDRESS);
    }

    public static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static boolean answers(BluetoothDevice device) {
        return state().present && ADDRESS.equals(device.getAddress());
    }

    // ---- the phone's stack, called from the ShadowPhone* shadows ----

    /** Inquiry: the devices that answer it, as ACTION_FOUND intents. */
    static List<Intent> inquiry() {
        List<Intent> found = new ArrayList<>();
        BluetoothDevice device = device();
        if (answers(device)) {
            found.add(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_NAME, device.getName())
                    .putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass())
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
        }
        return found;
    }

    /** createBond: BONDING, then BONDED when the device answers pairing, else back to NONE. */
    static boolean createBond(BluetoothDevice device) {
        if (!adapter().isEnabled() || device.getBondState() != BluetoothDevice.BOND_NONE) {
            return false;
        }
        post(() -> {
            setBonded(device, BluetoothDevice.BOND_BONDING);
            post(() -> setBonded(device, answers(device) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE));
        });
        return true;
    }

    /** removeBond: the links drop first, then the bond goes, as a phone's stack does it. */
    static boolean removeBond(BluetoothDevice device) {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            return false;
        }
        post(() -> {
            linkLoss(device);
            setBonded(device, BluetoothDevice.BOND_NONE);
        });
        return true;
    }

    /** The bond state changes, with its broadcast. */
    private static void setBonded(BluetoothDevice device, int bond) {
        int previous = device.getBondState();
        bond(device, bond);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    /** The device's bond state and the adapter's bonded set. */
    private static void bond(BluetoothDevice device, int bond) {
        shadowOf(device).setBondState(bond);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter().getBondedDevices() != null) {
            bonded.addAll(adapter().getBondedDevices());
        }
        if (bond == BluetoothDevice.BOND_BONDED) {
            bonded.add(device);
        } else {
            bonded.remove(device);
        }
        shadowOf(adapter()).setBondedDevices(bonded);
    }

    /**
     * A profile's connect: refused unbonded or forbidden; CONNECTING, then CONNECTED when the device pages back
     * with the profile among its UUIDs, else DISCONNECTED.
     */
    static boolean connect(int profile, BluetoothDevice device) {
        // As a phone's profile service, a call without a device is refused.
        if (device == null || !adapter().isEnabled() || device.getBondState() != BluetoothDevice.BOND_BONDED
                || (profile == BluetoothProfile.A2DP && policy(device) == BluetoothProfile.CONNECTION_POLICY_FORBIDDEN)) {
            return false;
        }
        if (state(profile, device) != BluetoothProfile.STATE_DISCONNECTED) {
            return true;
        }
        post(() -> {
            move(profile, device, BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTING);
            post(() -> move(profile, device, BluetoothProfile.STATE_CONNECTING,
                    answers(device) && offers(profile, device) ? BluetoothProfile.STATE_CONNECTED
                            : BluetoothProfile.STATE_DISCONNECTED));
        });
        return true;
    }

    static boolean disconnect(int profile, BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        int now = state(profile, device);
        if (now != BluetoothProfile.STATE_CONNECTED && now != BluetoothProfile.STATE_CONNECTING) {
            return false;
        }
        post(() -> {
            move(profile, device, state(profile, device), BluetoothProfile.STATE_DISCONNECTING);
            post(() -> move(profile, device, BluetoothProfile.STATE_DISCONNECTING, BluetoothProfile.STATE_DISCONNECTED));
        });
        return true;
    }

    static void setPolicy(BluetoothDevice device, int policy) {
        state().policies.put(device.getAddress(), policy);
    }

    private static int policy(BluetoothDevice device) {
        return state().policies.getOrDefault(device.getAddress(), BluetoothProfile.CONNECTION_POLICY_UNKNOWN);
    }

    private static boolean offers(int profile, BluetoothDevice device) {
        List<ParcelUuid> uuids = device.getUuids() == null ? new ArrayList<>() : Arrays.asList(device.getUuids());
        return profile == BluetoothProfile.A2DP ? uuids.contains(A2DP_SINK)
                : uuids.contains(HEADSET) || uuids.contains(HANDSFREE);
    }

    /** The profile's state for a device; Robolectric's own where the stack never linked it. */
    static int state(int profile, BluetoothDevice device, int robolectrics) {
        return state().links.getOrDefault(profile + "/" + device.getAddress(), robolectrics);
    }

    private static int state(int profile, BluetoothDevice device) {
        return state(profile, device, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Robolectric's own devices in the states, and those whose link on the profile is in one of them. */
    static List<BluetoothDevice> devices(int profile, List<BluetoothDevice> robolectrics, int... states) {
        List<BluetoothDevice> devices = new ArrayList<>(robolectrics);
        for (Map.Entry<String, Integer> link : state().links.entrySet()) {
            String[] key = link.getKey().split("/");
            for (int wanted : states) {
                if (key[0].equals(String.valueOf(profile)) && link.getValue() == wanted) {
                    devices.add(adapter().getRemoteDevice(key[1]));
                }
            }
        }
        return devices;
    }

    /** Every link to the device drops at once (out of range, switched off, adapter off, bond removed). */
    static void linkLoss(BluetoothDevice device) {
        for (int profile : new int[]{BluetoothProfile.A2DP, BluetoothProfile.HEADSET}) {
            if (state(profile, device) != BluetoothProfile.STATE_DISCONNECTED) {
                move(profile, device, state(profile, device), BluetoothProfile.STATE_DISCONNECTED);
            }
        }
    }

    /**
     * Moves a profile link on when it is still in the state the step expects; the ACL link, and with it the
     * adapter's connection state, comes up with the first connected profile and goes down with the last.
     */
    private static void move(int profile, BluetoothDevice device, int from, int to) {
        if (state(profile, device) != from) {
            return;
        }
        boolean wasUp = aclUp(device);
        state().links.put(profile + "/" + device.getAddress(), to);
        boolean isUp = aclUp(device);
        if (isUp && !wasUp) {
            send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        String action = profile == BluetoothProfile.A2DP ? BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
                : BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED;
        send(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, to).putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, from));
        if (isUp != wasUp) {
            send(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                            isUp ? BluetoothAdapter.STATE_CONNECTED : BluetoothAdapter.STATE_DISCONNECTED)
                    .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE,
                            isUp ? BluetoothAdapter.STATE_DISCONNECTED : BluetoothAdapter.STATE_CONNECTED));
        }
        if (wasUp && !isUp) {
            send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    /** True while some profile of the device is connected or disconnecting (the ACL link is up). */
    private static boolean aclUp(BluetoothDevice device) {
        for (int profile : new int[]{BluetoothProfile.A2DP, BluetoothProfile.HEADSET}) {
            int now = state(profile, device);
            if (now == BluetoothProfile.STATE_CONNECTED || now == BluetoothProfile.STATE_DISCONNECTING) {
                return true;
            }
        }
        return false;
    }

    /**
     * GATT client connect (either transport): connected when the speaker is there, else status 133. Only the link:
     * its services and commands are the speaker's GATT side, which may take this interceptor over.
     */
    private static void answerGatt(BluetoothGatt gatt) {
        GATT_THREAD.execute(() -> answerGatt(gatt, answers(gatt.getDevice())));
    }

    /** A GATT connect to a device that is away (the GATT side switched off): status 133, as the stack gives up. */
    static void refuseGatt(BluetoothGatt gatt) {
        GATT_THREAD.execute(() -> answerGatt(gatt, false));
    }

    private static void answerGatt(BluetoothGatt gatt, boolean present) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        if (shadow.isClosed()) {
            return;
        }
        if (present) {
            shadow.notifyConnection(ADDRESS);
        } else {
            shadow.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }

    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
