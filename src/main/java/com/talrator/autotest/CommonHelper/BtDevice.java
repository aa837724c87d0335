/*
 * Bundles a scanned Bluetooth device with its signal strength, a type code and raw advertisement
 * bytes, all set once by the constructor.
 */
package com.talrator.autotest.CommonHelper;

import android.bluetooth.BluetoothDevice;

public class BtDevice {
    // device instance
    public BluetoothDevice device;
    // device rssi
    public int rssi;
    public int bttype;
    public byte[] adv_bytes;

    public BtDevice(BluetoothDevice device, int rssi, int bttype, byte[] adv_bytes) {
        this.device = device;
        this.rssi = rssi;
        this.bttype = bttype;
        this.adv_bytes=adv_bytes;
    }
}
