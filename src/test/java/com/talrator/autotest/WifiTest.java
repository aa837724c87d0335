/*
 * Exercises the Wi-Fi screen, opened from the main screen, against a shadowed WifiManager that
 * starts with three scanned networks and HomeNet joined. The helpers read and set the screen's
 * views, click and then idle, and list network names from the list's rows. settle waits out the
 * refreshes posted about a second after the switch or connect. The tests cover the switch,
 * choosing a row, the two empty-field toasts, connect and disconnect, connecting while off, a
 * refreshed scan, and the rule that only a saved network is joined.
 */
package com.talrator.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.stubs.ShadowPhoneWifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    /**
     * Each test sets this first; every helper below reads it, so calling one earlier throws a
     * NullPointerException.
     */
    private Activity wifi;

    private String text(int id) {
        return Screens.text(wifi, id);
    }

    private void set(int id, String value) {
        ((TextView) wifi.findViewById(id)).setText(value);
    }

    /**
     * Idling after the click runs the handlers the click posted, so the assertions see their
     * result.
     */
    private void click(int id) {
        wifi.findViewById(id).performClick();
        Launcher.idle();
    }

    private List<String> networks() {
        // Each row's name sits in the music_name_id view, so that is the column read.
        return Screens.column(wifi, R.id.list_wifi_id, R.id.music_name_id);
    }

    /** Lets the refreshes that the switch and connect send a second later arrive. */
    private static void settle() throws InterruptedException {
        // 1500 ms leaves half a second of margin past the one-second delay; a shorter sleep could
        // assert before the refresh arrives.
        Thread.sleep(1500);
        Launcher.idle();
    }

    @Test
    public void switchListTapConnectAndDisconnect() throws Exception {
        Activity main = Launcher.launch().get();
        wifi = Screens.open(main, R.id.wifi_btn_id).get();
        WifiManager manager = (WifiManager) wifi.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Switch wifiSwitch = wifi.findViewById(R.id.wifi_switch_id);
        assertTrue(wifiSwitch.isChecked());
        assertEquals(List.of("HomeNet", "Office-5G", "CoffeeShop"), networks());
        assertEquals("HomeNet", text(R.id.wifi_name_id));
        assertEquals("已连接", text(R.id.wifi_status_id));

        click(R.id.wifi_switch_id);
        assertFalse(manager.isWifiEnabled());
        // Switching off empties both the list and the name field.
        assertEquals(List.of(), networks());
        assertEquals("", text(R.id.wifi_name_id));
        click(R.id.wifi_switch_id);
        assertTrue(manager.isWifiEnabled());
        settle();
        assertEquals(List.of("HomeNet", "Office-5G", "CoffeeShop"), networks());
        assertEquals("已连接", text(R.id.wifi_status_id));

        ListView list = wifi.findViewById(R.id.list_wifi_id);
        // Position 1 is the second row, Office-5G, and choosing it fills the name field.
        list.performItemClick(null, 1, 1);
        assertEquals("Office-5G", text(R.id.wifi_name_id));
        set(R.id.wifi_password_id, "");
        // With the password emptied, connect is refused with a toast and the status does not
        // change.
        click(R.id.wifi_connect_btn);
        assertEquals("wifi密码不能为空", ShadowToast.getTextOfLatestToast());
        set(R.id.wifi_password_id, "office99");
        click(R.id.wifi_connect_btn);
        // The status shows the in-progress text at once; waitFor then allows up to 5 s for 已连接.
        assertEquals("连接中...", text(R.id.wifi_status_id));
        Launcher.waitFor(() -> text(R.id.wifi_status_id).equals("已连接"), 5000);
        assertEquals("Office-5G", text(R.id.wifi_name_id));
        // WifiManager reports the SSID wrapped in double quotes, hence the escaped quotes.
        assertEquals("\"Office-5G\"", manager.getConnectionInfo().getSSID());
        // A successful connect saves the password in the app's preferences, with the network name
        // as key.
        assertEquals("office99", wifi.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE)
                .getString("Office-5G", null));

        click(R.id.wifi_disconnect_btn);
        assertEquals("未连接", text(R.id.wifi_status_id));
        // After disconnect the manager reports UNKNOWN_SSID rather than an empty name.
        assertEquals(WifiManager.UNKNOWN_SSID, manager.getConnectionInfo().getSSID());
        set(R.id.wifi_name_id, "");
        // An empty name gives its own toast, which is different from the empty-password one.
        click(R.id.wifi_connect_btn);
        assertEquals("wifi名称不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectWhileOffJoinsNothingAndSwitchingOnShowsTheNetworksOnceTheRadioIsUp() throws Exception {
        wifi = Screens.open(Launcher.launch().get(), R.id.wifi_btn_id).get();
        WifiManager manager = (WifiManager) wifi.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The three scan results are kept so they can be put back after the radio is switched on
        // again.
        List<ScanResult> around = manager.getScanResults();
        click(R.id.wifi_switch_id);
        set(R.id.wifi_name_id, "HomeNet");
        set(R.id.wifi_password_id, "home1234");
        // Connect is pressed while the switch is off, and after settle the status still reads 未连接.
        click(R.id.wifi_connect_btn);
        settle();
        assertEquals("未连接", text(R.id.wifi_status_id));

        ShadowPhoneWifiManager phone = Shadow.extract(manager);
        // The scan is emptied for the switch-on and then restored; reconnect then rejoins, and the
        // wait expects three rows and the joined status within 5 s.
        phone.setScanResults(List.of()); // the radio just switched on sees nothing yet
        click(R.id.wifi_switch_id);
        phone.setScanResults(around);
        manager.reconnect();
        Launcher.waitFor(() -> networks().size() == 3 && text(R.id.wifi_status_id).equals("已连接"), 5000);
    }

    @Test
    public void refreshShowsTheLatestScanAndATypedPasswordBecomesTheNetworksKey() throws Exception {
        wifi = Screens.open(Launcher.launch().get(), R.id.wifi_btn_id).get();
        WifiManager manager = (WifiManager) wifi.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        settle();
        ((ShadowPhoneWifiManager) Shadow.extract(manager)).setScanResults(List.of(
                ShadowScanResult.newInstance("Office-5G", "02:00:00:00:02:01", "[WPA2-PSK-CCMP][ESS]", -60, 5240)));
        // After refresh the list shows only the one network now scanned, dropping the other two.
        click(R.id.wifi_refresh_id);
        assertEquals(List.of("Office-5G"), networks());

        set(R.id.wifi_name_id, "Office-5G");
        set(R.id.wifi_password_id, "office-new");
        click(R.id.wifi_connect_btn);
        // A new password typed for a known network is written, quoted, as that network's
        // preSharedKey; get() throws if no configuration has that SSID.
        assertEquals("\"office-new\"", manager.getConfiguredNetworks().stream()
                .filter(c -> c.SSID.equals("\"Office-5G\"")).findFirst().get().preSharedKey);
    }

    @Test
    public void onlyASavedNetworkIsJoined() throws Exception {
        wifi = Screens.open(Launcher.launch().get(), R.id.wifi_btn_id).get();
        set(R.id.wifi_name_id, "CoffeeShop");
        set(R.id.wifi_password_id, "guess");
        click(R.id.wifi_connect_btn);
        // The wait ends once the status leaves the in-progress text. CoffeeShop is not joined: the
        // screen is back on HomeNet, and the typed password is not saved.
        Launcher.waitFor(() -> !text(R.id.wifi_status_id).equals("连接中..."), 5000);
        assertEquals("HomeNet", text(R.id.wifi_name_id));
        assertEquals("已连接", text(R.id.wifi_status_id));
        assertFalse(wifi.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE).contains("CoffeeShop"));
    }
}
