package com.talrator.autotest.btconnect;

import static com.talrator.autotest.btconnect.Screens.open;
import static com.talrator.autotest.btconnect.Screens.text;
import static com.talrator.autotest.btconnect.Screens.type;
import static com.talrator.autotest.btconnect.Screens.watchRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.talrator.autotest.Launcher;
import com.talrator.autotest.R;
import com.talrator.autotest.stubs.ShadowPhoneBluetoothDevice;
import com.talrator.autotest.stubs.SpeakerClassic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The BT, GATT and BLE stress screens, with the stand-in speaker. */
@RunWith(RobolectricTestRunner.class)
public class StressScreensTest {

    @After
    public void closeScreen() {
        Screens.close();
    }

    @Test
    public void btStressTogglesConnectAndDisconnectEverySecondUntilCancel() throws Exception {
        SpeakerClassic.installPaired();
        Activity screen = open(R.id.bt_test_id);
        List<String> rows = watchRow(screen);
        type(screen, R.id.bt_address_id, SpeakerClassic.ADDRESS);
        long start = System.currentTimeMillis();
        screen.findViewById(R.id.bt_conn_id).performClick();
        assertEquals("BT连接/断开压力测试...", text(screen, R.id.bt_status_id));
        Launcher.waitFor(() -> Collections.frequency(rows, "P4") == 2, 6000);
        long took = System.currentTimeMillis() - start;
        assertTrue(took + " ms", took >= 2900);
        assertEquals(List.of("P3", "P4", "P5", "P6", "P3", "P4"), rows);

        screen.findViewById(R.id.bt_disconn_id).performClick();
        assertEquals("BT连接/断开压力测试已取消...", text(screen, R.id.bt_status_id));
        Thread.sleep(2500);
        Launcher.idle();
        assertEquals(6, rows.size());
    }

    @Test
    public void btStressTogglesTheTypedPairedDeviceNotARowTappedBefore() throws Exception {
        List<String> rows = Screens.connectTypedAfterTappingAnother(R.id.bt_test_id);
        Launcher.waitFor(() -> rows.contains("P4"), 3000);
    }

    @Test
    public void gattStressLoopsOverBrEdrUntilCancel() throws Exception {
        stress(R.id.gatt_test_id, BluetoothDevice.TRANSPORT_BREDR, "GATT");
    }

    @Test
    public void bleStressLoopsOverLeUntilCancel() throws Exception {
        stress(R.id.ble_test_id, BluetoothDevice.TRANSPORT_LE, "BLE");
    }

    /** Start: each client connects, is disconnected and closed, and a new one follows; cancel ends the loop. */
    private static void stress(int button, int transport, String name) throws Exception {
        ShadowPhoneBluetoothDevice speaker = Shadow.extract(SpeakerClassic.installPaired());
        Activity screen = open(button);
        assertEquals("请先连接设备", text(screen, R.id.stereo_operation_log_id));
        type(screen, R.id.bt_address_id, SpeakerClassic.ADDRESS);
        screen.findViewById(R.id.bt_conn_id).performClick();
        assertEquals(name + "连接/断开压力测试...", text(screen, R.id.stereo_operation_log_id));
        Launcher.waitFor(() -> speaker.getBluetoothGatts().size() >= 4, 5000);

        screen.findViewById(R.id.bt_disconn_id).performClick();
        assertEquals(name + "连接/断开压力测试已取消...", text(screen, R.id.stereo_operation_log_id));
        Thread.sleep(500);
        int clients = speaker.getBluetoothGatts().size();
        Thread.sleep(500);
        assertEquals(clients, speaker.getBluetoothGatts().size());
        for (BluetoothGatt gatt : speaker.getBluetoothGatts()) {
            assertEquals(transport, speaker.getGattTransport(gatt));
            ShadowBluetoothGatt client = Shadow.extract(gatt);
            assertTrue(client.isClosed() || !client.isConnected());
        }
    }

    @Test
    public void bothGattStressScreensRefuseAMalformedAddress() throws Exception {
        for (int button : new int[]{R.id.gatt_test_id, R.id.ble_test_id}) {
            Activity screen = open(button);
            type(screen, R.id.bt_address_id, "00:11:22:33:44");
            screen.findViewById(R.id.bt_conn_id).performClick();
            assertEquals("请填入有效的mac地址", text(screen, R.id.stereo_operation_log_id));
            Screens.close();
        }
    }

    @Test
    public void leavingTheBleStressScreenWhileTheLinkIsHeldCrashesNoThread() throws Exception {
        ShadowPhoneBluetoothDevice speaker = Shadow.extract(SpeakerClassic.installPaired());
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Activity screen = open(R.id.ble_test_id);
            type(screen, R.id.bt_address_id, SpeakerClassic.ADDRESS);
            screen.findViewById(R.id.bt_conn_id).performClick();
            // the speaker's connected callback holds the link for 100 ms; the screen closes meanwhile
            ShadowBluetoothGatt link = Shadow.extract(speaker.getBluetoothGatts().get(0));
            Launcher.waitFor(link::isConnected, 2000);
            Screens.close();
            Thread.sleep(300);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void gattStressStopsAndShowsTheCodeWhenTheSpeakerDoesNotAnswer() throws Exception {
        ShadowPhoneBluetoothDevice speaker = Shadow.extract(SpeakerClassic.install());
        SpeakerClassic.switchOff();
        Activity screen = open(R.id.gatt_test_id);
        type(screen, R.id.bt_address_id, SpeakerClassic.ADDRESS);
        screen.findViewById(R.id.bt_conn_id).performClick();
        Thread.sleep(300); // the GATT thread answers; the screen changes only once the main thread runs
        assertEquals("GATT连接/断开压力测试...", text(screen, R.id.stereo_operation_log_id));
        Launcher.idle();
        assertEquals("设备断开，错误码：133", text(screen, R.id.stereo_operation_log_id));
        assertEquals(1, speaker.getBluetoothGatts().size());
    }
}
