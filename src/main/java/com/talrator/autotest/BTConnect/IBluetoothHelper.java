package com.talrator.autotest.BTConnect;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Set;

/**
 * Classic Bluetooth operations for the BT screens. Results of discovery, bonding and profile
 * connections arrive through the IBT*Listener callbacks, on the main thread.
 */
public interface IBluetoothHelper {

    void init(Context context);

    void setBTStateListener(IBTStateListener listener);

    void setBTScanListener(IBTScanListener listener);

    void setBTBoudListener(IBTBoudListener listener);

    void setBTConnectListener(IBTConnectListener listener);

    boolean isEnable();

    void open();

    void close();

    void startDiscovery();

    void stopDiscovery();

    void setDiscoverableTimeout(int timeout);

    Set<BluetoothDevice> getBondedDevices();

    /**
     * Answers later through IBTConnectListener.onConnectedDevice.
     */
    void getConnectedDevices();

    void connect(BluetoothDevice device);

    boolean disconnect(BluetoothDevice device);

    boolean isConnected(BluetoothDevice device);

    void createBond(BluetoothDevice device);

    boolean removeBond(BluetoothDevice device);

    void connectGatt(BluetoothDevice device);

    void destroy();
}
