package com.talrator.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.talrator.autotest.CommonHelper.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    private Activity wifi;

    private String text(int id) {
        return Screens.text(wifi, id);
    }

    private void set(int id, String value) {
        ((TextView) wifi.findViewById(id)).setText(value);
    }

    private void click(int id) {
        wifi.findViewById(id).performClick();
        Launcher.idle();
    }

    private List<String> networks() {
        return Screens.column(wifi, R.id.list_wifi_id, R.id.music_name_id);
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
        assertEquals(List.of(), networks());
        assertEquals("", text(R.id.wifi_name_id));
        click(R.id.wifi_switch_id);
        assertTrue(manager.isWifiEnabled());
        assertEquals(List.of("HomeNet", "Office-5G", "CoffeeShop"), networks());
        assertEquals("已连接", text(R.id.wifi_status_id));

        ListView list = wifi.findViewById(R.id.list_wifi_id);
        list.performItemClick(null, 1, 1);
        assertEquals("Office-5G", text(R.id.wifi_name_id));
        set(R.id.wifi_password_id, "");
        click(R.id.wifi_connect_btn);
        assertEquals("wifi密码不能为空", ShadowToast.getTextOfLatestToast());
        set(R.id.wifi_password_id, "office99");
        click(R.id.wifi_connect_btn);
        assertEquals("连接中...", text(R.id.wifi_status_id));
        Launcher.waitFor(() -> text(R.id.wifi_status_id).equals("已连接"), 5000);
        assertEquals("Office-5G", text(R.id.wifi_name_id));
        assertEquals("\"Office-5G\"", manager.getConnectionInfo().getSSID());
        assertEquals("office99", wifi.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE)
                .getString("Office-5G", null));

        click(R.id.wifi_disconnect_btn);
        assertEquals("未连接", text(R.id.wifi_status_id));
        assertEquals(WifiManager.UNKNOWN_SSID, manager.getConnectionInfo().getSSID());
        set(R.id.wifi_name_id, "");
        click(R.id.wifi_connect_btn);
        assertEquals("wifi名称不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyASavedNetworkIsJoined() throws Exception {
        wifi = Screens.open(Launcher.launch().get(), R.id.wifi_btn_id).get();
        set(R.id.wifi_name_id, "CoffeeShop");
        set(R.id.wifi_password_id, "guess");
        click(R.id.wifi_connect_btn);
        Launcher.waitFor(() -> !text(R.id.wifi_status_id).equals("连接中..."), 5000);
        assertEquals("HomeNet", text(R.id.wifi_name_id));
        assertEquals("已连接", text(R.id.wifi_status_id));
        assertFalse(wifi.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE).contains("CoffeeShop"));
    }
}
