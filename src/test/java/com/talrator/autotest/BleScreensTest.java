package com.talrator.autotest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrator.autotest.AppLog.OperationLog;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.stubs.Speaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The BLE screens against the stand-in speaker, each job from the main screen after connecting on BLE Connect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BleScreensTest {
    static final String ADDRESS = "C4:30:18:5A:7E:21";
    /**
     * The status text connect() and the tests wait for on gatt_status_id after a connect.
     */
    static final String CONNECTED = "\u5df2\u8fde\u63a5\u6210\u529f";
    Speaker speaker;
    Activity main;

    @Before
    public void start() throws Exception {
        // The speaker is powered on before the app launches, so it is there for the first scan.
        speaker = new Speaker(ADDRESS, "BT Speaker", 0x204F).powerOn();
        main = Launcher.launch().get();
    }

    @After
    public void stop() throws Exception {
        speaker.powerOff();
    }

    static Activity open(Activity main, int button) throws Exception {
        return Screens.open(main, button).get();
    }

    static String text(Activity screen, int id) {
        return Screens.text(screen, id);
    }

    /**
     * Polls through Launcher.waitFor until the view's text equals the expected string, for up to
     * 5000 ms.
     */
    static void waitForText(Activity screen, int id, String expected) throws InterruptedException {
        Launcher.waitFor(() -> text(screen, id).equals(expected), 5000);
    }

    /**
     * The same preference file the app writes, named by Constants.preferenceName, so tests can
     * read what the screens saved.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);
    }

    /** BLE Connect: scan, tap the speaker's row, connect. */
    Activity connect() throws Exception {
        Activity scan = open(main, R.id.ble_scan_id);
        scan.findViewById(R.id.ble_scan_id).performClick();
        ListView list = scan.findViewById(R.id.list_btdev_id);
        // Waits until the scan has listed at least one device.
        Launcher.waitFor(() -> list.getAdapter().getCount() > 0, 5000);
        // Tapping the first row selects that device for the Connect button.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        scan.findViewById(R.id.ble_connect_id).performClick();
        waitForText(scan, R.id.gatt_status_id, CONNECTED);
        // Waits until the speaker has notifications on, so replies to later commands can reach the
        // app.
        Launcher.waitFor(speaker::isNotifying, 5000);
        return scan;
    }

    @Test
    public void aConnectToASwitchedOffSpeakerEndsAfterTheRetriesWithError133() throws Exception {
        // Powered on and then off, this speaker has an address but does not answer.
        Speaker off = new Speaker("C4:30:18:5A:7E:22", "Off", 0x204F).powerOn();
        off.powerOff();
        Activity scan = open(main, R.id.ble_scan_id);
        ((TextView) scan.findViewById(R.id.device_mac_id)).setText(off.getAddress());
        scan.findViewById(R.id.ble_connect_id).performClick();
        Launcher.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the app's retries, 1.5 s apart
            return text(scan, R.id.gatt_status_id).equals("\u9519\u8bef\u7801\uff1a133");
        }, 10000);
        // Each connect attempt makes one BluetoothGatt: the first try plus five retries gives six.
        assertEquals(6, shadowOf(off.device()).getBluetoothGatts().size());
    }

    /**
     * Reads the GATT connection state from BluetoothManager, apart from what the screen shows.
     */
    int gattState() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getConnectionState(speaker.device(), BluetoothProfile.GATT);
    }

    @Test
    public void scanListsTheSpeakerAndConnectsAndDisconnects() throws Exception {
        Activity scan = open(main, R.id.ble_scan_id);
        scan.findViewById(R.id.ble_scan_id).performClick();
        ListView list = scan.findViewById(R.id.list_btdev_id);
        Launcher.waitFor(() -> list.getAdapter().getCount() > 0, 5000);
        // Gives further scan results time to arrive. Still having one row afterwards means
        // repeated advertisements from the same speaker are not listed twice.
        Thread.sleep(300);
        Launcher.idle();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("BT Speaker", ((TextView) row.findViewById(R.id.bt_dev_name_id)).getText().toString());
        assertEquals(ADDRESS, ((TextView) row.findViewById(R.id.bt_dev_mac_id)).getText().toString());
        assertEquals("Ble", ((TextView) row.findViewById(R.id.bt_dev_type_id)).getText().toString());

        list.performItemClick(row, 0, 0);
        assertEquals(ADDRESS, text(scan, R.id.device_mac_id));
        // Tapping a row saves a non-empty PID.
        assertFalse(prefs().getString("PID", "").isEmpty());

        scan.findViewById(R.id.ble_connect_id).performClick();
        waitForText(scan, R.id.gatt_status_id, CONNECTED);
        // A successful connect saves the address as SEL_BLE_MAC.
        assertEquals(ADDRESS, prefs().getString("SEL_BLE_MAC", ""));
        assertEquals(BluetoothProfile.STATE_CONNECTED, gattState());

        scan.findViewById(R.id.ble_disconnect_id).performClick();
        waitForText(scan, R.id.gatt_status_id, "\u5df2\u65ad\u5f00\u6210\u529f");
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, gattState());
    }

    @Test
    public void batteryShowsTheLevelWithoutTheChargingBit() throws Exception {
        // Level 50 with the charging flag set; the screen must show only the level.
        speaker.setBattery(50, true);
        connect();
        Activity screen = open(main, R.id.ble_battery_id);
        assertTrue(screen.findViewById(R.id.bt_battery_id).isEnabled());
        screen.findViewById(R.id.bt_battery_id).performClick();
        waitForText(screen, R.id.stereo_result_id, "battery level 50%");
        // The operation log line ends in the result, after two spaces.
        assertTrue(text(screen, R.id.stereo_operation_log_id).endsWith("  battery level 50%"));
        assertTrue(logged("battery", "battery level 50%"));
    }

    /**
     * Loads every saved log row and matches both module and message exactly.
     */
    static boolean logged(String module, String text) {
        List<OperationLog> rows = LitePal.findAll(OperationLog.class);
        return rows.stream().anyMatch(r -> module.equals(r.getModule()) && text.equals(r.getLogstr()));
    }

    /** Name screen (BLE or GATT): types the name, sends it and waits for the screen's "changed". */
    static void rename(Activity main, Speaker speaker, int button, String name) throws Exception {
        Activity screen = open(main, button);
        // The send button must be enabled and notifications on before the name is typed.
        Launcher.waitFor(() -> screen.findViewById(R.id.get_battery_id).isEnabled() && speaker.isNotifying(), 5000);
        ((TextView) screen.findViewById(R.id.bt_new_name_id)).setText(name);
        screen.findViewById(R.id.get_battery_id).performClick();
        waitForText(screen, R.id.stereo_result_id, "\u4fee\u6539\u6210\u529f");
    }

    @Test
    public void nameCommandRenamesTheSpeaker() throws Exception {
        connect();
        rename(main, speaker, R.id.ble_devname_id, "Kitchen");
        assertEquals("Kitchen", speaker.getName());
    }

    @Test
    public void versionIsReadFromBytesThreeToFive() throws Exception {
        connect();
        Activity screen = open(main, R.id.ble_version_id);
        screen.findViewById(R.id.get_version_id).performClick();
        waitForText(screen, R.id.stereo_result_id, "v1.2.3");
        assertEquals("v1.2.3", prefs().getString("version", ""));
    }

    /**
     * Reads the progress of the SeekBar in each row the list has laid out. Rows not yet drawn are
     * not counted, which is why openEq waits for three.
     */
    static int[] bars(Activity screen) {
        ListView list = screen.findViewById(R.id.list_eq_id);
        int[] progress = new int[list.getChildCount()];
        for (int i = 0; i < progress.length; i++) {
            progress[i] = ((SeekBar) list.getChildAt(i).findViewById(R.id.progressBar_id)).getProgress();
        }
        return progress;
    }

    /** A finger on the bar: down, a move past the touch slop, up at the given progress. */
    static void drag(SeekBar bar, int progress) {
        // The touch x maps progress across the track between the paddings. For example, a width of
        // 200, paddings of 10 each and progress 84 give 10 + 180 × 0.84 = 161.2.
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / 100f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Activity openEq(Activity main, int button) throws Exception {
        Activity screen = open(main, button);
        // Waits for the result text the screen sets, then steps the main looper 17 ms at a time,
        // about one frame, for up to 2 s.
        waitForText(screen, R.id.stereo_result_id, "\u83b7\u53d6EQ\u6210\u529f!");
        // The rows come with the next frames the list draws.
        Launcher.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            return bars(screen).length == 3;
        }, 2000);
        return screen;
    }

    /**
     * EQ screen (BLE or GATT): the bars show the current block (+1, 0, -2); a bar dragged to a mark is sent
     * and kept by the speaker; reset sends the preset's values; a later read shows them.
     */
    static void eqJob(Activity main, Speaker speaker, int button, int bar, int mark, int[] afterDrag)
            throws Exception {
        Activity screen = openEq(main, button);
        // A bar shows 50 + 16 × value, so +1, 0 and -2 become 66, 50 and 18.
        assertArrayEquals(new int[]{66, 50, 18}, bars(screen));
        ListView list = screen.findViewById(R.id.list_eq_id);
        // Dragging to 84 gives (84 − 50) / 16 = 2.125, which is sent as 2.
        drag(list.getChildAt(bar).findViewById(R.id.progressBar_id), mark);
        waitForText(screen, R.id.stereo_result_id, "\u8bbe\u7f6eEQ\u6210\u529f!");
        // Block 1 is the speaker's current block. Only the dragged bar has changed.
        assertArrayEquals(afterDrag, speaker.eqValues(1));

        screen.findViewById(R.id.get_eq_id).performClick();
        // Reset writes the preset's values into block 1; the wait ends once its first value has
        // become 0.
        Launcher.waitFor(() -> speaker.eqValues(1)[0] == 0, 5000);
        assertArrayEquals(speaker.eqValues(0), speaker.eqValues(1));
        // The screen is closed and reopened so the bars come from a fresh read, all at 50, a value
        // of 0.
        screen.finish();
        assertArrayEquals(new int[]{50, 50, 50}, bars(openEq(main, button)));
    }

    @Test
    public void eqShowsTheCurrentBlockSetsABarAndResetsToThePreset() throws Exception {
        connect();
        eqJob(main, speaker, R.id.ble_eq_id, 0, 84, new int[]{2, 0, -2});
    }

    @Test
    public void eqReadsAndSendsNegativeValuesFdToFf() throws Exception {
        // Block 1 starts at -3, -2 and -1, which the bars show as 2, 18 and 34.
        speaker.setEq(1, -3, -2, -1);
        connect();
        Activity screen = openEq(main, R.id.ble_eq_id);
        assertArrayEquals(new int[]{2, 18, 34}, bars(screen));
        // The -3 mark, where the -1 bar is dragged, is sent as FD.
        drag(((ListView) screen.findViewById(R.id.list_eq_id)).getChildAt(2).findViewById(R.id.progressBar_id), 2);
        // Waits for the third value to leave -1.
        Launcher.waitFor(() -> speaker.eqValues(1)[2] != -1, 5000);
        // Progress 2 gives (2 − 50) / 16 = −3, which is byte 0xFD as a two's-complement value; the
        // other two values stay as they were.
        assertArrayEquals(new int[]{-3, -2, -3}, speaker.eqValues(1));
    }

    @Test
    public void aNameOfMoreThanSixteenBytesIsCutToSixteen() throws Exception {
        connect();
        // A 19-byte ASCII name is cut to its first 16 bytes.
        rename(main, speaker, R.id.ble_devname_id, "Living Room Speaker");
        assertEquals("Living Room Spea", speaker.getName());
    }

    @Test
    public void aMistypedAddressIsRefusedAndALowerCaseOneOpensTheScreensAfterwards() throws Exception {
        Activity scan = open(main, R.id.ble_scan_id);
        ((TextView) scan.findViewById(R.id.device_mac_id)).setText("C4:30:18:5A:7E");
        scan.findViewById(R.id.ble_connect_id).performClick();
        assertEquals("\u8bf7\u586b\u5165\u6709\u6548\u7684mac\u5730\u5740", ShadowToast.getTextOfLatestToast());
        ((TextView) scan.findViewById(R.id.device_mac_id)).setText(ADDRESS.toLowerCase());
        scan.findViewById(R.id.ble_connect_id).performClick();
        waitForText(scan, R.id.gatt_status_id, CONNECTED);
        // Both screens opened afterwards show the same status text, so the link state is shared
        // between screens.
        assertEquals("\u5df2\u8fde\u63a5", text(open(main, R.id.ble_scan_id), R.id.gatt_status_id));
        assertEquals("\u5df2\u8fde\u63a5", text(open(main, R.id.ble_version_id), R.id.gatt_status_id));
    }

    @Test
    public void eqIsReadAfreshWhenTheAppReconnectsAfterTheSpeakerDroppedTheLink() throws Exception {
        connect();
        Activity screen = openEq(main, R.id.ble_eq_id);
        // The speaker's values are changed before the link drops, so only a fresh read can show
        // 98, which is 50 + 16 × 3.
        speaker.setEq(1, 3, 3, 3);
        List<BluetoothGatt> gatts = shadowOf(speaker.device()).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Feeds the newest BluetoothGatt's callback a disconnect with status 19, as if the speaker
        // had dropped the link.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 19, BluetoothProfile.STATE_DISCONNECTED);
        Launcher.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the app's retry, 1.5 s later
            return Arrays.equals(new int[]{98, 98, 98}, bars(screen));
        }, 10000);
    }

    // ---- BLE links that go wrong, and the BLE OTA screen's firmware folder ----

    @Test
    public void aSpeakerWhoseServicesCannotBeDiscoveredGoesOnAdvertisingAfterTheConnect() throws Exception {
        // This speaker accepts the connect but offers no GATT service to discover.
        Speaker bare = new Speaker("C4:30:18:5A:7E:23", "Bare", 0x204F).withoutGattService().powerOn();
        Activity scan = open(main, R.id.ble_scan_id);
        ((TextView) scan.findViewById(R.id.device_mac_id)).setText(bare.getAddress());
        scan.findViewById(R.id.ble_connect_id).performClick();
        waitForText(scan, R.id.gatt_status_id, CONNECTED);
        scan.findViewById(R.id.ble_scan_id).performClick();
        // A new scan after the connect still lists the speaker by name.
        Launcher.waitFor(() -> Screens.column(scan, R.id.list_btdev_id, R.id.bt_dev_name_id).contains("Bare"), 5000);
        bare.powerOff();
    }

    @Test
    public void aSendAfterTheLinkTimedOutSaysThereIsNothingToWriteTo() throws Exception {
        connect();
        Activity screen = open(main, R.id.ble_battery_id);
        // The speaker drops its links before the button is pressed, so the screen has no
        // characteristic left to write to.
        speaker.dropLinks(8);
        screen.findViewById(R.id.bt_battery_id).performClick();
        assertEquals("writeCharacteristic is null", text(screen, R.id.stereo_result_id));
    }

    @Test
    public void bleOtaClosesWhenTheFirmwareFolderHoldsTwoBinFiles() throws Exception {
        // Two .bin files are put in the zgmicroota folder under external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "zgmicroota");
        folder.mkdirs();
        Files.write(new File(folder, "a.bin").toPath(), new byte[16]);
        Files.write(new File(folder, "b.bin").toPath(), new byte[16]);
        // The OTA screen finishes as soon as it opens and shows this toast.
        assertTrue(open(main, R.id.ble_ota_id).isFinishing());
        assertEquals("zgmicroota\u6587\u4ef6\u5939\u53ea\u80fd\u6709\u4e00\u4e2abin\u6587\u4ef6",
                ShadowToast.getTextOfLatestToast());
    }
}
