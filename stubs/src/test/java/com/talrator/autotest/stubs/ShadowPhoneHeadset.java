package com.talrator.autotest.stubs;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothHeadset;

import java.util.List;

/**
 * Stand-in for the phone's headset profile service behind the BluetoothHeadset proxy: the hidden connect and
 * disconnect calls the app makes by reflection reach the remote device (SpeakerClassic), whose link states
 * outlive any one proxy. Links the stack never made fall back to Robolectric's own. Registered in
 * robolectric.properties.
 */
@Implements(BluetoothHeadset.class)
public class ShadowPhoneHeadset extends ShadowBluetoothHeadset {

    @Implementation
    @Override
    protected boolean connect(BluetoothDevice device) {
        return SpeakerClassic.connect(BluetoothProfile.HEADSET, device);
    }

    @Implementation
    @Override
    protected boolean disconnect(BluetoothDevice device) {
        return SpeakerClassic.disconnect(BluetoothProfile.HEADSET, device);
    }

    @Implementation
    @Override
    protected int getConnectionState(BluetoothDevice device) {
        return SpeakerClassic.state(BluetoothProfile.HEADSET, device, super.getConnectionState(device));
    }

    @Implementation
    @Override
    protected List<BluetoothDevice> getConnectedDevices() {
        return SpeakerClassic.devices(BluetoothProfile.HEADSET, super.getConnectedDevices(),
                BluetoothProfile.STATE_CONNECTED);
    }
}
