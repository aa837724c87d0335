package com.talrator.autotest.stubs;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the phone under Robolectric (the host, not rebuilt): a phone that the app runs on has Bluetooth
 * and Bluetooth LE, which the Application's own start-up checks for. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowPhonePackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected boolean hasSystemFeature(String name) {
        return PackageManager.FEATURE_BLUETOOTH.equals(name) || PackageManager.FEATURE_BLUETOOTH_LE.equals(name)
                || super.hasSystemFeature(name);
    }
}
