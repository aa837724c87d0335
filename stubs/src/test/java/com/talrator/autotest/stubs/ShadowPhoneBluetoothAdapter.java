package com.talrator.autotest.stubs;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the phone's Bluetooth stack under Robolectric (the host, not rebuilt): a phone has the A2DP and
 * headset profile services, so their proxies are handed out as Android does, instead of Robolectric's default
 * that reaches for a system service. Registered for every run in robolectric.properties.
 */
@Implements(BluetoothAdapter.class)
public class ShadowPhoneBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        if (!hasActiveProfileProxy(BluetoothProfile.A2DP)) {
            setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
            setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        }
        return super.getProfileProxy(context, listener, profile);
    }
}
