/*
 * Drives a screen for manually testing classic Bluetooth pairing, connecting, disconnecting,
 * unpairing, GATT connection and SDP UUID listing against one device whose MAC address is typed or
 * picked from a list. A Bluetooth helper does the radio work and reports back through four
 * listener objects, which sort each device into a paired list or a discovered list held by two
 * adapters and tag it with a numeric state. The buttons share the MAC field, the held device field
 * and the paired list: each looks the typed address up in the paired list, and sometimes the
 * discovered list, before calling the helper. A search runs on a background timer that restarts
 * discovery every 20 seconds until the target is found or the scan period runs out. The typed MAC
 * and a label derived from the connected device's UUIDs are kept in shared preferences.
 */
package com.talrator.autotest.BTConnect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BtvConnectActivity extends BaseActivity implements SimpleAdapter.ItemClickListener {

    /**
     * Devices the helper reports as bonded or connected, newest first; the button handlers look
     * the typed address up here to decide whether a device is paired.
     */
    private SimpleAdapter mPairedAdapter;
    private RecyclerView mRecyclerPaired;

    private RecyclerView mRecyclerUse;
    /**
     * Devices found by discovery that are not bonded, newest first; cleared at the start of each
     * search and on each timer restart.
     */
    private SimpleAdapter mUseAdapter;
    private IBluetoothHelper mBluetoothHelper;

    /**
     * Set on the UI thread once discovery lists a new device whose address matches the MAC field;
     * read by the timer task to stop restarting discovery.
     */
    private boolean isFoundDevice = false;

    private TextView mTvPairedDeviceTip;
    private TextView mTvUseDeviceTip;

    private Switch mSwBluetooth;

    /**
     * Status line shown to the user; every button and several callbacks overwrite it.
     */
    private EditText btStatusTV;

    private EditText scan_period_TV;
    private EditText currentDeviceMac;
    private EditText sdp_uuid_TV;

    private Button btSearchBtn, btConnectBtn, btDisconnectBtn, btRemoveBtn, btGattBtn;
    private Button sdpUUIDBtn;
    /**
     * The device the buttons act on; set by a list click or by a button's lookup, and cleared when
     * the MAC field stops matching its address.
     */
    private BluetoothDevice bluetoothDevice;
    private TimerTask reSearchTask;
    /**
     * Number of 20-second timer ticks that restarted discovery; written on the timer thread and
     * compared with the scan period.
     */
    private int searchCount;
    private Timer reSearchTimer;
    /**
     * Holds the last full MAC under SEL_BT_MAC and a device label under PID; opened in onCreate,
     * so saveStringInfoToPres must not run before that.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Shows a fixed title in the custom action bar view that the base class sets up.
     */
    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        TextView textView = actionBar.getCustomView().findViewById(R.id.actionbar_title);
        textView.setText("BT Connect");
    }

    /**
     * Writes a connect entry to the saved log each time the base class reports a connect
     * broadcast.
     */
    @Override
    protected void getConnctBroadcast() {
        super.getConnctBroadcast();

        LogUtils.saveLog(BtvConnectActivity.this, true, false, System.currentTimeMillis(), "BT connect");

        LogUtils.e("getConnctBroadcast---");
    }

    @Override
    protected void getDisconnctBroadcast() {
        super.getDisconnctBroadcast();
        LogUtils.e("getDisconnctBroadcast---");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btv_connect);
        // The four listeners are attached before init, so any event raised while the helper starts
        // up already reaches this screen.
        mBluetoothHelper = new BluetoothHelper();
        mBluetoothHelper.setBTStateListener(mBTStateListener);
        mBluetoothHelper.setBTScanListener(mBTScanListener);
        mBluetoothHelper.setBTBoudListener(mBTBoudListener);
        mBluetoothHelper.setBTConnectListener(mBTConnectListener);
        mBluetoothHelper.init(this);

        mRecyclerPaired = findViewById(R.id.recycler_view_paired);
        mRecyclerUse = findViewById(R.id.recycler_view_use);
        mSwBluetooth = findViewById(R.id.sw_bluetooth);
        mTvPairedDeviceTip = findViewById(R.id.tv_paired_device_tip);
        mTvUseDeviceTip = findViewById(R.id.tv_use_device_tip);

        scan_period_TV = findViewById(R.id.scan_period_id);
        btSearchBtn = this.findViewById(R.id.bt_search_id);
        btConnectBtn = this.findViewById(R.id.bt_conn_id);
        currentDeviceMac = this.findViewById(R.id.bt_address_id);
        btDisconnectBtn = this.findViewById(R.id.bt_disconn_id);
        btRemoveBtn = this.findViewById(R.id.bt_remove_id);
        btGattBtn = this.findViewById(R.id.bt_gatt_id);
        sdpUUIDBtn = this.findViewById(R.id.sdp_uuid);
        sdp_uuid_TV = this.findViewById(R.id.sdp_uuid_text);

        mRecyclerPaired.setNestedScrollingEnabled(false);
        mPairedAdapter = new SimpleAdapter();
        mRecyclerPaired.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerPaired.setAdapter(mPairedAdapter);
        mPairedAdapter.setItemClickListener(this);

        btStatusTV = findViewById(R.id.bt_status_id);

        mRecyclerUse.setNestedScrollingEnabled(false);
        mUseAdapter = new SimpleAdapter();
        mRecyclerUse.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerUse.setAdapter(mUseAdapter);
        mUseAdapter.setItemClickListener(this);

        // Reflects the adapter's current state without triggering the helper, since the switch
        // listener ignores changes that were not pressed.
        mSwBluetooth.setChecked(mBluetoothHelper.isEnable());


        sharedPreferences = getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);

        // Restores the last saved MAC; with nothing saved the field is empty and every button
        // stops at its empty-address check.
        currentDeviceMac.setText(sharedPreferences.getString("SEL_BT_MAC", ""));

        currentDeviceMac.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // a full MAC address is 17 characters long
                if (editable.toString().trim().length() == 17) {
                    saveStringInfoToPres("SEL_BT_MAC", currentDeviceMac.getText().toString());
                }
                // A held device that no longer matches the address is dropped, so the buttons
                // look up the device whose address is typed.
                if (bluetoothDevice != null && !bluetoothDevice.getAddress().equalsIgnoreCase(editable.toString())) {
                    bluetoothDevice = null;
                }
            }
        });

        btSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press resets the tick count and found flag, so a new search always gets the
                // full scan period.
                searchCount = 0;
                isFoundDevice = false;
                btStatusTV.setText("正在搜索");
                mUseAdapter.clear();
                // Discovery is stopped before being started so a press during a running scan
                // restarts it from a clean state.
                mBluetoothHelper.stopDiscovery();
                mBluetoothHelper.startDiscovery();
                LogUtils.saveLog(BtvConnectActivity.this, true, false, System.currentTimeMillis(), "start scan device...");

                // An empty period field falls back to 30; a non-numeric entry makes parseInt
                // throw.
                if (TextUtils.isEmpty(scan_period_TV.getText().toString())) {
                    scan_period_TV.setText("30");
                }


                final int scan_period = Integer.parseInt(scan_period_TV.getText().toString());
                // A timer left from an earlier press (still searching, or idle once the device was
                // found) is stopped, so only this search's timer runs.
                if (reSearchTimer != null) {
                    reSearchTimer.cancel();
                }
                reSearchTask = new TimerTask() {
                    @Override
                    public void run() {
                        LogUtils.e("reSearchTask---");
                        // Both sides are in milliseconds. With a period of 30: the tick at 20 s
                        // sees 0 > 30000 false and restarts; at 40 s 20000 > 30000 false and
                        // restarts; at 60 s 40000 > 30000 is true and the search ends. So the
                        // search lasts the first multiple of 20 s that is strictly more than the
                        // period plus 20 s.
                        if (searchCount * 20 * 1000 > scan_period * 1000) {  //scan period elapsed
                            // The task runs on the timer's own thread, so view changes are posted
                            // to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFoundDevice) {
                                        btStatusTV.setText("未搜索到");
                                    }
                                }
                            });
                            // The task stops itself and its timer, then clears both fields so a
                            // later press or onDestroy sees no timer left.
                            reSearchTask.cancel();
                            reSearchTimer.cancel();
                            reSearchTask = null;
                            reSearchTimer = null;
                        } else {
                            // The restart is skipped once the target is found, so the discovered
                            // list that shows it is not wiped.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFoundDevice) {
                                        mUseAdapter.clear();
                                        mBluetoothHelper.stopDiscovery();
                                        mBluetoothHelper.startDiscovery();
                                    }
                                }
                            });
                            searchCount += 1;
                        }
                    }
                };
                reSearchTimer = new Timer();
                // First tick after 20 seconds and then every 20 seconds, on a new Timer thread for
                // each press.
                reSearchTimer.schedule(reSearchTask, 20 * 1000, 20 * 1000); //20 *1000


            }
        });

        btConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each button first requires a non-empty MAC field; the address itself is not
                // checked for format.
                if (TextUtils.isEmpty(currentDeviceMac.getText())) {
                    btStatusTV.setText("MAC 地址不能为空");
                    return;
                }
                mBluetoothHelper.stopDiscovery();
                boolean isBonded = false;

                // Addresses are compared lower-cased, so a MAC typed in either case matches the
                // list entry.
                for (BtItemBean bean : mPairedAdapter.getData()) {
                    LogUtils.e("mPairedAdapter.getData()" + bean.getBluetoothDevice().getAddress());
                    if (bean.getBluetoothDevice().getAddress().toLowerCase().equals(currentDeviceMac.getText().toString().toLowerCase())) {
                        isBonded = true;
                        // A held device is kept, which is always the one matching the typed
                        // address because the text watcher drops any other.
                        if (bluetoothDevice == null) {
                            bluetoothDevice = bean.getBluetoothDevice();
                        }
                        break;
                    }
                }

                // A device not in the paired list is searched for among discovered devices,
                // because it must be bonded before it can connect.
                if (!isBonded) {
                    for (BtItemBean bean : mUseAdapter.getData()) {
                        if (bean.getBluetoothDevice().getAddress().toLowerCase().equals(currentDeviceMac.getText().toString().toLowerCase())) {
                            if (bluetoothDevice == null) {
                                bluetoothDevice = bean.getBluetoothDevice();
                            }
                            break;
                        }
                    }
                }


                // Paired devices are connected directly; others get a bond request, and the bond
                // listener connects once bonding completes.
                if (isBonded) {
                    mBluetoothHelper.connect(bluetoothDevice);
                } else {
                    mBluetoothHelper.createBond(bluetoothDevice);
                }

            }
        });

        btDisconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(currentDeviceMac.getText())) {
                    btStatusTV.setText("MAC 地址不能为空");
                    return;
                }

                mBluetoothHelper.stopDiscovery();
                boolean isCurrentConnnected = false;
                // Here a match in the paired list is what counts as connected; the helper's own
                // check below decides whether anything happens at all.
                for (BtItemBean bean : mPairedAdapter.getData()) {
                    if (bean.getBluetoothDevice().getAddress().toLowerCase().equals(currentDeviceMac.getText().toString().toLowerCase())) {
                        isCurrentConnnected = true;
                        if (bluetoothDevice == null) {
                            bluetoothDevice = bean.getBluetoothDevice();
                        }
                        break;
                    }
                }
                // When the helper reports no connection the press only logs and leaves the status
                // text unchanged.
                if (!mBluetoothHelper.isConnected(bluetoothDevice)) {
                    LogUtils.e("已经断开了...");
                    return;
                }

                if (isCurrentConnnected) {
                    if (mBluetoothHelper.disconnect(bluetoothDevice)) {
                        btStatusTV.setText("断开成功");
                        LogUtils.saveLog(BtvConnectActivity.this, true, false, System.currentTimeMillis(), "disconnect !!!");
                    } else {
                        btStatusTV.setText("断开失败");
                        LogUtils.saveLog(BtvConnectActivity.this, true, false, System.currentTimeMillis(), "disconnect failed!!!");
                    }
                } else {
                    btStatusTV.setText("设备未连接");
                }

            }
        });


        btRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(currentDeviceMac.getText())) {
                    btStatusTV.setText("MAC 地址不能为空");
                    return;
                }

                mBluetoothHelper.stopDiscovery();

                boolean isPaired = false;
                BtItemBean pairedDev = null;
                // The matching entry is kept so it can be taken out of the paired list once the
                // bond is removed.
                for (BtItemBean bean : mPairedAdapter.getData()) {
                    if (bean.getBluetoothDevice().getAddress().toLowerCase().equals(currentDeviceMac.getText().toString().toLowerCase())) {
                        isPaired = true;
                        if (bluetoothDevice == null) {
                            bluetoothDevice = bean.getBluetoothDevice();
                        }
                        pairedDev = bean;
                        break;
                    }
                }

                if (isPaired) {
                    // The list entry is removed only when the helper reports success; on failure
                    // the device stays listed as paired.
                    if (mBluetoothHelper.removeBond(bluetoothDevice)) {
                        btStatusTV.setText("已删除配对");
                        mPairedAdapter.remove(pairedDev);
                        mPairedAdapter.notifyDataSetChanged();
                        LogUtils.saveLog(BtvConnectActivity.this, true, false, System.currentTimeMillis(), "remove pairing");
                    } else {
                        btStatusTV.setText("删除配对失败");
                        LogUtils.saveLog(BtvConnectActivity.this, true, false, System.currentTimeMillis(), "Failed to remove pairing");
                    }
                } else {
                    btStatusTV.setText("设备未配对");
                }
            }
        });


        btGattBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(currentDeviceMac.getText())) {
                    btStatusTV.setText("MAC 地址不能为空");
                    return;
                }

                // Only the paired list is searched; a device found only by discovery must already
                // be held, for example by clicking it.
                for (BtItemBean bean : mPairedAdapter.getData()) {
                    if (bean.getBluetoothDevice().getAddress().toLowerCase().equals(currentDeviceMac.getText().toString().toLowerCase())) {
                        if (bluetoothDevice == null) {
                            bluetoothDevice = bean.getBluetoothDevice();
                        }
                        break;
                    }
                }


                mBluetoothHelper.connectGatt(bluetoothDevice);

            }
        });


        mSwBluetooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a change the user made by touch opens or closes the adapter; setChecked
                // calls from code, such as in onStateChange, also fire this listener and are
                // ignored.
                if (!buttonView.isPressed()) {
                    return;
                }
                if (isChecked) {
                    mBluetoothHelper.open();
                } else {
                    mBluetoothHelper.close();
                }
            }
        });

        sdpUUIDBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (TextUtils.isEmpty(currentDeviceMac.getText())) {
                    btStatusTV.setText("MAC 地址不能为空");
                    return;
                }

                // The lookup runs only when no device is held; a held device has the typed address,
                // so one picked from the discovered list is used as well.
                if (bluetoothDevice == null) {
                    for (BtItemBean bean : mPairedAdapter.getData()) {
                        if (bean.getBluetoothDevice().getAddress().toLowerCase().equals(currentDeviceMac.getText().toString().toLowerCase())) {
                            if (bluetoothDevice == null) {
                                bluetoothDevice = bean.getBluetoothDevice();
                            }
                            break;
                        }
                    }
                }

                if (bluetoothDevice == null) {
                    btStatusTV.setText("请先连接经典蓝牙");
                } else {
                    // A null or empty UUID array leaves both the UUID field and the status text as
                    // they were.
                    ParcelUuid[] parcelUuids = bluetoothDevice.getUuids();
                    if (parcelUuids != null && parcelUuids.length > 0) {
                        String uuidsStr = "";
                        for (ParcelUuid uuid : parcelUuids) {
                            // Each UUID ends with a newline, so the text field shows one per line.
                            uuidsStr += uuid + "\n";
                            Log.e("btvalidator...", "uuid = " + uuid);
                        }
                        Log.e("btvalidator...", "uuidsStr = " + uuidsStr);
                        sdp_uuid_TV.setText(uuidsStr);
                        btStatusTV.setText("");
                    }
                }
            }
        });


        // The paired list is filled from bonded devices first, then the helper is asked for
        // connected ones, whose answer arrives in onConnectedDevice.
        getBondedDevices();
        mBluetoothHelper.getConnectedDevices();
    }

    /**
     * Called from onConnected; it reads the device's UUIDs and saves a label under PID when one
     * UUID string holds one of the listed substrings.
     */
    private void getSdpUuid(BluetoothDevice bluetoothDevice) {

        // Even with a device in hand, nothing is read or saved while the MAC field is empty.
        if (TextUtils.isEmpty(currentDeviceMac.getText())) {
            btStatusTV.setText("MAC 地址不能为空");
            return;
        }


        ParcelUuid[] parcelUuids = bluetoothDevice.getUuids();
        if (parcelUuids != null) {
            String uuidsStr = "";
            String pidUuid = "";
            // When several UUIDs contain one of the two substrings, the last one in the array
            // wins.
            for (ParcelUuid uuid : parcelUuids) {
                uuidsStr += uuid + "\n";
                Log.e("btvalidator...", "uuid = " + uuid);
                if (uuid.toString().contains("6578") || uuid.toString().contains("7865")) {
                    pidUuid = uuid.toString();
                }
            }
            // The checks run in order and the first match decides; with no matching UUID pidUuid
            // stays empty, nothing is saved and any earlier PID remains. The log line below is
            // written either way.
            if (pidUuid.contains("4f20") || pidUuid.contains("204f")) {   //Flip6
                saveStringInfoToPres("PID", "Flip6");
            } else if (pidUuid.contains("4020") || pidUuid.contains("2040")) { //Charge5
                saveStringInfoToPres("PID", "Charge5");
            } else if (pidUuid.contains("2f20") || pidUuid.contains("202f")) { //Xtreme3
                saveStringInfoToPres("PID", "Xtreme3");
            } else if (pidUuid.contains("531f") || pidUuid.contains("1f53")) { //Boombox2
                saveStringInfoToPres("PID", "Boombox2");
            } else if (pidUuid.contains("561f") || pidUuid.contains("1f56")) { //PULSE4
                saveStringInfoToPres("PID", "PULSE4");
            } else if (pidUuid.contains("311f") || pidUuid.contains("1f31")) { //Flip5
                saveStringInfoToPres("PID", "Flip5");
            }
            LogUtils.e("PID save suecss");
        }
    }

    /**
     * Writes one string preference with commit, which writes on the calling thread; its boolean
     * result is ignored.
     */
    private void saveStringInfoToPres(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Discovery stops whenever the screen leaves the foreground, but the search timer keeps
     * running and restarts it on each tick.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mBluetoothHelper.stopDiscovery();
    }

    /**
     * Every bonded device is added with state 2, the value the scan and bond listeners also give
     * bonded devices.
     */
    @SuppressLint("MissingPermission")
    private void getBondedDevices() {
        Set<BluetoothDevice> devices = mBluetoothHelper.getBondedDevices();
        if (devices != null && devices.size() > 0) {
            for (BluetoothDevice device : devices) {
                addDevPaire(2, device);
            }
        }
    }

    /**
     * A device already in the paired list only gets its device object refreshed, keeping its
     * state; a new one goes on top with the given state.
     */
    @SuppressLint("MissingPermission")
    private void addDevPaire(int state, BluetoothDevice dev) {
        BtItemBean bean = findItemByList(mPairedAdapter.getData(), dev);
        if (bean != null) {
            bean.setBluetoothDevice(dev);
        } else {
            bean = createBluetoothItem(dev);
            bean.setState(state);
            mPairedAdapter.add(0, bean);
        }
        mPairedAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first entry whose address equals the device's, with a case-sensitive match; a
     * null or empty list, or a device with an empty address, gives null.
     */
    private BtItemBean findItemByList(List<BtItemBean> datas, BluetoothDevice dev) {
        if (datas == null || datas.size() < 1) {
            return null;
        }

        for (BtItemBean bean : datas) {
            if (!TextUtils.isEmpty(dev.getAddress()) && dev.getAddress().equals(bean.getBluetoothDevice().getAddress())) {
                return bean;
            }
        }
        return null;
    }


    /**
     * Mirrors adapter on and off: off hides and empties both lists, on shows them, reloads bonded
     * devices and starts discovery.
     */
    private IBTStateListener mBTStateListener = new IBTStateListener() {
        @Override
        public void onStateChange(int state) {
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Toast.makeText(BtvConnectActivity.this, "蓝牙已关闭", Toast.LENGTH_SHORT).show();
                    // The switch is set from the helper's answer, not from the state value; the
                    // pressed check in the switch listener keeps this from looping back.
                    mSwBluetooth.setChecked(mBluetoothHelper.isEnable());
                    mTvPairedDeviceTip.setVisibility(View.GONE);
                    mTvUseDeviceTip.setVisibility(View.GONE);
                    mRecyclerPaired.setVisibility(View.GONE);
                    mRecyclerUse.setVisibility(View.GONE);
                    mPairedAdapter.clear();
                    mPairedAdapter.notifyDataSetChanged();
                    mUseAdapter.clear();
                    mUseAdapter.notifyDataSetChanged();
                    break;
                case BluetoothAdapter.STATE_ON:
                    Toast.makeText(BtvConnectActivity.this, "蓝牙已打开", Toast.LENGTH_SHORT).show();
                    mSwBluetooth.setChecked(mBluetoothHelper.isEnable());
                    mTvPairedDeviceTip.setVisibility(View.VISIBLE);
                    mTvUseDeviceTip.setVisibility(View.VISIBLE);
                    mRecyclerPaired.setVisibility(View.VISIBLE);
                    mRecyclerUse.setVisibility(View.VISIBLE);
                    getBondedDevices();
                    mBluetoothHelper.setDiscoverableTimeout(300);
                    mBluetoothHelper.startDiscovery();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Each found device goes to one list by its bond state: bonded ones to the paired list, all
     * others to the discovered list.
     */
    private IBTScanListener mBTScanListener = new IBTScanListener() {
        @Override
        public void onScanStart() {
            Toast.makeText(BtvConnectActivity.this, "搜索开始", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFindDevice(BluetoothDevice dev) {
            if(dev.getBondState() == BluetoothDevice.BOND_BONDED ){
                addDevPaire(2, dev);
            }else {
                addDevUse(dev);
            }
        }

        @Override
        public void onScanStop(List<BluetoothDevice> deviceList) {
        }
    };

    /**
     * Bond changes move a device between the two lists. Bonded sets state 2 and connects at once,
     * bonding sets state 1, and any other state sets -1.
     */
    private IBTBoudListener mBTBoudListener = new IBTBoudListener() {
        @Override
        public void onBondStateChange(BluetoothDevice dev) {
            if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                paireDevStateChange(2, dev);
                mBluetoothHelper.connect(dev);
            } else if (dev.getBondState() == BluetoothDevice.BOND_BONDING) {
                useDevStateChange(1, dev);
            } else {
                // An entry still at 1, meaning it was bonding, shows a hint that the device must
                // be on and in range, since the bond attempt ended without success.
                BtItemBean bean = findItemByList(mUseAdapter.getData(), dev);
                if (bean != null && bean.getState() == 1) {
                    Toast.makeText(BtvConnectActivity.this, "请确认配对设备已打开且在通信范围内", Toast.LENGTH_SHORT).show();
                }
                useDevStateChange(-1, dev);
            }
        }
    };

    /**
     * Each connection event sets a fixed state on the device's entry and moves it into the paired
     * list: 3 connecting, 4 connected, 5 disconnecting, 6 disconnected.
     */
    private IBTConnectListener mBTConnectListener = new IBTConnectListener() {

        @Override
        public void onConnecting(BluetoothDevice dev) {
            paireDevStateChange(3, dev);
        }

        @Override
        public void onConnected(BluetoothDevice dev) {
            paireDevStateChange(4, dev);
            // Reads the UUIDs of the newly connected device to derive and save the PID label.
            getSdpUuid(dev);
            LogUtils.e("连接成功---");
        }

        @Override
        public void onDisConnecting(BluetoothDevice dev) {
            paireDevStateChange(5, dev);
        }

        @Override
        public void onDisConnect(BluetoothDevice dev) {
            paireDevStateChange(6, dev);
        }

        // Handles the helper's list of connected devices, such as the one asked for at the end of
        // onCreate.
        @Override
        public void onConnectedDevice(List<BluetoothDevice> deviceList) {
            if (deviceList == null || deviceList.size() < 1) return;

            for (BluetoothDevice dev : deviceList) {

                BtItemBean bean = findItemByList(mPairedAdapter.getData(), dev);
                if (bean != null) {
                    bean.setBluetoothDevice(dev);
                    // For a listed device the helper's check decides; a device that is not
                    // connected changes to 6 only when it is not already at 4, so an entry marked
                    // connected stays so here.
                    if (mBluetoothHelper.isConnected(dev)) {
                        bean.setState(4);
                    } else if (bean.getState() != 4) {
                        bean.setState(6);
                    }
                } else {
                    bean = createBluetoothItem(dev);
                    if (mBluetoothHelper.isConnected(dev)) {
                        bean.setState(4);
                    } else {
                        bean.setState(6);
                    }
                    mPairedAdapter.add(0, bean);
                }
            }
            // The paired list is refreshed once after the whole batch rather than per device.
            mPairedAdapter.notifyDataSetChanged();
        }
    };

    private BtItemBean createBluetoothItem(BluetoothDevice device) {
        BtItemBean bean = new BtItemBean();
        bean.setBluetoothDevice(device);
        return bean;
    }

    /**
     * Adds or refreshes a discovered device; new entries go on top, with state 2 or 1 when bonded
     * or bonding and the default otherwise.
     */
    private void addDevUse(BluetoothDevice dev) {
        BtItemBean bean = findItemByList(mUseAdapter.getData(), dev);
        if (bean != null) {
            bean.setBluetoothDevice(dev);
        } else {
            bean = createBluetoothItem(dev);
            if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                bean.setState(2);
            } else if (dev.getBondState() == BluetoothDevice.BOND_BONDING) {
                bean.setState(1);
            }
            // Only a newly listed device is checked, with a case-insensitive match after trimming.
            // A device already in the list never sets the found flag.
            if (dev.getAddress().trim().equalsIgnoreCase(currentDeviceMac.getText().toString().trim())) {
                btStatusTV.setText("已搜索到");
                isFoundDevice = true;
                // Only the task is cancelled: its timer thread stays until the next search press
                // or onDestroy cancels it.
                if (reSearchTask != null) {
                    reSearchTask.cancel();
                }
            }
            mUseAdapter.add(0, bean);
        }
        mUseAdapter.notifyDataSetChanged();
    }

    //更新设备状态
    private void paireDevStateChange(int state, BluetoothDevice dev) {

        BtItemBean useBean = findItemByList(mUseAdapter.getData(), dev);
        BtItemBean paireBean = findItemByList(mPairedAdapter.getData(), dev);

        if (useBean != null) {   //如果当前可用列表已经存在，将useBean移到配对列表
            useBean.setState(state);
            useBean.setBluetoothDevice(dev);
            mUseAdapter.remove(useBean);
            mUseAdapter.notifyDataSetChanged();
            if (paireBean != null) {
                mPairedAdapter.remove(paireBean);
            }
            mPairedAdapter.add(0, useBean);
        } else if (paireBean != null) {  //如果当前paireBean已经存在，更新paireBean的数据
            paireBean.setState(state);
            paireBean.setBluetoothDevice(dev);
        } else {
            paireBean = createBluetoothItem(dev);
            paireBean.setState(state);
            mPairedAdapter.add(0, paireBean);
        }
        mPairedAdapter.notifyDataSetChanged();
    }

    //当前蓝牙设备是配对状态，断开则  从配对列表中 去掉（消息BOND_NONE）
    private void useDevStateChange(int state, BluetoothDevice dev) {

        //当前设备在可连接设备列表中
        BtItemBean useBean = findItemByList(mUseAdapter.getData(), dev);

        //当前设备在配对设备列表中
        BtItemBean paireBean = findItemByList(mPairedAdapter.getData(), dev);

        if (paireBean != null) {  // 如果当前配对列表中已经存在
            paireBean.setState(state);
            paireBean.setBluetoothDevice(dev);
            mPairedAdapter.remove(paireBean);
            mPairedAdapter.notifyDataSetChanged();
            if (useBean != null) {
                mUseAdapter.remove(useBean);
            }
            mUseAdapter.add(0, paireBean);
        } else if (useBean != null) {  //如果当前配对列表中不存在当前设备，直接更新当前列表中的数值
            useBean.setState(state);
            useBean.setBluetoothDevice(dev);
        } else {
            useBean = createBluetoothItem(dev);
            useBean.setState(state);
            mUseAdapter.add(0, useBean);
        }
        mUseAdapter.notifyDataSetChanged();
    }

    /**
     * The timer is cancelled so no tick posts work to a destroyed screen, and the listeners are
     * cleared before destroy so late helper callbacks do not reach its views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (reSearchTask != null) {
            reSearchTask.cancel();
            reSearchTask = null;
        }
        if (reSearchTimer != null) {
            reSearchTimer.cancel();
            reSearchTimer = null;
        }
        mBluetoothHelper.stopDiscovery();
        mBluetoothHelper.setBTStateListener(null);
        mBluetoothHelper.setBTScanListener(null);
        mBluetoothHelper.setBTBoudListener(null);
        mBluetoothHelper.setBTConnectListener(null);
        mBluetoothHelper.destroy();
    }

    @Override
    public void onItemClickListener(BtItemBean btItemBean) {
        onClickItem(btItemBean);
    }

    /**
     * Adapter callback that only updates the status text and fills the MAC field; it does not hold
     * the device or call the helper.
     */
    @Override
    public void connectDevice(BtItemBean btItemBean) {
        btStatusTV.setText("已连接-");
        currentDeviceMac.setText(btItemBean.getBluetoothDevice().getAddress());
    }

    @Override
    public void disconnectDevice(BtItemBean btItemBean) {
        btStatusTV.setText("已断开");
    }


    /**
     * Setting the MAC text runs the text watcher, which saves the address and drops a held device
     * with another address; the clicked device is then held, so the buttons act on it even if it
     * is only in the discovered list.
     */
    @SuppressLint("MissingPermission")
    private void onClickItem(BtItemBean btItemBean) {
        LogUtils.e("onClickItem---" + btItemBean.getBluetoothDevice().getAddress());
        currentDeviceMac.setText(btItemBean.getBluetoothDevice().getAddress());

        bluetoothDevice = btItemBean.getBluetoothDevice();
        btItemBean.getState();
    }

}
