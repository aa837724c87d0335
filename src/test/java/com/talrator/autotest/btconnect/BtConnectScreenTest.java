package com.talrator.autotest.btconnect;

import static com.talrator.autotest.btconnect.Screens.label;
import static com.talrator.autotest.btconnect.Screens.logs;
import static com.talrator.autotest.btconnect.Screens.open;
import static com.talrator.autotest.btconnect.Screens.row;
import static com.talrator.autotest.btconnect.Screens.text;
import static com.talrator.autotest.btconnect.Screens.type;
import static com.talrator.autotest.btconnect.Screens.watchRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.Switch;

import com.talrator.autotest.Launcher;
import com.talrator.autotest.R;
import com.talrator.autotest.stubs.ShadowPhoneBluetoothDevice;
import com.talrator.autotest.stubs.SpeakerClassic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The BT Connect screen's jobs, with the stand-in speaker; a tall screen so that both lists show rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class BtConnectScreenTest {

    @After
    public void closeScreen() {
        Screens.close();
    }

    @Test
    public void searchPairConnectDisconnectAndRemoveTheSpeaker() throws Exception {
        BluetoothDevice speaker = SpeakerClassic.install();
        Activity screen = open(R.id.gatt_scan_id);
        // The row watcher starts before the address is typed and search is pressed, so U0 is
        // caught.
        List<String> rows = watchRow(screen);
        type(screen, R.id.bt_address_id, SpeakerClassic.ADDRESS);
        screen.findViewById(R.id.bt_search_id).performClick();
        Launcher.waitFor(() -> text(screen, R.id.bt_status_id).equals("已搜索到"), 2000);
        // The found list's first row shows the address, four spaces, then the name.
        assertEquals("00:11:22:33:44:55    Speaker", Screens.shown(screen, false, R.id.txt_wifi_name));

        screen.findViewById(R.id.bt_conn_id).performClick();
        Launcher.waitFor(() -> rows.contains("P4"), 2000);
        // The full path is found-list states 0 and 1, then paired-list states 2, 3 and 4 as
        // pairing and connection go on.
        assertEquals(Arrays.asList("U0", "U1", "P2", "P3", "P4"), rows);
        assertEquals("已连接", label(screen, true));
        assertEquals("已连接-", text(screen, R.id.bt_status_id));
        // With the speaker's default UUID set, the stored PID is Charge5.
        assertEquals("Charge5", Screens.pid(screen));
        assertTrue(logs().contains("BT Connect: BT connect"));

        screen.findViewById(R.id.bt_disconn_id).performClick();
        // The disconnect status is set right on the click, before the row reaches P6.
        assertEquals("断开成功", text(screen, R.id.bt_status_id));
        Launcher.waitFor(() -> row(screen).equals("P6"), 2000);
        assertEquals("已保存", label(screen, true));
        assertTrue(logs().contains("BT Disconnect: BT Disconnect"));

        screen.findViewById(R.id.bt_remove_id).performClick();
        assertEquals("已删除配对", text(screen, R.id.bt_status_id));
        // Idling runs the removal's list update; the speaker is then unbonded and no longer among
        // the adapter's bonded devices.
        Launcher.idle();
        assertTrue(Screens.list(screen, true).getData().isEmpty());
        assertEquals(BluetoothDevice.BOND_NONE, speaker.getBondState());
        assertFalse(SpeakerClassic.adapter().getBondedDevices().contains(speaker));
    }

    @Test
    public void gattButtonConnectsOverBrEdrAndUuidButtonListsTheSpeakersUuids() throws Exception {
        BluetoothDevice speaker = SpeakerClassic.installPaired();
        Activity screen = open(R.id.gatt_scan_id);
        type(screen, R.id.bt_address_id, SpeakerClassic.ADDRESS);
        // The first Gatt the device shadow recorded carries the transport used; waitFor then
        // allows 2 s for that link to report connected.
        screen.findViewById(R.id.bt_gatt_id).performClick();
        ShadowPhoneBluetoothDevice device = Shadow.extract(speaker);
        BluetoothGatt gatt = device.getBluetoothGatts().get(0);
        assertEquals(BluetoothDevice.TRANSPORT_BREDR, device.getGattTransport(gatt));
        ShadowBluetoothGatt link = Shadow.extract(gatt);
        Launcher.waitFor(link::isConnected, 2000);

        screen.findViewById(R.id.sdp_uuid).performClick();
        // Each UUID the speaker reports is on its own line, and the last line is also followed by
        // a newline.
        assertEquals("0000110b-0000-1000-8000-00805f9b34fb\n0000110e-0000-1000-8000-00805f9b34fb\n"
                        + "00001108-0000-1000-8000-00805f9b34fb\n0000111e-0000-1000-8000-00805f9b34fb\n"
                        + "65786365-6c70-6f69-6e74-2e636f6d2040\n", text(screen, R.id.sdp_uuid_text));
    }

    @Test
    public void bluetoothSwitchTurnsTheAdapterOffAndOn() throws Exception {
        SpeakerClassic.installPaired();
        Activity screen = open(R.id.gatt_scan_id);
        Switch bluetooth = screen.findViewById(R.id.sw_bluetooth);
        assertTrue(bluetooth.isChecked());
        assertEquals("P2", row(screen));

        // tap dispatches down and up touch events, then idles so that the click posted by the
        // release runs.
        Screens.tap(bluetooth);
        Launcher.waitFor(() -> !bluetooth.isChecked(), 2000);
        assertFalse(SpeakerClassic.adapter().isEnabled());
        assertEquals("蓝牙已关闭", ShadowToast.getTextOfLatestToast());
        // With Bluetooth off the speaker has no row and the paired list is hidden; switching on
        // brings both back.
        assertEquals("", row(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.recycler_view_paired).getVisibility());

        Screens.tap(bluetooth);
        Launcher.waitFor(bluetooth::isChecked, 2000);
        assertTrue(SpeakerClassic.adapter().isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recycler_view_paired).getVisibility());
        assertEquals("P2", row(screen));
    }

    @Test
    public void connectActsOnTheTypedAddressNotOnARowTappedBefore() throws Exception {
        // The helper taps the switched-off second speaker's row first; reaching P4 shows that
        // connect used the typed address.
        List<String> rows = Screens.connectTypedAfterTappingAnother(R.id.gatt_scan_id);
        Launcher.waitFor(() -> rows.contains("P4"), 2000);
    }

    @Test
    public void aSecondSearchPressReplacesTheFirstSearchsTimer() throws Exception {
        Activity screen = open(R.id.gatt_scan_id);
        type(screen, R.id.scan_period_id, "0");
        // Search is pressed twice in a row, each press starting a timer.
        screen.findViewById(R.id.bt_search_id).performClick();
        screen.findViewById(R.id.bt_search_id).performClick();
        // with a period of 0 one timer re-searches at 20 s and gives up at 40 s; with the first press's timer left
        // running, the two share the count and give up at 20 s
        Thread.sleep(21000);
        Launcher.idle();
        assertEquals("正在搜索", text(screen, R.id.bt_status_id));
    }

    /**
     * The 60 s limit covers the 42 s sleep plus setup.
     */
    @Test(timeout = 60000)
    public void aSearchThatFindsNothingEndsWithTheNotFoundText() throws Exception {
        Activity screen = open(R.id.gatt_scan_id);
        type(screen, R.id.bt_address_id, SpeakerClassic.ADDRESS);
        type(screen, R.id.scan_period_id, "0");
        screen.findViewById(R.id.bt_search_id).performClick();
        assertEquals("正在搜索", text(screen, R.id.bt_status_id));
        // the screen's timer re-searches at 20 s; with a period of 0 its check at 40 s gives up, and hands the
        // text to the main thread
        Thread.sleep(42000);
        // The status is unchanged before idling because the timer's update has only been posted to
        // the main thread; idle runs it.
        assertEquals("正在搜索", text(screen, R.id.bt_status_id));
        Launcher.idle();
        assertEquals("未搜索到", text(screen, R.id.bt_status_id));
        // The search that gave up leaves no row for the speaker in either list.
        assertEquals("", row(screen));
    }
}
