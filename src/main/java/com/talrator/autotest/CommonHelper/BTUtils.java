/*
 * Wraps the Bluetooth adapter for classic-audio testing. The constructor opens the A2DP and
 * headset profile proxies and registers one broadcast receiver. That receiver forwards scan, bond,
 * A2DP connection and discovery broadcasts to a single BTOperateResult callback. Calls such as
 * connectA2dp, createBond and setBtDevice record btDevice, which the receiver uses to filter
 * bond-state broadcasts down to that one device. Connect, disconnect and priority changes are
 * reflective calls on proxies that the asynchronous ServiceListener fills in. destroyEverything
 * releases discovery, proxies and the receiver, and clears the shared instance.
 */
package com.talrator.autotest.CommonHelper;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.talrator.autotest.AppLog.LogUtils;

import java.lang.reflect.Method;
import java.util.Set;

public class BTUtils {
    private BluetoothAdapter btAdapter;
    private BluetoothA2dp mA2dp;
    private BluetoothHeadset mBluetoothHeadset;
    /**
     * 查找设备后触发的事件
     */
    private BroadcastReceiver discoveryReceiver;
    private BluetoothProfile.ServiceListener mListener;
    private boolean mReceiverTag;
    private IntentFilter mFilter;
    private Context context;
    /**
     * Shared instance returned by getInstance; destroyEverything resets it to null when it tears
     * down this object.
     */
    private static BTUtils instance = null;
    private BluetoothManager btManager;

    /**
     * Device tracked for bond-state filtering and for the disconnect during teardown; set by
     * setBtDevice, connectA2dp and createBond, and null until one of them runs.
     */
    private BluetoothDevice btDevice;

    /**
     * Creates the shared instance lazily on the first call; later calls ignore mContext and return
     * the existing object, so the first context passed is the one kept for the receiver.
     */
    public static BTUtils getInstance(Context mContext) {

        if (instance == null) {
            instance = new BTUtils(mContext);
        }
        return instance;
    }

    /**
     * The receiver and proxy listener are built before the adapter is touched, because
     * registerReceiver and getProfileProxy at the end hand these objects to the system.
     */
    public BTUtils(Context context1) {
        this.discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Broadcasts that carry no action are ignored.
                if (action == null) {
                    return;

                }

                if (action.equals(android.bluetooth.BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    BluetoothClass bluetoothClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 100);
                    if (btResultCallback != null) {
                        btResultCallback.onBtScanResult(device, bluetoothClass, rssi);
                    }

                } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE);
                    // Only bond changes for the tracked btDevice are reported, matched by address,
                    // so with no tracked device every bond broadcast is dropped; the callback
                    // receives btDevice rather than the intent's device object.
                    if (btDevice != null && device.getAddress().equals(btDevice.getAddress())) {

                        int BondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                        if (BondState == BluetoothDevice.BOND_BONDING) {
                            if (btResultCallback != null) {
                                btResultCallback.onBtBonding(btDevice);
                            }

                        } else if (BondState == BluetoothDevice.BOND_BONDED) {
                            if (btResultCallback != null) {
                                btResultCallback.onBtBonded(btDevice);
                            }

                        } else if (BondState == BluetoothDevice.BOND_NONE) {
                            if (btResultCallback != null) {
                                // A drop to BOND_NONE from BOND_BONDING passes true; from any
                                // other previous state, such as BOND_BONDED, it passes false.
                                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                    btResultCallback.onBtUnbonded(btDevice, true);
                                } else {
                                    btResultCallback.onBtUnbonded(btDevice, false);
                                }
                            }

                        }

                    }

                } else if (action.equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                    // pairing requests are left to the system

                } else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                    // A2DP events are not filtered by address; each reports the device from the
                    // intent.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Both states default to STATE_DISCONNECTED when the extra is missing.
                    int previousOperateState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    int operateState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                    // STATE_CONNECTING has no branch, so only disconnecting, connected and
                    // disconnected reach the callback.
                    if (operateState == BluetoothA2dp.STATE_DISCONNECTING) {
                        if (btResultCallback != null) {
                            btResultCallback.onBtDisconnecting(device);
                        }

                    } else if ((operateState == BluetoothA2dp.STATE_CONNECTED)) {
                        Log.e("btvalidator...", "BluetoothA2dp.STATE_CONNECTED");

                        if (btResultCallback != null) {
                            Log.e("btvalidator...", "btResultCallback.onBtConnected");
                            btResultCallback.onBtConnected(device);
                        }

                    } else if (operateState == BluetoothA2dp.STATE_DISCONNECTED) {

                        if (btResultCallback != null) {
                            // true marks a connect attempt that ended without connecting
                            // (CONNECTING to DISCONNECTED); a drop from any other state passes
                            // false.
                            if (previousOperateState == BluetoothA2dp.STATE_CONNECTING) {
                                btResultCallback.onBtDisconnected(device, true);
                            } else {
                                btResultCallback.onBtDisconnected(device, false);
                            }
                        }

                    }

                } else if (action.equals(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {

                    if (btResultCallback != null) {
                        // The start event also passes the adapter's bonded devices, read at the
                        // moment the broadcast arrives.
                        btResultCallback.onBtStartDiscovery(btAdapter.getBondedDevices());
                    }

                } else if (action.equals(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {

                    if (btResultCallback != null) {
                        btResultCallback.onBtFinishDiscovery();
                    }

                }
            }
        };

        // Sets mA2dp and mBluetoothHeadset when the system proxies connect and clears them when
        // they drop; until onServiceConnected runs, methods that need a proxy see null.
        mListener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.A2DP) {
                    Log.e("btvalidator...", "a2dp is null ..............");
                    mA2dp = null;
                } else if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = null;
                }
            }

            // Called to notify the client when this proxy object has been
            // connected to the system.
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {

                if (profile == BluetoothProfile.A2DP) {
                    mA2dp = (BluetoothA2dp) proxy;
                    Log.e("btvalidator...", "a2dp is getted ..............");

                } else if (profile == BluetoothProfile.HEADSET) {
                    mBluetoothHeadset = (BluetoothHeadset) proxy;
                }
            }
        };
        LogUtils.e("BTUtils---");
        this.context = context1;
        // Gets the adapter through BluetoothManager; the two getProfileProxy requests complete
        // later through mListener.
        btManager = ((BluetoothManager) context.getSystemService(context.BLUETOOTH_SERVICE));
        btAdapter = btManager.getAdapter();
        btAdapter.getProfileProxy(this.context, mListener, BluetoothProfile.A2DP);
        btAdapter.getProfileProxy(this.context, mListener, BluetoothProfile.HEADSET);
        // Events start arriving from construction, possibly before any callback is set, which the
        // null checks on btResultCallback in onReceive cover.
        registerReceiver();
    }

    /**
     * Only changes which device's bond broadcasts are reported; it starts no operation.
     */
    public void setBtDevice(BluetoothDevice btDevice) {
        this.btDevice = btDevice;
    }

    public interface BTOperateResult {
        /**
         * rssi carries the scan RSSI, or 100 when the broadcast has none.
         */
        void onBtScanResult(BluetoothDevice bluetoothDevice, BluetoothClass bluetoothClass, int rssi);

        void onBtBonding(BluetoothDevice bluetoothDevice);

        void onBtBonded(BluetoothDevice bluetoothDevice);

        void onBtDisconnecting(BluetoothDevice bluetoothDevice);

        void onBtConnected(BluetoothDevice bluetoothDevice);

        void onBtUnbonded(BluetoothDevice bluetoothDevice, boolean isUnbonding);

        void onBtDisconnected(BluetoothDevice bluetoothDevice, boolean isDisconnecting);

        void onBtFinishDiscovery();

        void onBtStartDiscovery(Set<BluetoothDevice> btDevices);
    }


    /**
     * Single listener for every receiver event; setBtResultCallback replaces it, and while it is
     * null, events are dropped.
     */
    private BTOperateResult btResultCallback;

    public BTOperateResult getBtResultCallback() {
        return btResultCallback;
    }

    public void setBtResultCallback(BTOperateResult btResultCallback) {
        this.btResultCallback = btResultCallback;
    }


    private final String TAG = "BTUtils";

    /**
     * Discovery is stopped and A2DP disconnected while the proxy is still open. The proxies are
     * closed after that, and the receiver is removed last. After this, btAdapter is null, so
     * startDiscovery and getRemoteDev throw NullPointerException; when this is the shared
     * instance, the next getInstance builds a new one.
     */
    public void destroyEverything() {
        stopDiscovery();
        disConnectA2dp(btDevice);
        if (btAdapter != null) {
            btAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dp);
            btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
            // Nulling btAdapter makes a repeated destroyEverything skip closing the proxies again.
            btAdapter = null;
        }
        unregisterReceiver();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Tries each available proxy, A2DP first and then headset. The result is the headset outcome
     * when both exist, the A2DP outcome when only it exists, and false when neither does.
     */
    public boolean disconnect(BluetoothDevice device) {
        boolean disconnection = false;
        if (mA2dp != null) {
            disconnection = disConnectA2dpAndHeadSet(BluetoothA2dp.class, mA2dp, device);
        }
        if (mBluetoothHeadset != null) {
            disconnection = disConnectA2dpAndHeadSet(BluetoothHeadset.class, mBluetoothHeadset, device);
        }
        return disconnection;
    }


    /**
     * Turns A2DP priority off, even when BTproxy is the headset, since setPriority always targets
     * mA2dp. It then invokes the disconnect method looked up on BTClasss; any reflection or
     * invocation exception returns false.
     */
    private boolean disConnectA2dpAndHeadSet(Class BTClasss, BluetoothProfile BTproxy, BluetoothDevice device) {

        // priority 0: off
        setPriority(device, 0);
        try {
            Method con = BTClasss.getMethod("disconnect", BluetoothDevice.class);
            con.setAccessible(true);
            con.invoke(BTproxy, device);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Records the device so its later bond broadcasts are reported and raises its A2DP priority.
     * It then starts an A2DP connect by reflection; the outcome arrives later as an A2DP
     * connection-state broadcast, and exceptions are only logged.
     */
    public void connectA2dp(BluetoothDevice device) {
        this.btDevice = device;
        // priority 100: on
        setPriority(device, 100);
        try {
            Method con = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);/** 打开并连接 **/
            con.invoke(mA2dp, device);/** 连接蓝牙设备 **/
            Log.e("btvalidator...", "经典蓝牙连接中。。。。。。");
        } catch (Exception e) {
            Log.e("btvalidator...", "经典蓝牙连接异常");
            e.printStackTrace();
        }
    }

    /**
     * A2DP-only counterpart of disconnect: priority off, then a reflective disconnect on mA2dp,
     * with exceptions printed and swallowed; destroyEverything calls it with btDevice, which may
     * be null.
     */
    public void disConnectA2dp(BluetoothDevice device) {

        setPriority(device, 0);
        try {
            Method con = BluetoothA2dp.class.getMethod("disconnect", BluetoothDevice.class);
            con.invoke(mA2dp, device);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Does nothing until the A2DP proxy is connected; otherwise sets the per-device priority by
     * reflection, with this class passing 0 for off and 100 for on.
     */
    public void setPriority(BluetoothDevice device, int priority) {
        if (mA2dp == null) return;

        try {

            Method con = BluetoothA2dp.class.getMethod("setPriority", BluetoothDevice.class, int.class);
            con.invoke(mA2dp, device, priority);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Tracks the device before bonding starts so the receiver matches the BOND_BONDING broadcast
     * that follows; returns whether the bond process started.
     */
    public boolean createBond(BluetoothDevice device) {
        this.btDevice = device;
        return device.createBond();
    }

    /**
     * The adapter accepts only upper-case hex in address strings, so "aa:bb:cc:dd:ee:ff" is passed
     * on as "AA:BB:CC:DD:EE:FF".
     */
    public BluetoothDevice getRemoteDev(String address) {
        return btAdapter.getRemoteDevice(address.toUpperCase());
    }


    /**
     * Without an A2DP proxy or a device, the link is reported as disconnected.
     */
    public int getBTConnectStatus(BluetoothDevice device) {

        if (mA2dp == null) {
            LogUtils.e("mA2dp == null");
            return BluetoothProfile.STATE_DISCONNECTED;
        }

        if (device == null) {
            LogUtils.e("device == null");
            return BluetoothProfile.STATE_DISCONNECTED;
        }

        return mA2dp.getConnectionState(device);
    }

    /**
     * Reads the bond state straight from the device, so device must be non-null.
     */
    public int getBondedStatus(BluetoothDevice device) {
        return device.getBondState();
    }

    /**
     * Set after a successful startDiscovery and cleared only by resetDiscoveryFlag, not by
     * stopDiscovery or the discovery-finished broadcast.
     */
    private boolean isDiscoverring = false;

    /**
     * While the flag is set, this returns true without asking the adapter, so a fresh scan needs
     * resetDiscoveryFlag first.
     */
    public boolean startDiscovery() {
        if (isDiscoverring) return true;
        boolean success = btAdapter.startDiscovery();
        if (success) {
            isDiscoverring = true;

        }
        return success;
    }

    /**
     * Cancels only a scan in progress and returns true when there is nothing to cancel, including
     * after btAdapter was nulled; isDiscoverring is left unchanged.
     */
    public boolean stopDiscovery() {
        if (btAdapter != null && btAdapter.isDiscovering()) {
            return btAdapter.cancelDiscovery();
        }
        return true;
    }

    public void resetDiscoveryFlag() {
        isDiscoverring = false;
    }

    /**
     * A single filter covers every action handled in onReceive; mReceiverTag records the
     * registration so unregisterReceiver knows there is something to remove.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.bluetooth.BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.EXTRA_DEVICE);
        filter.addAction(BluetoothDevice.EXTRA_UUID);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this.discoveryReceiver, filter);
        mReceiverTag = true;
    }

    /**
     * Unregisters only when registered, so a second call does nothing; the tag is cleared either
     * way.
     */
    public void unregisterReceiver() {
        if (mReceiverTag && discoveryReceiver != null) {
            context.unregisterReceiver(discoveryReceiver);
        }
        mReceiverTag = false;
    }

}
