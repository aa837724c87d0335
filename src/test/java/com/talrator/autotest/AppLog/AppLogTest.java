/*
 * Checks the app's operation log screen and the module each logging screen files its rows under.
 * The first test creates log rows by playing a track on the music screen, then opens the log
 * screen over the main screen. It checks that rows are shown newest first, that each module button
 * filters the list, and that a Bluetooth disconnect broadcast adds a row at once. It then checks
 * that clear empties both the list and the LitePal table. The second test maps each logging
 * screen's class name, and an inner class of it, to a module string through LogUtils.moduleOf.
 */
package com.talrator.autotest.AppLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.Activity.MainActivity;
import com.talrator.autotest.BLE.BLEDeviceBatteryActivity;
import com.talrator.autotest.BLE.BLEDeviceNameActivity;
import com.talrator.autotest.BLE.BLEDeviceVersionActivity;
import com.talrator.autotest.BLE.BLEEQActivity;
import com.talrator.autotest.BLE.BLEStereoActivity;
import com.talrator.autotest.BLE.BLEToneActivity;
import com.talrator.autotest.BTConnect.BtvConnectActivity;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.GattOverBR.GATTDeviceBatteryActivity;
import com.talrator.autotest.GattOverBR.GATTEQActivity;
import com.talrator.autotest.GattOverBR.GATTToneActivity;
import com.talrator.autotest.Launcher;
import com.talrator.autotest.Music.MusicActivity;
import com.talrator.autotest.MusicTest;
import com.talrator.autotest.OTA.BleOtaActivity;
import com.talrator.autotest.OTA.GattOverEdrActivity;
import com.talrator.autotest.R;
import com.talrator.autotest.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    /**
     * The log screen under test; it is set inside the test before texts() or click() is called.
     */
    private Activity log;

    /**
     * The text of the bt_dev_type_id view in each log row, top to bottom, which the asserts
     * compare with log messages.
     */
    private List<String> texts() {
        return Screens.column(log, R.id.list_log_id, R.id.bt_dev_type_id);
    }

    /**
     * Clicks a button on the log screen, then lets Launcher run the queued main-thread work so the
     * list has redrawn before the next assert.
     */
    private void click(int id) {
        log.findViewById(id).performClick();
        Launcher.idle();
    }

    @Test
    public void rowsNewestFirstFilteredByModuleDisconnectShowsAtOnceAndClearEmpties() throws Exception {
        // The shared static play index and page are given known values before the app launches.
        Constants.currentPlayIndex = -1;
        Constants.currentPage = 0;
        ActivityController<? extends Activity> home = Launcher.launch();
        Activity main = home.get();
        MusicTest.tracks(1, 1, 30000);
        ActivityController<? extends Activity> music = Screens.open(main, R.id.music_button_id);
        // Taps the play button in the first music row, which saves the two music log rows the log
        // screen shows later.
        Screens.rows(music.get(), R.id.list_music_id).get(0).findViewById(R.id.music_btn_id).performClick();
        Launcher.idle();
        music.pause().stop().destroy();

        log = Screens.open(main, R.id.app_log_id).get();
        home.pause().stop(); // the main screen goes behind it, as on a phone
        // Three rows, newest at the top: the two music rows above the row saved when the app
        // started.
        assertEquals(List.of("play track1.wav", "click the play button", "App is running"), texts());
        List<OperationLog> saved = LitePal.findAll(OperationLog.class);
        // The rows are saved oldest first, so saved row 2 is the one at the top of the list; its
        // time must appear there with milliseconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(saved.get(2).getLogTime()),
                Screens.column(log, R.id.list_log_id, R.id.bt_dev_name_id).get(0));
        click(R.id.music_log_id);
        assertEquals(List.of("play track1.wav", "click the play button"), texts());
        // The button of the active filter is disabled.
        assertFalse(log.findViewById(R.id.music_log_id).isEnabled());
        click(R.id.bt_disconnect_log_id);
        assertEquals(List.of(), texts());
        // With no rows under the filter, the tip view shows this text instead.
        assertEquals("log list is empty !!", Screens.text(log, R.id.tip_view_id));

        BluetoothAdapter adapter = ((BluetoothManager) log.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // An ACL disconnect for any remote device adds a "BT Disconnect" row, and it appears in
        // the filtered list without clicking the filter again.
        log.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        Launcher.idle();
        assertEquals(List.of("BT Disconnect"), texts());
        click(R.id.all_log_id);
        // All four rows: the three earlier ones plus the disconnect row, which is newest and so
        // comes first.
        assertEquals(4, texts().size());
        assertEquals("BT Disconnect", texts().get(0));

        click(R.id.clear_log_id);
        assertEquals(List.of(), texts());
        assertEquals("log clear successfully !!", Screens.text(log, R.id.tip_view_id));
        // Clear removes the rows from the LitePal table as well, not just from the list.
        assertEquals(0, LitePal.findAll(OperationLog.class).size());
    }

    @Test
    public void eachSavingScreenFilesItsRowsUnderItsModuleButton() {
        // Each screen class and its module. Both OTA screens share "OTA", and the three GATT
        // screens share "GATT".
        Object[][] expected = {
                {MusicActivity.class, "music"}, {BLEToneActivity.class, "tone"}, {BLEEQActivity.class, "EQ"},
                {BLEDeviceNameActivity.class, "devName"}, {BLEDeviceVersionActivity.class, "version"},
                {BLEDeviceBatteryActivity.class, "battery"}, {BLEStereoActivity.class, "stereo"},
                {BleOtaActivity.class, "OTA"}, {GattOverEdrActivity.class, "OTA"},
                {GATTDeviceBatteryActivity.class, "GATT"}, {GATTEQActivity.class, "GATT"},
                {GATTToneActivity.class, "GATT"}, {BtvConnectActivity.class, "BT Connect"},
                {BaseActivity.class, "BT Disconnect"}};
        for (Object[] row : expected) {
            String name = ((Class<?>) row[0]).getName();
            assertEquals(name, row[1], LogUtils.moduleOf(name));
            // A name with "$1" appended must give the outer class's module.
            assertEquals(name, row[1], LogUtils.moduleOf(name + "$1")); // callbacks save from inner classes
        }
        // A screen that saves no rows has no module.
        assertNull(LogUtils.moduleOf(MainActivity.class.getName()));
    }
}
