package com.talrator.autotest.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's Wi-Fi under Robolectric (the host, not rebuilt), on Robolectric's ShadowWifiManager
 * (saved networks, scan results, connect): scan results are seen only while Wi-Fi is on; reconnect joins the
 * last enabled saved network only when it is on and that network is in range; turning Wi-Fi on joins the first
 * saved network in range, turning it off or disconnect drops the link (the phone falls back to mobile data).
 * setUp gives the phone its saved networks and the networks around it. Registered in robolectric.properties,
 * set up by Launcher.launch.
 */
@Implements(WifiManager.class)
public class ShadowPhoneWifiManager extends ShadowWifiManager {

    /** Saved on the phone: SSID and password. */
    public static final String[][] SAVED = {{"HomeNet", "home1234"}, {"Office-5G", "office99"}};

    /** Saves the networks of SAVED, puts the access points around the phone in range and joins the first. */
    public static void setUp(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int first = -1;
        for (String[] saved : SAVED) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + saved[0] + "\"";
            config.preSharedKey = "\"" + saved[1] + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            int id = wifi.addNetwork(config);
            first = first < 0 ? id : first;
        }
        ShadowPhoneWifiManager phone = Shadow.extract(wifi);
        phone.setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:01:01", "[WPA2-PSK-CCMP][ESS]", -45, 2437),
                ShadowScanResult.newInstance("HomeNet", "02:00:00:00:01:02", "[WPA2-PSK-CCMP][ESS]", -70, 5180),
                ShadowScanResult.newInstance("Office-5G", "02:00:00:00:02:01", "[WPA2-PSK-CCMP][ESS]", -60, 5240),
                ShadowScanResult.newInstance("CoffeeShop", "02:00:00:00:03:01", "[ESS]", -80, 2412),
                ShadowScanResult.newInstance("", "02:00:00:00:04:01", "[WPA2-PSK-CCMP][ESS]", -85, 2462)));
        wifi.enableNetwork(first, true);
        wifi.reconnect();
    }

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        return isWifiEnabled() ? super.getScanResults() : new ArrayList<ScanResult>();
    }

    /** As the phone's API allows, no saved networks (null) while Wi-Fi is off. */
    @Implementation
    @Override
    protected List<WifiConfiguration> getConfiguredNetworks() {
        return isWifiEnabled() ? super.getConfiguredNetworks() : null;
    }

    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean enabled) {
        boolean wasEnabled = isWifiEnabled();
        boolean done = super.setWifiEnabled(enabled);
        if (!enabled) {
            disconnect();
        } else if (!wasEnabled) {
            for (WifiConfiguration config : getConfiguredNetworks()) {
                if (inRange(config)) {
                    enableNetwork(config.networkId, true);
                    reconnect();
                    break;
                }
            }
        }
        return done;
    }

    @Implementation
    @Override
    protected boolean reconnect() {
        Pair<Integer, Boolean> last = getLastEnabledNetwork();
        WifiConfiguration config = last == null ? null : getWifiConfiguration(last.first);
        return config != null && isWifiEnabled() && inRange(config) && super.reconnect();
    }

    @Implementation
    protected boolean disconnect() {
        setConnectionInfo(ShadowWifiInfo.newInstance());
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE));
        return isWifiEnabled();
    }

    private boolean inRange(WifiConfiguration config) {
        for (ScanResult result : getScanResults()) {
            if (config.SSID.equals("\"" + result.SSID + "\"")) {
                return true;
            }
        }
        return false;
    }
}
