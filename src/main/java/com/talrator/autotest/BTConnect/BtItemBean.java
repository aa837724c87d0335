package com.talrator.autotest.BTConnect;

import android.bluetooth.BluetoothDevice;

/**
 * One row of the device lists: the device and its connection state code (0 until set).
 */
public class BtItemBean {

    private BluetoothDevice bluetoothDevice;
    private int state = 0;

    public BtItemBean() {
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
