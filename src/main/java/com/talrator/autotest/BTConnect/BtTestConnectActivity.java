/*
 * Lists paired and discoverable Bluetooth devices and runs a connect/disconnect stress loop
 * against one device, chosen by typing its address or tapping a row. The helper object gets four
 * listeners (adapter state, scan, bond, connection), and its callbacks keep two lists, moving rows
 * between them as bond and connection states change. Rows carry numeric states: 1 bonding, 2
 * bonded, 3 connecting, 4 connected, 5 disconnecting, 6 disconnected and -1 unbonded. The connect
 * button starts a Timer that flips the shared bluetoothDevice field's connection once a second,
 * and the disconnect button or onDestroy stops it.
 */
package com.talrator.autotest.BTConnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives row clicks from both adapters, since each adapter registers this activity as its click
 * listener.
 */
public class BtTestConnectActivity extends BaseActivity implements SimpleAdapter.ItemClickListener {

    /**
     * Created in onCreate, where all four listeners are attached before init is called; detached
     * and destroyed in onDestroy.
     */
    private IBluetoothHelper mBluetoothHelper;
    private RecyclerView mRecyclerUse;
    private RecyclerView mRecyclerPaired;
    private TextView mTvPairedDeviceTip;
    private TextView mTvUseDeviceTip;
    /**
     * Holds devices found by scanning that are not bonded; rows move here from the paired list
     * when a bond is removed.
     */
    private SimpleAdapter mUseAdapter;
    /**
     * Holds bonded devices; rows move here from the available list once bonding completes or a
     * connection event arrives.
     */
    private SimpleAdapter mPairedAdapter;
    /**
     * An EditText used as the status line for test progress and validation messages.
     */
    private EditText btStatusTV;
    /**
     * Holds the target address, typed by hand or filled in by a row click.
     */
    private EditText currentDeviceMac;
    private Button btConnectBtn;
    private Button btDisconnectBtn;

    private SharedPreferences sharedPreferences;

    /**
     * Uses the action bar's custom view; if the bar has no custom view, getCustomView returns null
     * and findViewById throws.
     */
    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);

        View view = actionBar.getCustomView();
        TextView  title = view.findViewById(R.id.actionbar_title);
        title.setText("BT压测");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_test_connect);

        // Listeners go in before init so callbacks raised during or after init reach this
        // activity.
        mBluetoothHelper = new BluetoothHelper();
        mBluetoothHelper.setBTStateListener(mBTStateListener);
        mBluetoothHelper.setBTScanListener(mBTScanListener);
        mBluetoothHelper.setBTBoudListener(mBTBoudListener);
        mBluetoothHelper.setBTConnectListener(mBTConnectListener);
        mBluetoothHelper.init(this);

        mRecyclerPaired = findViewById(R.id.recycler_view_paired);
        mRecyclerUse = findViewById(R.id.recycler_view_use);
        mTvPairedDeviceTip = findViewById(R.id.tv_paired_device_tip);
        mTvUseDeviceTip = findViewById(R.id.tv_use_device_tip);
        btConnectBtn = findViewById(R.id.bt_conn_id);
        currentDeviceMac = findViewById(R.id.bt_address_id);
        btDisconnectBtn = findViewById(R.id.bt_disconn_id);

        //初始化已配对的适配器
        mRecyclerPaired.setNestedScrollingEnabled(false);
        mPairedAdapter = new SimpleAdapter();
        mRecyclerPaired.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerPaired.setAdapter(mPairedAdapter);
        mPairedAdapter.setItemClickListener(this);

        btStatusTV = findViewById(R.id.bt_status_id);

        //初始化空闲设备适配器
        mRecyclerUse.setNestedScrollingEnabled(false);
        mUseAdapter = new SimpleAdapter();
        mRecyclerUse.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerUse.setAdapter(mUseAdapter);
        mUseAdapter.setItemClickListener(this);

        sharedPreferences = getSharedPreferences(Constants.preferenceName, MODE_PRIVATE);
        btConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty address field stops here, so no lookup or timer is set up.
                if(android.text.TextUtils.isEmpty(currentDeviceMac.getText())) {
                    btStatusTV.setText("MAC地址不能为空");
                    return;
                }

                // Stops any running scan before the stress loop begins toggling connections.
                mBluetoothHelper.stopDiscovery();

                boolean isPared = false;
                List<BtItemBean> pairedItems = mPairedAdapter.getData();
                for(BtItemBean item: pairedItems) {
                    LogUtils.e("mPairedAdapter.getData()"+item.getBluetoothDevice().getAddress());
                    // The comparison lower-cases both sides, so "AA:BB:CC:DD:EE:FF" matches
                    // "aa:bb:cc:dd:ee:ff"; spaces are not trimmed here, so a trailing space means
                    // no match.
                    if(item.getBluetoothDevice().getAddress().toLowerCase().equals(currentDeviceMac.getText().toString().toLowerCase())) {
                        isPared = true;
                        // The paired entry matching the typed address replaces a device picked
                        // from a list before, so the test toggles the device whose address is typed.
                        bluetoothDevice = item.getBluetoothDevice();
                        break;
                    }
                }

                //已配对过
                if(isPared) {
                    // Reuses an existing task. A cancelled TimerTask cannot be scheduled again,
                    // which is why the stop paths set it back to null.
                    if(timerTask == null) {
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's own thread and reads bluetoothDevice at each
                                // tick, so a row click during a test changes the device being
                                // toggled.
                                if(mBluetoothHelper.isConnected(bluetoothDevice)) {
                                    mBluetoothHelper.disconnect(bluetoothDevice);
                                }else {
                                    mBluetoothHelper.connect(bluetoothDevice);
                                }
                            }
                        };
                    }

                    // A second press while a timer is running does not schedule another task, so
                    // ticks never stack; the first run comes after 1000 ms and repeats every 1000
                    // ms.
                    if(timer == null) {
                        timer = new Timer();
                        timer.schedule(timerTask,1000, 1000);
                    }
                    btStatusTV.setText("BT连接/断开压力测试...");
                }else {
                    // Only devices already listed as paired can be tested; an address seen only in
                    // the available list is refused.
                    btStatusTV.setText("请先配对经典蓝牙");
                }
            }
        });

        btDisconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(android.text.TextUtils.isEmpty(currentDeviceMac.getText())) {
                    btStatusTV.setText("MAC 地址不能为空");
                    return;
                }

                btStatusTV.setText("BT连接/断开压力测试已取消...");
                // Cancels and clears both objects so the next connect press builds a fresh task
                // and timer.
                if(timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }

                if(timer != null) {
                    // 取消定时任务
                    timer.cancel();
                    timer = null;
                }
            }
        });

        //获取已经配对的设备
        getBondedDevices();
        //获取已经连接的设备
        mBluetoothHelper.getConnectedDevices();
    }

    /**
     * Returns an empty string when the key is absent.
     */
    private String getStringInfoFromPres(String key) {
        return sharedPreferences.getString(key, "");
    }

    /**
     * commit writes the change synchronously before returning.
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

    @Override
    protected void onPause() {
        super.onPause();
        // Stops scanning while the screen is not in the foreground.
        mBluetoothHelper.stopDiscovery();
    }

    /**
     * Adds every bonded device to the paired list with state 2; a null or empty set adds nothing.
     */
    private void getBondedDevices() {
        Set<BluetoothDevice> blueDevices = mBluetoothHelper.getBondedDevices();
        if (blueDevices != null && blueDevices.size() > 0) {
            Iterator<BluetoothDevice> iterator = blueDevices.iterator();
            while (iterator.hasNext()) {
                addDevPaire(2, iterator.next());
            }
        }
    }

    /**
     * A device already listed, matched by address, only gets its device object replaced and keeps
     * its state; a new one is inserted at the top with the given state.
     */
    private void addDevPaire(int state, BluetoothDevice dev) {
        BtItemBean btItemBean = findItemByList(mPairedAdapter.getData(), dev);
        if (btItemBean != null) {
            btItemBean.setBluetoothDevice(dev);
        } else {
            btItemBean = createBluetoothItem(dev);
            btItemBean.setState(state);
            mPairedAdapter.add(0, btItemBean);
        }
        mPairedAdapter.notifyDataSetChanged();
    }

    /**
     * Linear search by exact, case-sensitive address; returns the first match, or null for a null
     * or empty list or a device with an empty address.
     */
    private BtItemBean findItemByList(List<BtItemBean> datas, BluetoothDevice dev) {
        if (datas == null || datas.size() < 1) {
            return null;
        }
        for (BtItemBean data : datas) {
            if (!TextUtils.isEmpty(dev.getAddress()) && dev.getAddress().equals(data.getBluetoothDevice().getAddress())) {
                return data;
            }
        }
        return null;
    }

    /**
     * Only the device is set; callers set the state when they need one.
     */
    private BtItemBean createBluetoothItem(BluetoothDevice device) {
        BtItemBean btItemBean = new BtItemBean();
        btItemBean.setBluetoothDevice(device);
        return btItemBean;
    }

    /**
     * STATE_ON shows the lists, reloads bonded devices, asks for 300 seconds of discoverability
     * and starts a scan; STATE_OFF hides and empties both lists. Other states are ignored.
     */
    private IBTStateListener mBTStateListener = new IBTStateListener() {
        @Override
        public void onStateChange(int state) {
            switch (state) {
                case BluetoothAdapter.STATE_ON: // 蓝牙已打开
                    Toast.makeText(BtTestConnectActivity.this, "蓝牙已打开", Toast.LENGTH_SHORT).show();
                    mTvPairedDeviceTip.setVisibility(View.VISIBLE);
                    mTvUseDeviceTip.setVisibility(View.VISIBLE);
                    mRecyclerPaired.setVisibility(View.VISIBLE);
                    mRecyclerUse.setVisibility(View.VISIBLE);
                    //获取已经配对的设备
                    getBondedDevices();
                    //设置手机可被搜索时间
                    mBluetoothHelper.setDiscoverableTimeout(300);
                    //搜索附近设备
                    mBluetoothHelper.startDiscovery();
                    break;
                case BluetoothAdapter.STATE_OFF: // 蓝牙已关闭
                    Toast.makeText(BtTestConnectActivity.this, "蓝牙已关闭", Toast.LENGTH_SHORT).show();
                    mTvPairedDeviceTip.setVisibility(View.GONE);
                    mTvUseDeviceTip.setVisibility(View.GONE);
                    mRecyclerPaired.setVisibility(View.GONE);
                    mRecyclerUse.setVisibility(View.GONE);
                    mPairedAdapter.clear();
                    mPairedAdapter.notifyDataSetChanged();
                    mUseAdapter.clear();
                    mUseAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    //搜索设备回调
    private IBTScanListener mBTScanListener = new IBTScanListener() {
        @Override
        public void onScanStart() {
        }

        @Override
        public void onScanStop(List<BluetoothDevice> deviceList) {
        }

        @Override
        public void onFindDevice(BluetoothDevice device) {
            // Bonded scan results go to the paired list with state 2, all others to the available
            // list.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                addDevPaire(2, device);
            } else {
                addDevUse(device);
            }
        }
    };

    /**
     * A new row gets state 2 if bonded, 1 if bonding, and no state otherwise; an existing row
     * keeps its state and only its device object is refreshed.
     */
    private void addDevUse(BluetoothDevice dev) {
        BtItemBean btItemBean = findItemByList(mUseAdapter.getData(), dev);
        if (btItemBean != null) {
            btItemBean.setBluetoothDevice(dev);
        } else {
            btItemBean = createBluetoothItem(dev);
            if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                btItemBean.setState(2);
            } else if (dev.getBondState() == BluetoothDevice.BOND_BONDING) {
                btItemBean.setState(1);
            }

            // Like the connect button, this match ignores case; it also trims spaces.
            if(dev.getAddress().trim().equalsIgnoreCase(currentDeviceMac.getText().toString().trim())) {
                btStatusTV.setText("已搜索到");
            }
            mUseAdapter.add(0, btItemBean);
        }
        mUseAdapter.notifyDataSetChanged();
    }

    /**
     * The device under test, shared by row clicks, the connect button and the timer task.
     */
    private BluetoothDevice bluetoothDevice;

    /**
     * Bonded moves the row to the paired list with state 2 and connects at once. Bonding marks it
     * 1 in the available list. Any other bond state moves it back with -1, and a toast appears
     * only if the row was at 1, meaning a pairing attempt just ended without a bond.
     */
    private IBTBoudListener mBTBoudListener = new IBTBoudListener() {
        @Override
        public void onBondStateChange(BluetoothDevice dev) {
            if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                paireDevStateChange(2, dev);
                mBluetoothHelper.connect(dev);//自动连接
            } else if (dev.getBondState() == BluetoothDevice.BOND_BONDING) {
                useDevStateChange(1, dev);
            } else {
                BtItemBean item = findItemByList(mUseAdapter.getData(), dev);
                if (item != null && item.getState() == 1) {
                    Toast.makeText(BtTestConnectActivity.this, "请确认配对设备已打开且在通信范围内", Toast.LENGTH_SHORT).show();
                }
                useDevStateChange(-1, dev);
            }
        }
    };

    /**
     * Moves a device into the paired list with the given state. A row still in the available list
     * is taken out and placed at the top of the paired list, replacing any paired row for the same
     * address. Otherwise the paired row is updated in place or created. Example: onConnected for a
     * device listed only as available moves it to paired with state 4.
     */
    private void paireDevStateChange(int state, BluetoothDevice dev) {
        BtItemBean useItemBean = findItemByList(mUseAdapter.getData(), dev);
        BtItemBean pairedItemBean = findItemByList(mPairedAdapter.getData(), dev);
        if (useItemBean != null) {
            useItemBean.setState(state);
            useItemBean.setBluetoothDevice(dev);
            mUseAdapter.remove(useItemBean);
            mUseAdapter.notifyDataSetChanged();
            if (pairedItemBean != null) {
                mPairedAdapter.remove(pairedItemBean);
            }
            mPairedAdapter.add(0, useItemBean);
        } else {
            if (pairedItemBean != null) {
                pairedItemBean.setState(state);
                pairedItemBean.setBluetoothDevice(dev);
            } else {
                pairedItemBean = createBluetoothItem(dev);
                pairedItemBean.setState(state);
                mPairedAdapter.add(0, pairedItemBean);
            }
        }
        mPairedAdapter.notifyDataSetChanged();
    }

    /**
     * Mirror of paireDevStateChange: a paired row moves to the top of the available list,
     * replacing any duplicate there; otherwise the available row is updated or created.
     */
    private void useDevStateChange(int state, BluetoothDevice dev) {
        BtItemBean useItemBean = findItemByList(mUseAdapter.getData(), dev);
        BtItemBean pairedItemBean = findItemByList(mPairedAdapter.getData(), dev);
        if (pairedItemBean != null) {
            pairedItemBean.setState(state);
            pairedItemBean.setBluetoothDevice(dev);
            mPairedAdapter.remove(pairedItemBean);
            mPairedAdapter.notifyDataSetChanged();
            if (useItemBean != null) {
                mUseAdapter.remove(useItemBean);
            }
            mUseAdapter.add(0, pairedItemBean);
        } else {
            if (useItemBean != null) {
                useItemBean.setState(state);
                useItemBean.setBluetoothDevice(dev);
            } else {
                useItemBean = createBluetoothItem(dev);
                useItemBean.setState(state);
                mUseAdapter.add(0, useItemBean);
            }
        }
        mUseAdapter.notifyDataSetChanged();
    }

    /**
     * Each connection event passes a fixed state through paireDevStateChange, so the device ends
     * up in the paired list: connecting 3, connected 4, disconnecting 5, disconnected 6.
     */
    private IBTConnectListener mBTConnectListener = new IBTConnectListener() {
        @Override
        public void onConnecting(BluetoothDevice bluetoothDevice) {
            paireDevStateChange(3, bluetoothDevice);
        }

        @Override
        public void onConnected(BluetoothDevice bluetoothDevice) {
            paireDevStateChange(4, bluetoothDevice);
        }

        @Override
        public void onDisConnecting(BluetoothDevice bluetoothDevice) {
            paireDevStateChange(5, bluetoothDevice);
        }

        @Override
        public void onDisConnect(BluetoothDevice bluetoothDevice) {
            paireDevStateChange(6, bluetoothDevice);
        }

        // A null or empty list changes nothing. Devices that report connected get state 4. An
        // existing row that reports not connected becomes 6 unless it already holds 4, which it
        // keeps; a new row becomes 6.
        @Override
        public void onConnectedDevice(List<BluetoothDevice> deviceList) {
            if (deviceList == null || deviceList.size() < 1) {
                return;
            } else {
                for (BluetoothDevice device : deviceList) {
                    BtItemBean pairedItem = findItemByList(mPairedAdapter.getData(), device);
                    if (pairedItem != null) {
                        pairedItem.setBluetoothDevice(device);
                        if (mBluetoothHelper.isConnected(device)) {
                            pairedItem.setState(4);
                        } else if (pairedItem.getState() != 4) {
                            pairedItem.setState(6);
                        }
                    } else {
                        pairedItem = createBluetoothItem(device);
                        if (mBluetoothHelper.isConnected(device)) {
                            pairedItem.setState(4);
                        } else {
                            pairedItem.setState(6);
                        }
                        mPairedAdapter.add(0, pairedItem);
                    }
                }
                mPairedAdapter.notifyDataSetChanged();
            }
        }
    };


    /**
     * Both stay null while no stress test is running.
     */
    private Timer timer = null;
    private TimerTask timerTask;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The task and timer are cancelled before the listeners are removed and the helper
        // destroyed, so no tick calls the helper after destroy.
        if(timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        if(timer != null) {
            timer.cancel();
            timer = null;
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
     * Only selects the device and fills the address field; the test still starts from the connect
     * button.
     */
    @Override
    public void connectDevice(BtItemBean btItemBean) {
        bluetoothDevice = btItemBean.getBluetoothDevice();
        currentDeviceMac.setText(btItemBean.getBluetoothDevice().getAddress());
    }

    @Override
    public void disconnectDevice(BtItemBean btItemBean) {

    }

    /**
     * Same selection as connectDevice, with the address logged first; the target changes even
     * while a test is running.
     */
    private void onClickItem(BtItemBean btItemBean) {
        LogUtils.e("onClickItem---"+btItemBean.getBluetoothDevice().getAddress());
        currentDeviceMac.setText(btItemBean.getBluetoothDevice().getAddress());
        bluetoothDevice = btItemBean.getBluetoothDevice();

        btItemBean.getState();
    }
}
