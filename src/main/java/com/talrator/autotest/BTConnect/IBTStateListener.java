/*
 * Receives a Bluetooth state change as a raw integer state value.
 */
package com.talrator.autotest.BTConnect;

public interface IBTStateListener {
    void onStateChange(int state);
}
