package com.talrator.autotest.stubs;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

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

    // Classic side (SpeakerClassic): the switch and the inquiry answer with the broadcasts a phone's stack sends,
    // posted to the main looper.
    private int inquiry;

    {
        setState(BluetoothAdapter.STATE_ON); // the phone starts with Bluetooth on (Robolectric's adapter: state 0)
    }

    @Implementation
    @Override
    protected boolean enable() {
        SpeakerClassic.post(() -> turn(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON));
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        SpeakerClassic.post(() -> {
            cancelDiscovery();
            SpeakerClassic.linkLoss(SpeakerClassic.device());
            turn(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF);
        });
        return true;
    }

    /** Tests' own switch stays immediate and silent, as Robolectric's. */
    @Override
    public void setEnabled(boolean enabled) {
        setState(enabled ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    private void turn(int through, int to) {
        if (getState() == to) {
            return;
        }
        for (int next : new int[]{through, to}) {
            int previous = getState();
            setState(next);
            SpeakerClassic.send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, next).putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
        }
    }

    /** STARTED, then ACTION_FOUND for each device that answers the inquiry, then FINISHED. */
    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!isEnabled()) {
            return false;
        }
        super.startDiscovery();
        int round = ++inquiry;
        SpeakerClassic.post(() -> {
            SpeakerClassic.send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            SpeakerClassic.inquiry().forEach(SpeakerClassic::send);
            SpeakerClassic.post(() -> {
                if (round == inquiry) {
                    cancelDiscovery();
                }
            });
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        if (isDiscovering()) {
            super.cancelDiscovery();
            inquiry++;
            SpeakerClassic.post(() -> SpeakerClassic.send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
        }
        return true;
    }
}
