/*
 * Renames a connected BLE device by writing a name frame through the shared BleUtils helper.
 * onCreate binds the views, sets the click listener and runs initData. initData loads BleUtils,
 * restores the address saved under SEL_BLE_MAC and enables the button only if that device is
 * connected. A click checks the name field; setDeviceName then builds the frame on a new worker
 * thread and sends it with this activity as the callback. Success is shown only when
 * zgmOnCharacteristicChanged receives one exact reply frame; all other replies are ignored.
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

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

public class BLEDeviceNameActivity extends BaseActivity implements BleUtils.BleConnectCallback {

    private EditText macAddressET;
    private EditText ResultTV;
    private EditText gattStatusTV;
    private EditText operationLogTV;
    private EditText nameET;

    private Button btChangeNameBtn;
    private BleUtils bleUtils;

    private SharedPreferences sharedPreferences;

    /**
     * Formats the timestamp in front of each log entry; it is only used on the UI thread.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        View customView = actionBar.getCustomView();
        TextView titleTV = customView.findViewById(R.id.actionbar_title);
        titleTV.setText("Device Name");
    }

    /**
     * Posts the enable state to the UI thread so it is safe to call from initData or any callback.
     */
    private void setButtonStatus(boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btChangeNameBtn.setEnabled(enable);
            }
        });

    }

    /**
     * Builds the rename frame from the name field and sends it off the UI thread; it re-checks the
     * name and reports an empty one through runOnUiThread.
     */
    private void setDeviceName() {
        if (TextUtils.isEmpty(nameET.getText().toString())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResultTV.setText("请填入新名字");
                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  please input new name");
                    LogUtils.saveLog(BLEDeviceNameActivity.this, true, false, System.currentTimeMillis(), "please input new name");
                }
            });
            return;
        }
        // Frame building and sending run on a new thread each time, so several quick clicks start
        // several independent sends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Encoding to UTF-8 means the length limit counts bytes, not characters; for
                    // example, a two-character Chinese name is 6 bytes.
                    byte[] nameTemp = nameET.getText().toString().getBytes("utf-8");
                    byte[] nameSend;
                    // names longer than 16 bytes are cut to their first 16 bytes
                    if (nameTemp.length > 16) {
                        // Here 0x13 equals 3 + 16 and 0x10 equals 16, which are the same header
                        // values the else branch would compute for a 16-byte name.
                        nameSend = new byte[]{(byte) 0xaa, 0x15, 0x13, 0x00, (byte) 0xc1, 0x10, nameTemp[0], nameTemp[1], nameTemp[2],
                                nameTemp[3], nameTemp[4], nameTemp[5], nameTemp[6], nameTemp[7], nameTemp[8],
                                nameTemp[9], nameTemp[10], nameTemp[11], nameTemp[12], nameTemp[13], nameTemp[14], nameTemp[15]
                        };
                    } else {
                        // Frame length is the 6 header bytes plus the name bytes; for "Test" (4
                        // bytes) this gives 10 bytes.
                        nameSend = new byte[6 + nameTemp.length];
                        // The third byte is 3 plus the name length and the sixth byte is the name
                        // length; for "Test" that gives 7 and 4. Because this branch only takes
                        // names of at most 16 bytes, the casts never overflow.
                        byte[] headSend = new byte[]{(byte) 0xaa, 0x15, (byte) (3 + nameTemp.length), 0x00, (byte) 0xc1, (byte) nameTemp.length};
                        // The header is copied first and the name follows at offset 6, so the two
                        // copies fill the array exactly.
                        System.arraycopy(headSend, 0, nameSend, 0, 6);
                        System.arraycopy(nameTemp, 0, nameSend, 6, nameTemp.length);
                    }

                    // The device's answer comes back through zgmOnCharacteristicChanged, not from
                    // this call.
                    bleUtils.sendData(nameSend, BLEDeviceNameActivity.this);
                } catch (UnsupportedEncodingException e) {

                }
            }
        }).start();
    }

    /**
     * The order matters: initView must run before initListener and initData because both use the
     * bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_name);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);

        initView();
        initListener();
        initData();

    }

    private void initView() {
        macAddressET = findViewById(R.id.bt_address_id);
        ResultTV = findViewById(R.id.stereo_result_id);
        gattStatusTV = findViewById(R.id.gatt_status_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);

        btChangeNameBtn = findViewById(R.id.get_battery_id);
        nameET = findViewById(R.id.bt_new_name_id);
    }

    private void initListener() {
        btChangeNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The name is checked on the UI thread before setDeviceName starts its worker
                // thread, so an empty name never starts a thread from this path.
                if (TextUtils.isEmpty(nameET.getText().toString())) {
                    ResultTV.setText("请填入新名字");
                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  please input new name");
                    LogUtils.saveLog(BLEDeviceNameActivity.this, true, false, System.currentTimeMillis(), "please input new name");
                    return;
                }
                setDeviceName();
            }

        });

    }

    private void initData() {
        bleUtils = BleUtils.getInstance(this);

        // Defaults to an empty string when no device was saved, which leads to the else branch
        // with the button disabled.
        macAddressET.setText(sharedPreferences.getString("SEL_BLE_MAC", ""));
        if (!TextUtils.isEmpty(macAddressET.getText().toString())) {
            BluetoothDevice bluetoothDevice = bleUtils.getAdapter().getRemoteDevice(macAddressET.getText().toString());
            int connectState = BluetoothProfile.STATE_DISCONNECTED;
            if (bluetoothDevice != null) {
                connectState = bleUtils.getConnectState(bluetoothDevice);
            }
            // At most one of these checks matches; only STATE_CONNECTED enables the rename button.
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
        } else {
            gattStatusTV.setText("请先连接设备");
            setButtonStatus(false);
        }

    }

    @Override
    public void zgmBleStatus(String status) {
        ResultTV.setText(status);
    }

    @Override
    public void zgmOnCharacteristicChanged(byte[] data) {
        // Success requires an exact match of the whole frame's hex text, so any extra byte or a
        // different letter case is ignored.
        if (Constants.encodeHexStr(data).equals("aa00021500")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResultTV.setText("修改成功");
                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  device name modified successfully");
                    LogUtils.saveLog(BLEDeviceNameActivity.this, true, true, System.currentTimeMillis(), "device name modified successfully");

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


}
