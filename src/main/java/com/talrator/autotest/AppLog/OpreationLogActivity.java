/*
 * Shows stored operation log records in reverse order, filtered by module with a row of buttons,
 * and can delete them all. Each filter button calls searchOperationLog with a module name; that
 * call disables the pressed button to mark the active filter, loads every OperationLog record
 * through LitePal, and copies the matching ones into itemInfos, the list the adapter reads.
 * onCreate runs the all filter once so the screen starts filled. A disconnect broadcast re-runs
 * the disconnect or all filter when one of them is active.
 */
package com.talrator.autotest.AppLog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class OpreationLogActivity extends BaseActivity {

    /**
     * Shared by every row; the pattern goes down to milliseconds. In the shown code it is used
     * only from getView, on the main thread.
     */
    private static  SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private Button all_btn,music_btn,tone_btn,eq_btn,devname_btn,version_btn,battery_btn;
    private Button stereo_btn,ota_btn,gatt_btn,bt_disconnect_btn,bt_connect_btn,clearLogBtns;
    private TextView tip_view;
    private BTLogListAdapter btLogListAdapter;
    /**
     * The rows currently shown; refilled by searchOperationLog, emptied by the clear button, and
     * read by the adapter.
     */
    private ArrayList<OperationLog> itemInfos = new ArrayList<>();
    private ListView loglistview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opreation_log);
        initView();
        initListener();
        // Runs the all button's listener, which disables that button and fills the list, giving
        // the screen its starting state.
        all_btn.performClick();
    }

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        TextView textView = actionBar.getCustomView().findViewById(R.id.actionbar_title);
        textView.setText("APP Log");
    }

    @Override
    protected void getDisconnctBroadcast() {
        super.getDisconnctBroadcast();
        LogUtils.e("getDisconnctBroadcast---OpreationLogActivity");
        if(!bt_disconnect_btn.isEnabled()){
            bt_disconnect_btn.setEnabled(true);
            bt_disconnect_btn.performClick();
        }else if(!all_btn.isEnabled()){
            all_btn.setEnabled(true);
            all_btn.performClick();
        }
    }

    private void initView() {
        all_btn = findViewById(R.id.all_log_id);
        music_btn = findViewById(R.id.music_log_id);
        tone_btn = findViewById(R.id.tone_log_id);
        eq_btn = findViewById(R.id.eq_log_id);
        devname_btn = findViewById(R.id.devname_log_id);
        version_btn = findViewById(R.id.version_log_id);
        battery_btn = findViewById(R.id.battery_log_id);
        stereo_btn = findViewById(R.id.stereo_log_id);
        ota_btn = findViewById(R.id.ota_log_id);
        gatt_btn = findViewById(R.id.gatt_log_id);
        bt_disconnect_btn = findViewById(R.id.bt_disconnect_log_id);
        bt_connect_btn = findViewById(R.id.bt_connect_log_id);
        clearLogBtns=findViewById(R.id.clear_log_id);
        tip_view= findViewById(R.id.tip_view_id);
        loglistview= findViewById(R.id.list_log_id);
        btLogListAdapter = new BTLogListAdapter();
        loglistview.setAdapter(btLogListAdapter);
    }

    private void initListener() {

        // Deletes every stored record and empties the shown list; the filter buttons keep their
        // state, so the active filter stays disabled.
        clearLogBtns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LitePal.deleteAll(OperationLog.class);
                itemInfos.clear();
                tip_view.setText("log clear successfully !!");
                tip_view.setVisibility(View.VISIBLE);
                btLogListAdapter.notifyDataSetChanged();
            }
        });

        // Each filter passes a module string that searchOperationLog compares exactly and
        // case-sensitively with each record's module, so EQ does not match a record stored as eq;
        // all is the one value that skips the comparison.
        all_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchOperationLog("all",v);
            }
        });

        music_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOperationLog("music",view);
            }
        });

        tone_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOperationLog("tone",view);
            }
        });

        eq_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOperationLog("EQ",view);
            }
        });

        devname_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOperationLog("devName",view);
            }
        });

        version_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOperationLog("version",view);
            }
        });

        battery_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOperationLog("battery",view);
            }
        });

        stereo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOperationLog("stereo",view);
            }
        });

        ota_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOperationLog("OTA",view);
            }
        });

        gatt_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOperationLog("GATT",view);
            }
        });

        bt_connect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOperationLog("BT Connect",view);
            }
        });

        bt_disconnect_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOperationLog("BT Disconnect",view);
            }
        });
    }

    /**
     * Enables all twelve filter buttons, then disables the one passed in; the clear button is not
     * touched.
     */
    private void setEnableStatus(View view) {

        all_btn.setEnabled(true);
        music_btn.setEnabled(true);
        tone_btn.setEnabled(true);
        eq_btn.setEnabled(true);
        devname_btn.setEnabled(true);
        version_btn.setEnabled(true);
        battery_btn.setEnabled(true);
        stereo_btn.setEnabled(true);
        ota_btn.setEnabled(true);
        gatt_btn.setEnabled(true);
        bt_disconnect_btn.setEnabled(true);
        bt_connect_btn.setEnabled(true);
        view.setEnabled(false);
    }

    public void searchOperationLog( String module ,View view){
        LogUtils.e("searchOperationLog---");
        setEnableStatus(view);
       // Every record is loaded on each click and filtered in memory on the main thread.
       List<OperationLog> allLogs =LitePal.findAll(OperationLog.class);
       itemInfos.clear();
       if(allLogs.size() >0){
           // Walking from the last element to the first reverses findAll's order: records A, B, C
           // are shown as C, B, A.
           for(int i=allLogs.size() -1;i >= 0;i--){
                if(module.equals("all") ){
                    itemInfos.add(allLogs.get(i));
                }else if(allLogs.get(i).getModule() !=null && allLogs.get(i).getModule().equals(module)){
                    itemInfos.add(allLogs.get(i));
                }
            }
           // The same empty message shows whether there are no records at all or only none for
           // this module.
           if(itemInfos.isEmpty()){
               tip_view.setText("log list is empty !!");
               tip_view.setVisibility(View.VISIBLE);
           }else {
               tip_view.setVisibility(View.GONE);
           }
        }else {
            tip_view.setText("log list is empty !!");
            tip_view.setVisibility(View.VISIBLE);
        }

        // Called in every case, so rows left from the previous filter disappear even when nothing
        // matches.
        btLogListAdapter.notifyDataSetChanged();

    }
    private static class ViewHolder {
        TextView itemTime;
        TextView itemText;
    }

    private class BTLogListAdapter extends BaseAdapter {

        private LayoutInflater mInflator;

        public BTLogListAdapter() {
            super();
            mInflator =getLayoutInflater();
        }

        public void clear() {
            itemInfos.clear();
            notifyDataSetChanged();
        }

        /**
         * Hands back the adapter's own list rather than a copy, so changes made through it must be
         * followed by notifyDataSetChanged.
         */
        public ArrayList<OperationLog> getData()
        {
            return itemInfos;
        }

        @Override
        public int getCount() {
            return itemInfos.size();
        }
        @Override
        public Object getItem(int i) {
            return itemInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
           ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.list_log_item, null);
                viewHolder = new ViewHolder();
                // The time goes into the first text view and the log text into the second.
                viewHolder.itemTime = view.findViewById(R.id.bt_dev_name_id);
                viewHolder.itemText = view.findViewById(R.id.bt_dev_type_id);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Each row shows the record's time through the shared formatter and its text as
            // stored.
            viewHolder.itemTime.setText(format.format(itemInfos.get(i).getLogTime()));
            viewHolder.itemText.setText(itemInfos.get(i).getLogstr());
            return view;
        }
    }
}
