/*
 * Reads a BLE device's battery level through the shared BleUtils helper and shows it on screen.
 * onCreate binds the views, sets the click listener and then runs initData. initData is where
 * bleUtils is assigned; it also restores the address saved under SEL_BLE_MAC and enables the
 * button only when that device reports STATE_CONNECTED. A click sends a fixed request frame with
 * this activity as the callback. zgmOnCharacteristicChanged later picks the level out of the
 * device's reply and posts it to the result and log fields on the UI thread.
 */
package com.talrator.autotest.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.BleUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;

import java.text.SimpleDateFormat;

public class BLEDeviceBatteryActivity extends BaseActivity implements BleUtils.BleConnectCallback{

    private EditText macAddressET;
    private EditText ResultTV;
    private EditText gattStatusTV;
    private EditText operationLogTV;

    private Button btBatteryBtn;
    private BleUtils bleUtils;

    private SharedPreferences sharedPreferences;

    /**
     * Produces the millisecond timestamp in front of each log entry; it is only used inside
     * runOnUiThread blocks, so it is never shared across threads.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);

        initView();
        initListener();
        initData();
    }

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        View customView = actionBar.getCustomView();
        TextView titleTV = customView.findViewById(R.id.actionbar_title);
        titleTV.setText("Battery");

    }

    private void initView() {
        macAddressET = findViewById(R.id.bt_address_id);
        ResultTV = findViewById(R.id.stereo_result_id);
        gattStatusTV = findViewById(R.id.gatt_status_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);

        btBatteryBtn = findViewById(R.id.bt_battery_id);
    }

    private void initListener() {

        btBatteryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.e("btBatteryBtn--");

                // Guards against an empty address field, showing a message that the MAC address
                // cannot be empty; the button itself is enabled only when initData found the saved
                // device connected.
                if (TextUtils.isEmpty(macAddressET.getText())) {
                    ResultTV.setText("MAC 地址不能为空");
                    return;
                }
                // Fixed five-byte request sent as-is; the answer does not come back from sendData
                // but arrives later through zgmOnCharacteristicChanged.
                byte[] sendData = {(byte) 0xaa, 0x13, 0x02, 0x00, 0x44};
                // Passing this activity registers it as the BleConnectCallback that receives the
                // reply and status text.
                bleUtils.sendData(sendData,BLEDeviceBatteryActivity.this);

            }
        });

    }

    private void initData() {
        bleUtils = BleUtils.getInstance(this);

        // Defaults to an empty string when nothing was saved, which sends control to the else
        // branch below.
        macAddressET.setText(sharedPreferences.getString("SEL_BLE_MAC",""));
        if (!TextUtils.isEmpty(macAddressET.getText().toString())) {
            // The scan screen validates and uppercases the address before saving it;
            // getRemoteDevice throws IllegalArgumentException on a malformed address.
            BluetoothDevice bluetoothDevice = bleUtils.getAdapter().getRemoteDevice(macAddressET.getText().toString());
            // Starts as disconnected so a null device is treated as not connected.
            int connectState = BluetoothProfile.STATE_DISCONNECTED;
            if (bluetoothDevice != null) {
                connectState = bleUtils.getConnectState(bluetoothDevice);
            }
            // At most one of these four checks matches; any other state leaves the label and
            // button as the layout set them.
            if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
                //已断开
                gattStatusTV.setText("已断开连接");
                setButtonStatus(false);
            }
            if (connectState == BluetoothProfile.STATE_CONNECTED) {
                //已连接
                gattStatusTV.setText("已连接");
                setButtonStatus(true);
            }
            if (connectState == BluetoothProfile.STATE_CONNECTING) {
                //链接中
                gattStatusTV.setText("连接中");
                setButtonStatus(false);
            }
            if (connectState == BluetoothProfile.STATE_DISCONNECTING) {
                //断开中
                gattStatusTV.setText("断开中");
                setButtonStatus(false);
            }
        }else{
            gattStatusTV.setText("请先连接设备");
            setButtonStatus(false);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void zgmBleStatus(String status) {
        ResultTV.setText(status);
    }

    @Override
    public void zgmOnCharacteristicChanged(byte[] data) {
        // The payload is turned into hex text so it can be matched against a hex pattern.
        String receiveData = Constants.encodeHexStr(data);
        LogUtils.e("receiveData = " + receiveData);
        // Matches the pattern anywhere in the hex text, not only at the start of the frame.
        if (receiveData.contains("aa12")) {
            // The level is taken from the last byte and captured before the work is posted to the
            // UI thread.
            byte level = data[data.length - 1];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Masking with 0x7F drops the top bit and keeps 0 to 127; for example, byte
                    // 0xE4 (-28 as a signed byte) gives 0x64, shown as 100%.
                    ResultTV.setText("battery level " +  (level & 0x7F) + "%");
                    operationLogTV.setText(format.format(System.currentTimeMillis())+ "  battery level " +  (level & 0x7F) + "%");
                    LogUtils.saveLog(BLEDeviceBatteryActivity.this,true,false,System.currentTimeMillis(),"battery level " +  (level & 0x7F) + "%");
                }
            });
        }

    }


    @Override
    public void zgmOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void zgmOnMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }
    /**
     * Posts to the UI thread, so initData or any callback thread can call it.
     */
    private void setButtonStatus(boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btBatteryBtn.setEnabled(enable);
            }
        });

    }


}
