package com.talrator.autotest.btconnect;

import static com.talrator.autotest.btconnect.Screens.label;
import static com.talrator.autotest.btconnect.Screens.logs;
import static com.talrator.autotest.btconnect.Screens.open;
import static com.talrator.autotest.btconnect.Screens.pid;
import static com.talrator.autotest.btconnect.Screens.row;
import static com.talrator.autotest.btconnect.Screens.text;
import static com.talrator.autotest.btconnect.Screens.type;
import static com.talrator.autotest.btconnect.Screens.watchRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.talrator.autotest.Launcher;
import com.talrator.autotest.R;
import com.talrator.autotest.stubs.SpeakerClassic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The rules the BT Connect screen rests on: row states and moves between the lists, the PID read from UUIDs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class BtConnectRulesTest {

    @After
    public void closeScreen() {
        Screens.close();
    }

    /** Opens BT Connect with the speaker's address typed. */
    private static Activity screenFor() throws Exception {
        Activity screen = open(R.id.gatt_scan_id);
        type(screen, R.id.bt_address_id, SpeakerClassic.ADDRESS);
        return screen;
    }

    private static void click(Activity screen, int button, String row) throws InterruptedException {
        screen.findViewById(button).performClick();
        // click returns once the speaker's row code equals the expected one, or when waitFor's 2 s
        // limit runs out.
        Launcher.waitFor(() -> row(screen).equals(row), 2000);
    }

    /** Presses search until the speaker's row shows; the states the row goes through from then on. */
    private static List<String> search(Activity screen) throws InterruptedException {
        // The observer is registered before the press, so the first state the row takes is
        // recorded.
        List<String> rows = watchRow(screen);
        screen.findViewById(R.id.bt_search_id).performClick();
        // Returns as soon as one state is seen; the observer stays registered, so later states
        // keep being appended to the list callers hold.
        Launcher.waitFor(() -> !rows.isEmpty(), 2000);
        return rows;
    }

    @Test
    public void pidComesFromTheLastVendorUuidAndTheFirstFragmentInTheAppsOrder() throws Exception {
        BluetoothDevice speaker = SpeakerClassic.installPaired();
        Activity screen = screenFor();
        // Each case holds comma-separated vendor UUIDs and the PID expected afterwards. The cases
        // run in order on one screen and share the stored PID, so the last case relies on the
        // third having stored Xtreme3.
        String[][] cases = {
                // vendor marker and PID fragment, each in either byte order
                {"00007865-0000-1000-8000-00805f9b4f20", "Flip6"},
                // several vendor UUIDs: the last one decides
                {"65786365-6c70-6f69-6e74-2e636f6d531f,65786365-6c70-6f69-6e74-2e636f6d311f", "Flip5"},
                // one UUID holding two fragments: the first in the app's order decides
                {"65786365-6c70-6f69-6e74-531f00002f20", "Xtreme3"},
                // no vendor UUID: the PID saved before stays
                {"0000111e-0000-1000-8000-00805f9b34fb", "Xtreme3"}};
        for (String[] test : cases) {
            String[] vendor = test[0].split(",");
            // Two extra slots hold the A2DP sink and headset UUIDs ahead of the vendor ones, so
            // the vendor UUIDs come last in the array.
            ParcelUuid[] uuids = new ParcelUuid[vendor.length + 2];
            uuids[0] = SpeakerClassic.A2DP_SINK;
            uuids[1] = SpeakerClassic.HEADSET;
            for (int i = 0; i < vendor.length; i++) {
                uuids[i + 2] = ParcelUuid.fromString(vendor[i]);
            }
            shadowOf(speaker).setUuids(uuids);
            // Each round connects until P4, checks the PID with the UUIDs as the failure message,
            // then disconnects to P6 so that the next case starts disconnected.
            click(screen, R.id.bt_conn_id, "P4");
            assertEquals(test[0], test[1], pid(screen));
            click(screen, R.id.bt_disconn_id, "P6");
        }
    }

    @Test
    public void aPairedSpeakerFoundBySearchStaysInThePairedList() throws Exception {
        SpeakerClassic.installPaired();
        Activity screen = screenFor();
        // A bonded speaker found by search reports only P2 and never enters the found list.
        assertEquals(List.of("P2"), search(screen));
        assertEquals("已配对", label(screen, true));
        assertEquals("正在搜索", text(screen, R.id.bt_status_id));
    }

    @Test
    public void aFailedPairingFallsBackInTheFoundListWithAHint() throws Exception {
        SpeakerClassic.install();
        Activity screen = screenFor();
        List<String> rows = search(screen);
        // Switching off after the search makes pairing fail: the row stays in the found list,
        // going U0, U1, then U-1, with a toast and an empty label.
        SpeakerClassic.switchOff();
        click(screen, R.id.bt_conn_id, "U-1");
        assertEquals(List.of("U0", "U1", "U-1"), rows);
        assertEquals("请确认配对设备已打开且在通信范围内", ShadowToast.getTextOfLatestToast());
        assertEquals("", label(screen, false));
    }

    @Test
    public void aConnectThatFailsLeavesThePairedRowSaved() throws Exception {
        SpeakerClassic.installPaired();
        SpeakerClassic.switchOff();
        Activity screen = screenFor();
        List<String> rows = watchRow(screen);
        // With the speaker paired but off, connect passes P3 and ends at P6 with the saved label,
        // and no connect log entry is written.
        click(screen, R.id.bt_conn_id, "P6");
        assertEquals(List.of("P3", "P6"), rows);
        assertEquals("已保存", label(screen, true));
        assertFalse(logs().contains("BT Connect: BT connect"));
    }

    @Test
    public void aSpeakerConnectedEarlierShowsConnectedAndRemovingItsPairingMovesItToTheFoundList() throws Exception {
        SpeakerClassic.installPaired();
        // The connection is made on a first screen that is then closed; reopening shows P4 at
        // once, so the connected state carries over.
        click(screenFor(), R.id.bt_conn_id, "P4");
        Screens.close();

        Activity screen = screenFor();
        assertEquals("P4", row(screen));
        assertEquals("已连接", label(screen, true));
        List<String> rows = watchRow(screen);
        // Removing the pairing moves the row from P6 to U-1 and leaves the paired list with no
        // items.
        click(screen, R.id.bt_remove_id, "U-1");
        assertEquals(List.of("P6", "U-1"), rows);
        assertEquals("已删除配对", text(screen, R.id.bt_status_id));
        assertEquals(0, Screens.list(screen, true).getItemCount());
    }
}
