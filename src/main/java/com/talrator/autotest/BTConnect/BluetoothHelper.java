/*
 * The helper keeps the results of the current scan, passes adapter, device and profile broadcasts
 * on to four optional listeners, and sends connect, disconnect and bond requests through the
 * profile proxies, using reflection for hidden methods. init must come first: it fetches the
 * adapter, asks for both proxies (which arrive later through profileListener) and registers the
 * receiver, so any method that touches the adapter before init throws NullPointerException.
 * getConnectedDevices does not answer at once; it marks a query as pending, and
 * deliverConnectedDevices answers it once every requested proxy is present, whether that runnable
 * was posted by the query itself or by a proxy arriving. destroy undoes init and drops all
 * listeners.
 */
package com.talrator.autotest.BTConnect;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.talrator.autotest.AppLog.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * IBluetoothHelper over BluetoothAdapter and the A2DP and headset profile proxies, as BTUtils
 * does. Events come from the adapter, device and profile broadcasts, which arrive on the main
 * thread. connect, disconnect and isConnected are also called from a Timer thread, so the
 * proxies are volatile.
 */
public class BluetoothHelper implements IBluetoothHelper {

    /**
     * Set by init; the receiver is registered and unregistered on this context, and GATT clients
     * are opened with it.
     */
    private Context context;
    private BluetoothAdapter adapter;
    private volatile BluetoothA2dp a2dp;
    private volatile BluetoothHeadset headset;
    /**
     * The two requested flags record whether getProfileProxy accepted each request, so
     * deliverConnectedDevices waits only for proxies that can arrive; a refused profile cannot
     * hold the answer back forever. receiverRegistered keeps a second destroy from unregistering
     * again, which would throw IllegalArgumentException. connectedQueryPending marks a
     * getConnectedDevices call that has not been answered yet.
     */
    private boolean a2dpRequested, headsetRequested, receiverRegistered, connectedQueryPending;
    /**
     * At most one GATT client is held; closeGatt releases it.
     */
    private BluetoothGatt gatt;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Devices reported since the last ACTION_DISCOVERY_STARTED, without duplicates; contains
     * relies on BluetoothDevice equality, which compares addresses.
     */
    private final List<BluetoothDevice> foundDevices = new ArrayList<>();

    private IBTStateListener stateListener;
    private IBTScanListener scanListener;
    private IBTBoudListener boudListener;
    private IBTConnectListener connectListener;

    /**
     * Adapter actions carry no device, so they are tested before the null-device check. Every
     * later action needs one. Anything that is neither FOUND nor BOND_STATE_CHANGED is treated as
     * a profile connection change, because the only other actions in init's filter are the A2DP
     * and headset connection broadcasts.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                if (stateListener != null) {
                    // ERROR is the fallback when the extra is missing.
                    stateListener.onStateChange(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Cleared at the start so the list handed to onScanStop covers this scan only.
                foundDevices.clear();
                if (scanListener != null) {
                    scanListener.onScanStart();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (scanListener != null) {
                    // The listener gets a copy, so a later scan clearing foundDevices does not
                    // change a list it still holds.
                    scanListener.onScanStop(new ArrayList<>(foundDevices));
                }
            } else if (device == null) {
                LogUtils.e("BluetoothHelper: " + action + " without a device");
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // ACTION_FOUND can repeat for the same device during one scan; the list keeps one
                // entry, but the listener is told each time.
                if (!foundDevices.contains(device)) {
                    foundDevices.add(device);
                }
                if (scanListener != null) {
                    scanListener.onFindDevice(device);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                if (boudListener != null) {
                    boudListener.onBondStateChange(device);
                }
            } else if (connectListener != null) {
                // A2DP or headset connection state
                switch (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)) {
                    case BluetoothProfile.STATE_CONNECTING:
                        connectListener.onConnecting(device);
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        connectListener.onConnected(device);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        connectListener.onDisConnecting(device);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        connectListener.onDisConnect(device);
                        break;
                    // A missing state extra gives -1 and is ignored. A2DP and headset broadcasts
                    // both reach this switch, so a device that connects on both profiles produces
                    // two onConnected calls.
                    default:
                        break;
                }
            }
        }
    };

    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                a2dp = (BluetoothA2dp) proxy;
            } else if (profile == BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset) proxy;
            }
            // Each arriving proxy retries a pending query, and the runnable checks whether another
            // requested proxy is still missing. Example: getConnectedDevices is called before
            // either proxy; the first run returns early, A2DP arrives and the run waits for the
            // headset, then the headset arrives and the answer goes out.
            mainHandler.post(deliverConnectedDevices);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.A2DP) {
                // Once a proxy is gone, connect and disconnect skip that profile, because invoke
                // returns null for a null target.
                a2dp = null;
            } else if (profile == BluetoothProfile.HEADSET) {
                headset = null;
            }
        }
    };

    /**
     * Answers a pending getConnectedDevices once every proxy asked for is there.
     */
    private final Runnable deliverConnectedDevices = new Runnable() {
        @Override
        public void run() {
            // Returning without clearing the flag leaves the query open, so a later run can still
            // answer it.
            if (!connectedQueryPending || (a2dpRequested && a2dp == null) || (headsetRequested && headset == null)) {
                return;
            }
            connectedQueryPending = false;
            List<BluetoothDevice> devices = new ArrayList<>();
            // A2DP devices first, then headset devices, with duplicates removed, so a device
            // connected on both profiles appears once.
            for (BluetoothProfile proxy : new BluetoothProfile[]{a2dp, headset}) {
                if (proxy == null) {
                    continue;
                }
                for (BluetoothDevice device : proxy.getConnectedDevices()) {
                    if (!devices.contains(device)) {
                        devices.add(device);
                    }
                }
            }
            // The flag is already cleared, so with no listener set this answer is dropped and not
            // repeated.
            if (connectListener != null) {
                connectListener.onConnectedDevice(devices);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The GATT connection result is only logged; no listener hears of it.
            LogUtils.e("BluetoothHelper gatt status = " + status + ", newState = " + newState);
        }
    };

    @Override
    public void init(Context context) {
        this.context = context;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Proxies come back asynchronously through profileListener; false here means the request
        // was refused and that profile will never arrive.
        a2dpRequested = adapter.getProfileProxy(context, profileListener, BluetoothProfile.A2DP);
        headsetRequested = adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Must be matched by destroy on the same context.
        context.registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    @Override
    public void setBTStateListener(IBTStateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setBTScanListener(IBTScanListener listener) {
        scanListener = listener;
    }

    @Override
    public void setBTBoudListener(IBTBoudListener listener) {
        boudListener = listener;
    }

    @Override
    public void setBTConnectListener(IBTConnectListener listener) {
        connectListener = listener;
    }

    @Override
    public boolean isEnable() {
        return adapter.isEnabled();
    }

    @Override
    public void open() {
        adapter.enable();
    }

    @Override
    public void close() {
        adapter.disable();
    }

    @Override
    public void startDiscovery() {
        adapter.startDiscovery();
    }

    @Override
    public void stopDiscovery() {
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * Hidden API; where the platform lacks it or refuses it, nothing changes.
     */
    @Override
    public void setDiscoverableTimeout(int timeout) {
        // timeout is boxed for the varargs call and unboxed back to int by reflection; failures
        // are only logged.
        invoke(adapter, "setDiscoverableTimeout", new Class[]{int.class}, timeout);
    }

    @Override
    public Set<BluetoothDevice> getBondedDevices() {
        return adapter.getBondedDevices();
    }

    @Override
    public void getConnectedDevices() {
        // The flag is set before the post. The runnable may also be triggered by
        // onServiceConnected, and whichever run first finds every requested proxy answers;
        // clearing the flag stops a second answer.
        connectedQueryPending = true;
        mainHandler.post(deliverConnectedDevices);
    }

    /**
     * Asks both profiles to connect; the outcome arrives through IBTConnectListener.
     */
    @Override
    public void connect(BluetoothDevice device) {
        if (device == null) {
            LogUtils.e("BluetoothHelper connect: no device");
            return;
        }
        // The array can hold nulls; invoke skips them, so with neither proxy present nothing is
        // requested and no listener call follows.
        for (BluetoothProfile proxy : new BluetoothProfile[]{a2dp, headset}) {
            // The hidden setPriority comes before the hidden connect on each profile; both go
            // through reflection, so a missing method is only logged.
            invoke(proxy, "setPriority", new Class[]{BluetoothDevice.class, int.class}, device, 100);
            invoke(proxy, "connect", new Class[]{BluetoothDevice.class}, device);
        }
    }

    /**
     * True when either profile accepted the disconnect request.
     */
    @Override
    public boolean disconnect(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        boolean accepted = false;
        for (BluetoothProfile proxy : new BluetoothProfile[]{a2dp, headset}) {
            // Priority 0 is set before each profile is asked to disconnect.
            invoke(proxy, "setPriority", new Class[]{BluetoothDevice.class, int.class}, device, 0);
            // With |= the result stays true once any profile accepts; invoke's null (missing proxy
            // or failed call) counts as refused. Example: A2DP returns true and the headset proxy
            // is null, so the result is true.
            accepted |= Boolean.TRUE.equals(invoke(proxy, "disconnect", new Class[]{BluetoothDevice.class}, device));
        }
        return accepted;
    }

    /**
     * Connected on A2DP or headset; with neither proxy there yet, the device's own (hidden) link
     * state.
     */
    @Override
    public boolean isConnected(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        // The volatile fields are read once into locals, so a proxy cleared by
        // onServiceDisconnected between the null check and getConnectionState cannot cause a
        // NullPointerException.
        BluetoothA2dp a2dp = this.a2dp;
        BluetoothHeadset headset = this.headset;
        if (a2dp == null && headset == null) {
            // A null result from a failed reflective call reads as not connected.
            return Boolean.TRUE.equals(invoke(device, "isConnected", new Class[0]));
        }
        return (a2dp != null && a2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED)
                || (headset != null && headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED);
    }

    @Override
    public void createBond(BluetoothDevice device) {
        if (device == null) {
            LogUtils.e("BluetoothHelper createBond: no device");
            return;
        }
        // The outcome arrives through ACTION_BOND_STATE_CHANGED and boudListener.
        device.createBond();
    }

    @Override
    public boolean removeBond(BluetoothDevice device) {
        // False for a null device, or when the hidden call fails or returns false.
        return device != null && Boolean.TRUE.equals(invoke(device, "removeBond", new Class[0]));
    }

    /**
     * Opens a GATT client over BR/EDR (API 23+; the system picks the transport below that),
     * replacing the previous one. It stays open until the next call or destroy; the result is only
     * logged.
     */
    @Override
    public void connectGatt(BluetoothDevice device) {
        if (device == null) {
            LogUtils.e("BluetoothHelper connectGatt: no device");
            return;
        }
        // The previous client is released before a new one is opened, so only one is held.
        closeGatt();
        // The connectGatt overload that takes a transport exists only from API 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false, gattCallback);
        } else {
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_BREDR);
        }
    }

    @Override
    public void destroy() {
        // Drops a pending delivery so it cannot run after the listeners are cleared below.
        mainHandler.removeCallbacks(deliverConnectedDevices);
        if (receiverRegistered) {
            // The flag makes a repeated destroy skip this call.
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        closeGatt();
        if (a2dp != null) {
            adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
        }
        if (headset != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        a2dp = null;
        headset = null;
        // With the flags reset, a later init starts from a clean state.
        a2dpRequested = headsetRequested = connectedQueryPending = false;
        stateListener = null;
        scanListener = null;
        boudListener = null;
        connectListener = null;
    }

    private void closeGatt() {
        if (gatt != null) {
            // disconnect, then close, then null, so a second call does nothing.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Calls a (possibly hidden) public method; null when the target is null or the call fails.
     */
    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        // A null target covers a profile proxy that is not connected.
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included, looked up on the
            // runtime class of the target.
            Method method = target.getClass().getMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            LogUtils.e("BluetoothHelper " + name + " failed: " + e);
            return null;
        }
    }
}
