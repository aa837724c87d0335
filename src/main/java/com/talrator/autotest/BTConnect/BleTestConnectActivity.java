/*
 * Runs a Bluetooth LE connect/disconnect stress test against one device address typed into the
 * screen or restored from saved preferences. The connect button checks the address, clears the
 * cancel flag and opens a GATT connection through requestConnect. The GATT callback then drives a
 * loop: once connected it waits 100 ms and disconnects, and after a normal disconnect it closes
 * the handle and reconnects 100 ms later until the flag is set again. The disconnect button and
 * onDestroy set the flag and disconnect, so the next disconnect callback ends the loop instead of
 * restarting it.
 */
package com.talrator.autotest.BTConnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;

import java.text.SimpleDateFormat;

public class BleTestConnectActivity  extends BaseActivity {
    private EditText btAddressET;
    private EditText operationLogTV;
    private Button btConnectBtn;
    private Button btDisconnectBtn;
    private SharedPreferences sharedPreferences;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBtAdapter;
    /**
     * Handle for the current connection attempt; requestConnect replaces it, and close() and the
     * disconnect callback set it to null.
     */
    private BluetoothGatt bluetoothGatt;
    private String mDeviceAddress;
    private SimpleDateFormat format = new  SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS"); //设置时间输出格式
    /**
     * Starts true, so the connection opened at startup by initData runs one connect/disconnect
     * round without looping; only the connect button clears it.
     */
    private boolean isCancelFlag = true;//已取消标志

    @Override
    protected void setAcktionBar(ActionBar actionBar){
        super.setAcktionBar(actionBar);
        TextView textView = actionBar.getCustomView().findViewById(R.id.actionbar_title);
        textView.setText("BLE压测");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_test_connect);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);

        initView();
        initListener();
        initData();
    }

    private void initView(){
        btAddressET = findViewById(R.id.bt_address_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);
        btConnectBtn = findViewById(R.id.bt_conn_id);
        btDisconnectBtn = findViewById(R.id.bt_disconn_id);
    }

    private void initListener(){
        btConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(btAddressET.getText())){
                    operationLogTV.setText("MAC 地址不能为空");
                    return;
                }
                // checkBluetoothAddress requires upper-case hex, so input such as
                // aa:bb:cc:dd:ee:ff is upper-cased before the check and then passes.
                if (!BluetoothAdapter.checkBluetoothAddress(btAddressET.getText().toString().toUpperCase())) {
                    operationLogTV.setText("请填入有效的mac地址");
                    return;
                }
                // Cleared before connecting so that the first disconnect callback already
                // schedules a reconnect.
                isCancelFlag = false;
                requestConnect(btAddressET.getText().toString());
                operationLogTV.setText("BLE连接/断开压力测试...");
            }
        });

        btDisconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(btAddressET.getText())){
                    operationLogTV.setText("MAC 地址不能为空");
                    return;
                }
                // Set before disconnecting so the resulting STATE_DISCONNECTED callback closes the
                // handle without starting another round.
                isCancelFlag = true;
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                }
                operationLogTV.setText("BLE连接/断开压力测试已取消...");
            }
        });

    }
    private void initData() {
        // Restores the address saved under SEL_BLE_MAC; when none is saved the field stays empty
        // and no connection is started.
        btAddressET.setText(sharedPreferences.getString("SEL_BLE_MAC", ""));

        if (TextUtils.isEmpty(btAddressET.getText().toString())) {
            operationLogTV.setText("请先连接设备");
        } else {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter = bluetoothManager.getAdapter();
            requestConnect(btAddressET.getText().toString());
        }

    }

    /**
     * Releases the GATT client and nulls the field so later null checks see no open connection.
     */
    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Returns true only when connectGatt produced a handle, and false for an address that fails
     * validation; the connection result itself arrives later in mGattCallback.
     */
    private boolean requestConnect(String address) {
        // the adapter is not set up yet when no address was saved at start
        if (mBtAdapter == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter = bluetoothManager.getAdapter();
        }
        // getRemoteDevice only accepts upper-case hex addresses and throws
        // IllegalArgumentException on a malformed one, so lower-case input is normalised here and
        // a malformed address (e.g. one edited during a test) is refused.
        mDeviceAddress = address.toUpperCase();
        if (!BluetoothAdapter.checkBluetoothAddress(mDeviceAddress)) {
            return false;
        }
        BluetoothDevice device = mBtAdapter.getRemoteDevice(mDeviceAddress);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }

        close();

        // autoConnect is false, so this is a direct connection attempt; from Android M on the
        // transport is forced to LE so a dual-mode device is not reached over classic Bluetooth.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(this, false, mGattCallback);
        } else {
            bluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        return bluetoothGatt != null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Raised before disconnecting so the disconnect callback does not reconnect on a destroyed
        // activity.
        isCancelFlag = true;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        close();
    }


    /**
     * Holds all test logic in onConnectionStateChange; the other overrides only call super because
     * no services or characteristics are used.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // One cycle is connect, wait 100 ms, disconnect, close, wait 100 ms, connect again;
            // the sleeps block the callback thread, not the UI.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.e("onConnectionStateChange---STATE_CONNECTED，status " + status + "newState " + newState);
                try {
                    Thread.sleep(100);
                    gatt.disconnect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtils.e("onConnectionStateChange---STATE_DISCONNECTED，status " + status + "newState " + newState);
                // On status 133 the loop ends here: the code is shown and no reconnect is
                // scheduled.
                if (status == 133) {
                    // callbacks arrive off the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            operationLogTV.setText("设备断开，错误码："+ status);
                        }
                    });

                } else {
                    // Closing and clearing the handle before reconnecting keeps only one GATT
                    // client open per cycle.
                    gatt.close();
                    bluetoothGatt = null;
                    if (!isCancelFlag) {
                        try {
                            Thread.sleep(100);
                            // Uses the current text of the address field, so the next round
                            // targets whatever address is shown at that moment.
                            requestConnect(btAddressET.getText().toString());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else {
                // Intermediate states such as connecting or disconnecting are only logged and do
                // not affect the loop.
                LogUtils.e("onConnectionStateChange---，status " + status + "newState " + newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }


    };


}
