/*
 * Lets the user scan for BLE devices, pick one, and connect or disconnect it through the shared
 * BleUtils helper. Scan results arrive in onBleFindDevice, which skips devices with no name and
 * hands the rest to BTDevListAdapter; the adapter drops repeated addresses. Tapping a row copies
 * its address into the MAC field and passes that row's advertisement bytes to
 * Constants.savePidFromAdv. Connect validates the address, requests a connection with this
 * activity as the callback, and saves the uppercased address under SEL_BLE_MAC, where the battery
 * and name screens read it back. Connection status text reaches the label through zgmBleStatus.
 */
package com.talrator.autotest.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.CommonHelper.BleUtils;
import com.talrator.autotest.CommonHelper.BtDevice;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;

import java.util.ArrayList;
import java.util.List;

public class BLEDeviceScanActivity extends BaseActivity implements BleUtils.BleConnectCallback, BleUtils.BleScanResultCallback {

    private EditText macAddressET;
    private Button connectBtn;
    private Button disconnectBtn;
    private EditText gattStatusTV;
    private ListView deviceLV;
    private Button scanBtn;

    private BleUtils bleUtils;

    private BTDevListAdapter btDevListAdapter;

    private SharedPreferences sharedPreferences;

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        View customView = actionBar.getCustomView();
        TextView titleTV = customView.findViewById(R.id.actionbar_title);
        titleTV.setText("BLE Connect");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan_ble);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);

        initView();

        initListener();

        initData();
    }

    private void initView() {

        deviceLV = findViewById(R.id.list_btdev_id);
        btDevListAdapter = new BTDevListAdapter();
        deviceLV.setAdapter(btDevListAdapter);

        gattStatusTV = findViewById(R.id.gatt_status_id);
        scanBtn = findViewById(R.id.ble_scan_id);
        connectBtn = findViewById(R.id.ble_connect_id);
        disconnectBtn = findViewById(R.id.ble_disconnect_id);
        macAddressET = findViewById(R.id.device_mac_id);
    }

    private void initListener() {
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any running scan is stopped and the old rows cleared before a new scan starts,
                // so the list only shows results from the latest scan.
                stopSearch();
                btDevListAdapter.clear();
                // Passing this activity makes it the BleScanResultCallback, so results come back
                // through onBleFindDevice.
                bleUtils.startBleScan(BLEDeviceScanActivity.this);

            }
        });

        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(macAddressET.getText())) {
                    Toast.makeText(BLEDeviceScanActivity.this, "设备地址不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // checkBluetoothAddress accepts only uppercase hex in the form XX:XX:XX:XX:XX:XX,
                // so the text is uppercased first; this lets lowercase input pass.
                if (!BluetoothAdapter.checkBluetoothAddress(macAddressET.getText().toString().toUpperCase())) {
                    Toast.makeText(BLEDeviceScanActivity.this, "请填入有效的mac地址", Toast.LENGTH_SHORT).show();
                    return;
                }
                bleUtils.requestBleConnect(macAddressET.getText().toString(),BLEDeviceScanActivity.this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The address is stored uppercased so the getRemoteDevice calls in the other
                // screens receive a valid address.
                editor.putString("SEL_BLE_MAC",macAddressET.getText().toString().toUpperCase());
                // commit writes synchronously, so the address is stored before any other screen is
                // opened to read it.
                editor.commit();
            }
        });

        disconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is set to "disconnected" straight after the request, without waiting
                // for a status callback.
                bleUtils.disconnectBle();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gattStatusTV.setText("已断开");
                    }
                });

            }
        });
        deviceLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's own list, which is the same list the ListView
                // shows.
                macAddressET.setText(btDevListAdapter.getData().get(position).device.getAddress());
                // Every entry added by onBleFindDevice has bttype 1, so for rows from this screen
                // the advertisement bytes are always saved.
                if(btDevListAdapter.getData().get(position).bttype == 1){
                    Constants.savePidFromAdv(btDevListAdapter.getData().get(position).adv_bytes,BLEDeviceScanActivity.this);
                }

            }
        });

    }

    /**
     * Also re-enables the scan button and stops any scan in progress; the scan button calls it
     * before starting a new scan.
     */
    private void stopSearch() {
        scanBtn.setEnabled(true);
        bleUtils.stopBleScan();
    }

    /**
     * Works the same way as in the battery and name screens but only updates the status label,
     * since connect and disconnect stay usable in every state.
     */
    private void initData() {
        bleUtils = BleUtils.getInstance(this);
        macAddressET.setText(sharedPreferences.getString("SEL_BLE_MAC",""));

        if (!TextUtils.isEmpty(macAddressET.getText().toString())) {
            BluetoothDevice bluetoothDevice = bleUtils.getAdapter().getRemoteDevice(macAddressET.getText().toString());
            int connectState = BluetoothProfile.STATE_DISCONNECTED;
            if (bluetoothDevice != null) {
                connectState = bleUtils.getConnectState(bluetoothDevice);
            }
            if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
                //已断开
                gattStatusTV.setText("已断开连接");
            }
            if (connectState == BluetoothProfile.STATE_CONNECTED) {
                //已连接
                gattStatusTV.setText("已连接");
            }
            if (connectState == BluetoothProfile.STATE_CONNECTING) {
                //链接中
                gattStatusTV.setText("连接中");
            }
            if (connectState == BluetoothProfile.STATE_DISCONNECTING) {
                //断开中
                gattStatusTV.setText("断开中");
            }
        }else{
            gattStatusTV.setText("没有需要连接的设备");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Holds the scanned BtDevice entries in arrival order and renders each one as name, address
     * and type.
     */
    private class BTDevListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;
        private ArrayList<BtDevice> itemInfos;


        public BTDevListAdapter() {
            super();
            itemInfos = new ArrayList<>();
            mInflator = BLEDeviceScanActivity.this.getLayoutInflater();
        }

        /**
         * Each new entry is compared by address against the existing entries, so repeated
         * advertisements from the same device add no second row; the check is a linear search over
         * the list.
         */
        public void addItem(BtDevice itemInfo) {
            for (BtDevice btDevice : itemInfos) {
                if (btDevice.device.getAddress().equals(itemInfo.device.getAddress()))
                    return;
            }
            itemInfos.add(itemInfo);
            notifyDataSetChanged();
        }

        public void clear() {
            itemInfos.clear();
            notifyDataSetChanged();
        }

        /**
         * Unlike addItem, this adds entries without checking for duplicate addresses.
         */
        public void addNewData(ArrayList<BtDevice> data) {
            itemInfos.addAll(data);
            notifyDataSetChanged();
        }

        /**
         * The caller's list replaces the adapter's list itself, so later changes the caller makes
         * to that list show up in the adapter.
         */
        public void setNewData(ArrayList<BtDevice> data) {
            itemInfos = data;
            notifyDataSetChanged();
        }

        public ArrayList<BtDevice> getData() {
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
            // The position doubles as the row id, so ids shift when the list is cleared and
            // refilled.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder viewHolder;
            // A new row is inflated only when no recycled view is available; recycled views reuse
            // their ViewHolder from the tag, which avoids repeated findViewById calls.
            if (view == null) {
                view = mInflator.inflate(R.layout.list_btdev_item, null);
                viewHolder = new ViewHolder();
                viewHolder.itemName = view.findViewById(R.id.bt_dev_name_id);
                viewHolder.itemMac = view.findViewById(R.id.bt_dev_mac_id);
                viewHolder.itemType = view.findViewById(R.id.bt_dev_type_id);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.itemName.setText(itemInfos.get(i).device.getName());
            viewHolder.itemMac.setText(itemInfos.get(i).device.getAddress());
            // Type 0 is labelled as classic Bluetooth and every other value as Ble.
            viewHolder.itemType.setText(itemInfos.get(i).bttype == 0 ? "经典蓝牙" : "Ble");
            return view;
        }
    }

    private static class ViewHolder {
        TextView itemName;
        TextView itemMac;
        TextView itemType;
    }

    @Override
    public void onBleFindDevice(List<BluetoothDevice> bluetoothDevices, List<Integer> rssiList,List<byte[]> scanRecords) {
        // The three lists are read in parallel by index, so rssiList and scanRecords must be at
        // least as long as bluetoothDevices.
        for (int i = 0; i < bluetoothDevices.size(); i++) {
            String bleName = bluetoothDevices.get(i).getName();
            // Devices with a null or empty name are skipped and never appear in the list.
            if (!TextUtils.isEmpty(bleName)) {
                // Type 1 marks the entry as BLE, which the row click uses to decide whether to
                // save the advertisement bytes.
                BtDevice btDevice = new BtDevice(bluetoothDevices.get(i),rssiList.get(i),1,scanRecords.get(i));
                btDevListAdapter.addItem(btDevice);
            }

        }
    }

    @Override
    public void zgmBleStatus(String status) {
        // Status may arrive on a Bluetooth callback thread, so the label update is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gattStatusTV.setText(status);
            }
        });
    }

    @Override
    public void onBleScanError(int errorCode) {

    }

    @Override
    public void zgmOnCharacteristicChanged(byte[] data) {

    }

    @Override
    public void zgmOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void zgmOnMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

}
