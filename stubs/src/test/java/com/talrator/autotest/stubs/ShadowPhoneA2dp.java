package com.talrator.autotest.stubs;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothA2dp;

import java.util.List;

/**
 * Stand-in for the phone's A2DP profile service behind the BluetoothA2dp proxy: the hidden connect, disconnect
 * and setPriority calls the app makes by reflection reach the remote device (SpeakerClassic), whose link states
 * outlive any one proxy. Links the stack never made fall back to Robolectric's own. Registered in
 * robolectric.properties.
 */
@Implements(BluetoothA2dp.class)
public class ShadowPhoneA2dp extends ShadowBluetoothA2dp {

    @Implementation
    protected boolean connect(BluetoothDevice device) {
        return SpeakerClassic.connect(BluetoothProfile.A2DP, device);
    }

    @Implementation
    protected boolean disconnect(BluetoothDevice device) {
        return SpeakerClassic.disconnect(BluetoothProfile.A2DP, device);
    }

    /** Priority 0 forbids connecting, 100 allows it (the policy values the priorities map to). */
    @Implementation
    protected boolean setPriority(BluetoothDevice device, int priority) {
        if (device == null) {
            return false;
        }
        SpeakerClassic.setPolicy(device, priority <= 0 ? BluetoothProfile.CONNECTION_POLICY_FORBIDDEN
                : BluetoothProfile.CONNECTION_POLICY_ALLOWED);
        return true;
    }

    @Implementation
    @Override
    protected int getConnectionState(BluetoothDevice device) {
        return SpeakerClassic.state(BluetoothProfile.A2DP, device, super.getConnectionState(device));
    }

    /** Robolectric's getConnectedDevices asks this too. */
    @Implementation
    @Override
    protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        return SpeakerClassic.devices(BluetoothProfile.A2DP, super.getDevicesMatchingConnectionStates(states), states);
    }
}
