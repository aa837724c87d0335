/*
 * Runs a GATT connect/disconnect stress loop against one Bluetooth address. onCreate wires the
 * views and loads the saved address, initData opens a first connection, and the connect button
 * clears isCancelFlag to start the loop. Each cycle goes through requestConnect and connectGatt,
 * then a CONNECTED callback that waits 100 ms and disconnects, then a DISCONNECTED callback that
 * closes the handle, waits 100 ms and calls requestConnect again. The cycle repeats while
 * isCancelFlag is false. bluetoothGatt and isCancelFlag are shared between the UI thread, which
 * sets them from the buttons and onDestroy, and the GATT callback thread, which reads and clears
 * them.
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

public class GattTestConnectActivity extends BaseActivity {
    private SharedPreferences sharedPreferences;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private EditText btAddressET;
    private EditText operationLogTV;        // 操作日志
    private Button btConnectBtn;
    private Button btDisconnectBtn;
    /**
     * True stops the loop at the next disconnect. It starts true, so the connection made by
     * initData runs a single connect/disconnect cycle and then halts until the connect button
     * clears it.
     */
    private boolean isCancelFlag = true;

    @Override
    protected void setAcktionBar(ActionBar mActionBar) {
        super.setAcktionBar(mActionBar);
        // Relies on the custom view installed by the base class containing an actionbar_title
        // view.
        View view = mActionBar.getCustomView();
        TextView textView = view.findViewById(R.id.actionbar_title);
        textView.setText("GATT压测");
    }

    /**
     * Posts to the UI thread so it can be called from GATT callbacks; the buttons are always set
     * opposite, so exactly one is enabled.
     */
    private void setButtonStatus(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btConnectBtn.setEnabled(enable);
                btDisconnectBtn.setEnabled(!enable);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatt_test_connect);
        sharedPreferences = this.getSharedPreferences(Constants.preferenceName, this.MODE_PRIVATE);
        // Must run before initListener and initData, which dereference the view fields filled
        // here.
        initView();
        initListener();
        initData();
    }

    private void initView() {
        btAddressET = findViewById(R.id.bt_address_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);
        btConnectBtn = findViewById(R.id.bt_conn_id);
        btDisconnectBtn = findViewById(R.id.bt_disconn_id);
    }

    private void initListener() {
        // 开始测试
        btConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(btAddressET.getText())) {
                    operationLogTV.setText("MAC 地址不能为空");
                    return;
                }
                // The address is checked in upper case, matching how requestConnect normalizes it,
                // so lower-case hex input passes.
                if (!BluetoothAdapter.checkBluetoothAddress(btAddressET.getText().toString().toUpperCase())) {
                    operationLogTV.setText("请填入有效的mac地址");
                    return;
                }
                // Cleared before connecting so the disconnect that follows the first connection
                // triggers a reconnect.
                isCancelFlag = false;
                requestConnect(btAddressET.getText().toString());
                operationLogTV.setText("GATT连接/断开压力测试...");
            }
        });

        // 取消测试
        btDisconnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(btAddressET.getText())) {
                    operationLogTV.setText("MAC 地址不能为空");
                    return;
                }
                // Set before disconnect so the resulting DISCONNECTED callback closes the handle
                // without reconnecting. If cancel lands during the 100 ms wait after a close, the
                // reconnect already decided still runs, and the loop stops after that cycle.
                isCancelFlag = true;
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                }
                operationLogTV.setText("GATT连接/断开压力测试已取消...");
            }
        });
    }

    /**
     * Fetched lazily in requestConnect when initData returned early because no address was saved.
     */
    private BluetoothAdapter mBtAdapter;
    private String mDeviceAddress;
    /**
     * Current client handle: null before the first connect and after each close, and read and
     * replaced from both the UI thread and the callback thread.
     */
    private BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;

    private void initData() {
        // Prefills the address stored under SEL_BT_MAC; with none stored, no connection is
        // attempted until the connect button is pressed.
        btAddressET.setText(sharedPreferences.getString("SEL_BT_MAC", ""));
        if (TextUtils.isEmpty(btAddressET.getText().toString())) {
            operationLogTV.setText("请先连接设备");
            return;
        }
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();
        requestConnect(btAddressET.getText().toString());
    }

    /**
     * One callback instance serves every connection the loop opens.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Called on a Binder thread rather than the UI thread, so UI updates go through
        // runOnUiThread and the sleeps delay callback delivery, not the UI.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            LogUtils.e("onConnectionStateChange---status = " + status + "newState = " + newState);
            super.onConnectionStateChange(gatt, status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 连接成功后立即断开，循环压测
                try {
                    // Holds the link for about 100 ms before disconnecting; the DISCONNECTED event
                    // then arrives in a later call of this method.
                    Thread.sleep(100);
                    gatt.disconnect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On status 133 the handle is neither closed nor cleared and no reconnect follows,
                // so the loop stops. The next start closes it in requestConnect, or onDestroy does.
                if (status == 133) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            operationLogTV.setText("设备断开，错误码：" + status);
                        }
                    });
                } else {
                    // Closing releases this client; the field is nulled so the next requestConnect
                    // skips disconnecting and closing an already closed handle.
                    gatt.close();
                    bluetoothGatt = null;
                    // For example, with isCancelFlag false, a status-0 disconnect leads here,
                    // waits 100 ms and opens the next connection using the field's current text.
                    if (!isCancelFlag) {
                        // 重新开始连接
                        try {
                            Thread.sleep(100);
                            requestConnect(btAddressET.getText().toString());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // This and the remaining overrides only call the base class; the test exercises connection
        // state changes alone.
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

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

    };

    /**
     * Clears the field after closing so later null checks see no live connection.
     */
    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Returns false when the address is malformed (e.g. edited during a test), which
     * getRemoteDevice would throw on, or when connectGatt returns null. The address is upper-cased
     * because getRemoteDevice rejects lower-case hex digits.
     */
    private boolean requestConnect(String address) {
        mDeviceAddress = address.toUpperCase();
        if (!BluetoothAdapter.checkBluetoothAddress(mDeviceAddress)) {
            return false;
        }

        if (mBtAdapter == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter = bluetoothManager.getAdapter();
        }

        final BluetoothDevice bluetoothDevice = mBtAdapter.getRemoteDevice(mDeviceAddress);

        // Any previous handle, such as one left open after status 133, is disconnected and closed
        // first, so the field holds one handle at a time.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }

        close();

        // The overload taking a transport exists from API 23, and there it forces BR/EDR (classic)
        // transport; older releases use the platform default. autoConnect is false in both
        // branches, requesting a direct connection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LogUtils.e("requestConnect--1");
            bluetoothGatt = bluetoothDevice.connectGatt(GattTestConnectActivity.this, false, mGattCallback);
        } else {
            bluetoothGatt = bluetoothDevice.connectGatt(GattTestConnectActivity.this, false, mGattCallback, BluetoothDevice.TRANSPORT_BREDR);
        }

        if (bluetoothGatt == null) {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set first so a disconnection callback still delivered does not start another
        // connection.
        isCancelFlag = true;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        close();
    }
}
