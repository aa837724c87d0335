/*
 * Lets the user switch Wi-Fi on or off, list nearby networks, and join a saved network with a
 * typed password. onCreate wires the views, sets the switch from the current connection, then
 * fills the fields. Later refreshes arrive as message 100 on the handler, which calls refreshData
 * and redraws the list. Scan results are copied into wifiList, the list the adapter reads, with
 * empty and duplicate entries dropped. A password is written to shared preferences under its SSID
 * only when, one second after joining, the phone reports that SSID as connected; refreshData reads
 * it back into the password field.
 */
package com.talrator.autotest.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiActivity extends BaseActivity {
    private ListView wifiListView;
    private Button refreshBtn;
    private Button connectBtn,disconnectBtn;
    private Switch wifiSwitch;
    private WifiListAdapter wifiListAdapter;
    private WifiManager wifiManager;
    /**
     * Rebuilt by getWifiList and emptied by the switch's off branch, each time followed by
     * notifyDataSetChanged so the on-screen list matches it.
     */
    private ArrayList<ScanResult> wifiList = new ArrayList<>();
    private TextView nameText,passwordText, statusText;
    /**
     * Id of the network last joined through changeWifi, and the one the disconnect button
     * disables; stays -1 until a join from this screen matches a saved network.
     */
    private int networkId=-1;
    /**
     * Holds one entry per SSID, without quotes, whose value is the password that last joined it.
     */
    private SharedPreferences sharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        sharedPreferences=this.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // initView must run before initData, because initData's setChecked goes through the switch
        // listener that initView installs; refreshData then fills the fields at once instead of
        // waiting for that listener's delayed refresh.
        initView();
        initData();
        refreshData();
    }

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        TextView textView = actionBar.getCustomView().findViewById(R.id.actionbar_title);
        textView.setText("Wifi");
    }

    private void initView() {
        wifiListView = findViewById(R.id.list_wifi_id);
        wifiSwitch = findViewById(R.id.wifi_switch_id);
        refreshBtn = findViewById(R.id.wifi_refresh_id);
        connectBtn=findViewById(R.id.wifi_connect_btn);
        disconnectBtn=findViewById(R.id.wifi_disconnect_btn);
        nameText= findViewById(R.id.wifi_name_id);
        passwordText= findViewById(R.id.wifi_password_id);
        statusText=findViewById(R.id.wifi_status_id);
        wifiListAdapter = new WifiListAdapter();
        wifiListView.setAdapter(wifiListAdapter);

        // This listener is attached before initData runs, so initData's setChecked(true) also
        // fires it. That turns Wi-Fi on and refreshes a second later, once the radio is up.
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    wifiManager.setWifiEnabled(true);
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            try {
                                // The one-second wait runs on a worker thread so the main thread
                                // keeps responding; the message then moves the view updates back
                                // onto the main thread.
                                Thread.sleep(1000);
                            } catch (InterruptedException exception) {
                                exception.printStackTrace();
                            }
                            Message message = Message.obtain();
                            message.what =100;
                            handler.sendMessage(message);
                        }
                    }.start();

                } else {
                    // Turning Wi-Fi off clears all three fields and the list before the adapter is
                    // told, so no networks from the last scan stay on screen.
                    nameText.setText("");
                    passwordText.setText("");
                    statusText.setText("");
                    wifiManager.setWifiEnabled(false);
                    wifiList.clear();
                    wifiListAdapter.notifyDataSetChanged();
                }
            }
        });

        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh button takes the same path as the delayed refreshes, so refreshData
                // and notifyDataSetChanged run from one place.
                Message message = Message.obtain();
                message.what =100;
                handler.sendMessage(message);
            }
        });

        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name= nameText.getText().toString();
                if(TextUtils.isEmpty(name)){
                    Toast.makeText(WifiActivity.this,"wifi名称不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                String password=passwordText.getText().toString();
                if(TextUtils.isEmpty(password)){
                    Toast.makeText(WifiActivity.this,"wifi密码不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both values are wrapped in double quotes to match how saved SSIDs and keys are
                // written. With the closing quote included, the prefix test in changeWifi is close
                // to exact: typed Home becomes "Home", which a saved "Home2" does not start with.
                changeWifi("\""+name+"\"","\""+password+"\"",true);
                statusText.setText("连接中...");
                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(1000);
                           // The SSID read back has its quotes stripped, so it is compared with
                           // the name as typed; only on a match is the password saved, and a
                           // failed join leaves any earlier saved password for that SSID
                           // unchanged.
                           if(getConnectWifiSsid().equals(name.replace("\"",""))){
                               LogUtils.e("save-ssid ="+name);
                               sharedPreferences.edit().putString(name.replace("\"","") ,password.replace("\"","")).commit();

                           }else{
                               LogUtils.e("getConnectWifiSsid-------"+getConnectWifiSsid());
                           }
                            // The refresh is sent whether or not the join succeeded, so the fields
                            // show what the phone reports; if the sleep is interrupted, neither
                            // the save nor the refresh happens.
                            Message message = Message.obtain();
                            message.what =100;
                            handler.sendMessage(message);
                        } catch (InterruptedException exception) {
                            exception.printStackTrace();
                        }
                    }
                }.start();

            }
        });

        disconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status text changes only when disconnect reports success; before any join
                // from this screen networkId is still -1.
                wifiManager.disableNetwork(networkId);
                boolean res= wifiManager.disconnect();
                if(res){
                    statusText.setText("未连接");
                }
            }
        });

        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Only the SSID of the tapped scan result is copied; the password field keeps its
                // text, so the user types the key before pressing connect.
                nameText.setText(wifiList.get(i).SSID.toString());

            }
        });
    }

    /**
     * 模拟在某坐标处点击屏幕
     * @param xpos 横坐标，即某点距屏幕左边框的像素距离
     * @param ypos 纵坐标，即某点距屏幕上边框的像素距离
     */
    public void simulateScreenClick(final int xpos, final int ypos, int delayTime) {
        // The down event is dispatched to this activity at once and the up event at the same point
        // delayTime milliseconds later. new Handler() binds to the calling thread's looper, so
        // this must be called from a thread that has one. Each event is recycled only after its
        // own dispatch.
        MotionEvent eventDown = MotionEvent.obtain(System.currentTimeMillis(),
                System.currentTimeMillis()+100,
                MotionEvent.ACTION_DOWN, xpos, ypos, 0);
        dispatchTouchEvent(eventDown);
        Log.e("tag","按下---");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("tag","抬起---");
                MotionEvent eventUp = MotionEvent.obtain(System.currentTimeMillis(),
                        System.currentTimeMillis()+100,
                        MotionEvent.ACTION_UP,
                        xpos,
                        ypos,
                        0);
                dispatchTouchEvent(eventUp);
                eventUp.recycle();
            }
        }, delayTime);
        eventDown.recycle();
    }

    private void initData() {
        // isWifi tests the active network's type, not whether the radio is on, so with Wi-Fi
        // enabled but no network joined the switch starts unchecked.
        if (isWifi(WifiActivity.this)){
            LogUtils.e("open");
            wifiSwitch.setChecked(true);
        }else{
            LogUtils.e("close");
            wifiSwitch.setChecked(false);
            nameText.setText("");
            passwordText.setText("");
            statusText.setText("未连接");
        }
    }

    private void refreshData() {
        // Keyed on an active Wi-Fi connection like initData. When connected it reloads the last
        // scan results, shows the connected SSID and marks the status connected; the password
        // field is filled only if one is saved for that SSID, otherwise it keeps its earlier text.
        if (isWifi(WifiActivity.this)) {
            LogUtils.e("open");
            getWifiList();
            nameText.setText(getConnectWifiSsid());
            if(!sharedPreferences.getString(getConnectWifiSsid(),"").equals("")){
                String password=sharedPreferences.getString(getConnectWifiSsid(),"");
                passwordText.setText(password);
            }
            statusText.setText("已连接");
        } else {
            nameText.setText("");
            passwordText.setText("");
            statusText.setText("未连接");
        }
    }

    /**
     * Walks the phone's saved networks and acts on the first whose SSID matches. On a match it
     * optionally replaces the stored key, drops the current link, records the id, enables that
     * network with the others disabled, and reconnects. When nothing matches it does nothing, so
     * only networks the phone already knows can be joined here.
     */
    private void changeWifi(String ssid, String password, boolean fuzzyMatch) {
        List<WifiConfiguration> exist = wifiManager.getConfiguredNetworks();
        // While Wi-Fi is off the phone may give no saved networks, and then none is joined.
        if (exist == null) {
            return;
        }
        for (WifiConfiguration config : exist) {
            String findSSID = config.SSID;
            // Fuzzy mode is a prefix test on the saved SSID string, exact mode is equals; both
            // compare the quoted forms.
            boolean match = fuzzyMatch ? findSSID.startsWith(ssid) : findSSID.equals(ssid);
            if (match) {
                if (!TextUtils.isEmpty(password)) {
                    // password comes quoted, the form preSharedKey keeps; updateNetwork hands the
                    // typed key to the phone before the network is joined with it.
                    config.preSharedKey = password;
                    wifiManager.updateNetwork(config);
                }
                wifiManager.disconnect();
                networkId = config.networkId;
                wifiManager.enableNetwork(config.networkId, true);
                wifiManager.reconnect();
                break;
            }
        }
    }


    /**
     * Created during field initialisation with no looper argument, so it runs on the main thread,
     * where the activity is built; every view update from worker threads goes through it.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 100 refreshes the fields and list on the main thread. The switch's and
                // the connect button's threads and the refresh button send it.
                case 100:
                    LogUtils.e("refreshData--");
                    refreshData();
                    // Needed after refreshData because getWifiList has replaced the contents of
                    // wifiList.
                    wifiListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * getScanResults returns the results of the phone's last scan; no new scan is started here.
     * Entries are deduplicated on SSID plus capabilities: two access points named Office with the
     * same capabilities string collapse into one row, while an open network also named Office has
     * different capabilities and gets its own row.
     */
    public void getWifiList() {
        wifiList.clear();
        List<ScanResult> list = wifiManager.getScanResults();
        if (list != null && list.size() > 0) {
            // filter duplicate SSID/capabilities pairs, skip empty SSIDs
            HashMap<String, Integer> filter = new HashMap<String, Integer>();
            for (int i = 0; i < list.size(); i++) {
                ScanResult scanResult = list.get(i);
                Log.e("wifi", "搜索的wifi-ssid:" + scanResult.SSID);
                if(!scanResult.SSID.isEmpty()) {
                    String ssid_cap = scanResult.SSID + " " + scanResult.capabilities;
                    if (!filter.containsKey(ssid_cap)) {
                        filter.put(ssid_cap, i);
                        wifiList.add(scanResult);
                    }
                }
            }
        } else {
            Log.e("wifi", "没有搜索到wifi");
        }
    }

    /**
     * Returns true only when there is an active network and its type is Wi-Fi; with no network, or
     * with mobile data active, it returns false.
     */
    public static boolean isWifi(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * Called both on the main thread and on the connect button's worker thread; the quotes the
     * phone puts around the SSID are removed so it can be compared with typed names and used as a
     * preferences key.
     */
    private String getConnectWifiSsid() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.d("wifiInfo", wifiInfo.toString());
        Log.d("SSID", wifiInfo.getSSID());
        return wifiInfo.getSSID().replace("\"","");
    }

    /**
     * Caches a row's child views in the row's tag so getView does not search the layout again for
     * recycled rows.
     */
    private static class ViewHolder {
        TextView itemName;
        Button itemBtn;
    }

    /**
     * Reads wifiList directly, so every change to that list must be followed by
     * notifyDataSetChanged on the main thread.
     */
    private class WifiListAdapter extends BaseAdapter {

        private LayoutInflater mInflator;

        public WifiListAdapter() {
            super();
            mInflator = getLayoutInflater();
        }

        public void clear() {
            wifiList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return wifiList.size();
        }

        @Override
        public Object getItem(int i) {
            return wifiList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // A row layout is inflated only when the list has no recycled view to hand back;
                // afterwards the holder from the tag is reused.
                view = mInflator.inflate(R.layout.list_service_music_item, null);
                viewHolder = new ViewHolder();
                viewHolder.itemName = view.findViewById(R.id.music_name_id);
                viewHolder.itemBtn = view.findViewById(R.id.music_btn_id);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.itemName.setText(wifiList.get(i).SSID);
            // Every row's button is hidden; INVISIBLE keeps its space, so the row layout stays the
            // same.
            viewHolder.itemBtn.setVisibility(View.INVISIBLE);
            return view;
        }
    }
}
