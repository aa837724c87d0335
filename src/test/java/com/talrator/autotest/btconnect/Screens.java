package com.talrator.autotest.btconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talrator.autotest.AppLog.OperationLog;
import com.talrator.autotest.BTConnect.BtItemBean;
import com.talrator.autotest.BTConnect.SimpleAdapter;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.Launcher;
import com.talrator.autotest.R;
import com.talrator.autotest.stubs.SpeakerClassic;

import org.litepal.LitePal;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Test helper: opens a screen from the main screen and reads what the Bluetooth screens show. */
final class Screens {

    static ActivityController<? extends Activity> controller;

    private Screens() {
    }

    static Activity open(int button) throws Exception {
        controller = com.talrator.autotest.Screens.open(Launcher.launch().get(), button);
        return controller.get();
    }

    /** Closes the screen opened last, as the back button does (its timers and loops stop). */
    static void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    static String text(Activity screen, int id) {
        return com.talrator.autotest.Screens.text(screen, id);
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A finger's tap: pressed, released, and the click the release posts. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Launcher.idle();
    }

    static SimpleAdapter list(Activity screen, boolean paired) {
        return (SimpleAdapter) ((RecyclerView) screen.findViewById(
                paired ? R.id.recycler_view_paired : R.id.recycler_view_use)).getAdapter();
    }

    /** The speaker's row: "P<state>" in the paired list, "U<state>" in the found list, "" in neither. */
    static String row(Activity screen) {
        String row = "";
        for (boolean paired : new boolean[]{true, false}) {
            for (BtItemBean bean : list(screen, paired).getData()) {
                if (bean.getBluetoothDevice().getAddress().equals(SpeakerClassic.ADDRESS)) {
                    row += (paired ? "P" : "U") + bean.getState();
                }
            }
        }
        return row;
    }

    /**
     * With the speaker and a second, switched-off speaker paired, taps the second one's row, then types the
     * speaker's address and presses connect; the speaker row's states from then on.
     */
    static List<String> connectTypedAfterTappingAnother(int button) throws Exception {
        SpeakerClassic.installPaired();
        BluetoothDevice other = SpeakerClassic.adapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setBluetoothClass(new BluetoothClass(SpeakerClassic.DEVICE_CLASS));
        shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(SpeakerClassic.adapter().getBondedDevices());
        bonded.add(other);
        shadowOf(SpeakerClassic.adapter()).setBondedDevices(bonded);
        Activity screen = open(button);
        List<String> rows = watchRow(screen);
        RecyclerView list = screen.findViewById(R.id.recycler_view_paired);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.txt_wifi_name)).getText().toString()
                    .startsWith(other.getAddress())) {
                list.getChildAt(i).performClick();
            }
        }
        type(screen, R.id.bt_address_id, SpeakerClassic.ADDRESS);
        screen.findViewById(R.id.bt_conn_id).performClick();
        return rows;
    }

    /** The state label a list shows on its first row. */
    static String label(Activity screen, boolean paired) {
        return shown(screen, paired, R.id.txt_link_tips);
    }

    /** A text a list shows on its first row. */
    static String shown(Activity screen, boolean paired, int id) {
        RecyclerView list = screen.findViewById(paired ? R.id.recycler_view_paired : R.id.recycler_view_use);
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    /** Records each new state of the speaker's row as the lists change. */
    static List<String> watchRow(Activity screen) {
        List<String> seen = new ArrayList<>();
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                String now = row(screen);
                if (!now.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now))) {
                    seen.add(now);
                }
            }
        };
        list(screen, true).registerAdapterDataObserver(observer);
        list(screen, false).registerAdapterDataObserver(observer);
        return seen;
    }

    static String pid(Context context) {
        return context.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE).getString("PID", null);
    }

    static List<String> logs() {
        List<String> logs = new ArrayList<>();
        for (OperationLog log : LitePal.findAll(OperationLog.class)) {
            logs.add(log.getModule() + ": " + log.getLogstr());
        }
        return logs;
    }
}
