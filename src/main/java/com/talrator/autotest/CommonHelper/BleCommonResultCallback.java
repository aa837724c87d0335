/*
 * Callback contract for BLE operations, reporting package count, MTU, upgrade progress and result,
 * and GATT descriptor writes.
 */
package com.talrator.autotest.CommonHelper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

public interface BleCommonResultCallback {

    void onGetPackageCount(int packageCount);

    void onMTUInfo(int mtu);

    void onUpgradingInfo(int fileLength, long speed, int bytesSent, int packageCount, int packageIndex);

    void onUpgradeResult(OperationResult Result);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

}
