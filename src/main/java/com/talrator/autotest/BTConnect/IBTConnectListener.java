/*
 * Receives per-device connection state transitions, each with the affected device, and separately
 * a list of connected devices.
 */
package com.talrator.autotest.BTConnect;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface IBTConnectListener {
    void onConnected(BluetoothDevice dev);

    void onConnecting(BluetoothDevice dev);

    void onDisConnect(BluetoothDevice dev);

    void onDisConnecting(BluetoothDevice dev);

    void onConnectedDevice(List<BluetoothDevice> list);

}
