package com.talrator.autotest.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's Bluetooth stack under Robolectric, device side: bonding and unbonding go through the
 * remote device's answers (SpeakerClassic) with the bond broadcasts a phone sends, and each GATT client keeps
 * the transport it was opened on. Registered in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class ShadowPhoneBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    private final Map<BluetoothGatt, Integer> transports = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected boolean createBond() {
        return SpeakerClassic.createBond(device);
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        return SpeakerClassic.removeBond(device);
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return remember(super.connectGatt(context, autoConnect, callback), BluetoothDevice.TRANSPORT_AUTO);
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
            int transport) {
        return remember(super.connectGatt(context, autoConnect, callback, transport), transport);
    }

    /** The transport (BluetoothDevice.TRANSPORT_*) a GATT client of this device was opened on. */
    public int getGattTransport(BluetoothGatt gatt) {
        return transports.get(gatt);
    }

    private BluetoothGatt remember(BluetoothGatt gatt, int transport) {
        transports.put(gatt, transport);
        return gatt;
    }
}
