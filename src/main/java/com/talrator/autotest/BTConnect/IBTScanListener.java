/*
 * Receives the start of a scan, each found device, and the final list.
 */
package com.talrator.autotest.BTConnect;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface IBTScanListener {

    void onScanStart();

    void onFindDevice(BluetoothDevice dev);

    void onScanStop(List<BluetoothDevice> devList);
}
