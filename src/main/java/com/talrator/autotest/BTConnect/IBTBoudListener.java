/*
 * Receives the Bluetooth device whose bond state has just changed.
 */
package com.talrator.autotest.BTConnect;

import android.bluetooth.BluetoothDevice;

public interface IBTBoudListener {
    void onBondStateChange(BluetoothDevice dev);
}
