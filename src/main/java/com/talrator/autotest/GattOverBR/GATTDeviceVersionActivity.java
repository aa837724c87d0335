/*
 * Connects to a Bluetooth device whose address is read from preferences, asks it for its version
 * and shows the answer. onCreate loads the address, and requestConnect opens a GATT link, over
 * BR/EDR on API 23 and later. The callback then runs in order: connection state, then service
 * discovery (which picks the write and notify characteristics), then the notification descriptor
 * write (which enables the button). A click, or an MTU change, writes the version request from a
 * worker thread. onCharacteristicChanged turns the reply into "vX.Y.Z", shows it and stores it
 * under "version". The GATT handle and both characteristics are fields written by the callback
 * thread and cleared on disconnect or error.
 */
package com.talrator.autotest.GattOverBR;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import java.util.UUID;

public class GATTDeviceVersionActivity extends BaseActivity {

    private EditText btAddressET;//蓝牙地址
    private EditText ResultTV;//检验结果
    private EditText gattStatusTV;//gatt状态
    private Button btVersionBtn;//获取版本信息
    private EditText operationLogTV;//操作日志

    private BluetoothAdapter mBtAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothGatt bluetoothGatt;

    /**
     * Set by onServicesDiscovered and reset to null on disconnect or connection error.
     * getDeviceVersion reads writeCharacteristic from its own worker thread.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;


    /**
     * SimpleDateFormat is not thread-safe, but every format call in this class runs inside a
     * runOnUiThread runnable, so only the main thread touches it.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private SharedPreferences sharedPreferences;

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title)).setText("Version");
    }

    /**
     * GATT callbacks arrive off the main thread, so the enable state is posted to the UI thread
     * before the view is changed.
     */
    private void setButtonStatus(final boolean status){
        GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btVersionBtn.setEnabled(status);
            }
        });
    }



    /**
     * Writes the request from a new thread so a click never blocks the UI. It expects
     * writeCharacteristic and bluetoothGatt to have been set by a completed discovery.
     */
    private void getDeviceVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Three-byte request frame; the device's reply is recognised in
                // onCharacteristicChanged by the hex text "aa42". This frame logs as "aa4100".
                byte[] data = new byte[]{(byte) 0xaa, 0x41, 0x00};
                LogUtils.e("send data = " + encodeHexStr(data));
                writeCharacteristic.setValue(data);
                // No-response writes get no acknowledgement from the peer. The reply instead comes
                // back as a notification on the notify characteristic.
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                bluetoothGatt.writeCharacteristic(writeCharacteristic);
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_version);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);
        // initView must run first, because the listener and initData both use the views it looks
        // up.
        initView();
        initListener();
        initData();

    }

    private void initView() {
        btAddressET = findViewById(R.id.bt_address_id);
        ResultTV = findViewById(R.id.stereo_result_id);
        gattStatusTV = findViewById(R.id.gatt_status_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);
        btVersionBtn = findViewById(R.id.get_version_id);
    }

    private void initData() {

        // The address saved under "SEL_BT_MAC" by another screen. With no saved address, the user
        // is only told to connect a device first.
        btAddressET.setText(sharedPreferences.getString("SEL_BT_MAC", ""));
        if (TextUtils.isEmpty(btAddressET.getText().toString())) {
            gattStatusTV.setText("请先连接设备");
            // Returning here leaves bluetoothManager and mBtAdapter null, so requestConnect must
            // not be reached on this path.
            return;
        } else {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter = bluetoothManager.getAdapter();
            requestConnect(btAddressET.getText().toString());
        }
    }

    private void initListener() {
        btVersionBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDeviceVersion();
            }
        });
    }

    /**
     * Two lowercase hex digits per byte, high nibble first, so the output is twice the input
     * length. For 0xaa the byte is sign-extended to 0xFFFFFFAA; masking with 0xF0 gives 0xA0, and
     * the shift gives 10, which is 'a'. The low nibble also gives 'a'. Masking before the shift
     * keeps the index in 0..15 despite the sign extension.
     */
    private String encodeHexStr(byte[] data) {
        char out[] = new char[data.length << 1];
        char DIGITS[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        int i = 0;
        for (int f = 0; f < data.length; f++) {
            out[i++] = DIGITS[(0xF0 & data[f]) >>> 4]; //左4位
            out[i++] = DIGITS[0x0F & data[f]]; //右4位
        }
        return new String(out);
    }

    /**
     * Releases the current GATT client and nulls the field so the next connection starts fresh.
     */
    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Returns whether connectGatt produced a handle. Success of the link itself is only reported
     * later through mGattCallback.
     */
    private boolean requestConnect(String address) {

        // getRemoteDevice expects upper-case hex in the address, so a lower-case saved value is
        // upper-cased first.
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address.toUpperCase());
        // Any earlier connection is closed before a new one is opened, so only one client handle
        // is kept at a time.
        close();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            LogUtils.e("requestConnect--1");
            // Below API 23 the transport cannot be chosen, and the system picks it. autoConnect
            // false asks for a direct connection attempt.
            bluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }else{
            // Called with the device before the BR/EDR connection is opened.
            Constants.getSdpUuid(device, this);
            // GATT over BR/EDR
            bluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_BREDR);
        }
        return bluetoothGatt != null;
    }


    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            LogUtils.e("onConnectionStateChange---status = " + status + ",newState = " + newState);
            super.onConnectionStateChange(gatt, status, newState);



            // A non-success status is handled as an error whatever newState is. Success with any
            // state other than connected or disconnected, such as connecting, does nothing.
            if(status == BluetoothGatt.GATT_SUCCESS){

                if(newState == BluetoothProfile.STATE_CONNECTED){
                    GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("已连接成功");

                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "   connected !!!");
                            LogUtils.saveLog(GATTDeviceVersionActivity.this,true,true,System.currentTimeMillis()," connected !!!");
                        }
                    });

                    // A refused request is reported as a failed discovery: asking again cannot
                    // succeed.
                    if (!gatt.discoverServices()) onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
                }else if (newState == BluetoothProfile.STATE_DISCONNECTED){
                    // Clearing the fields and disabling the button here means a later click cannot
                    // reuse a closed handle from this connection.
                    GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("已断开成功");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  disconnected !");
                            LogUtils.saveLog(GATTDeviceVersionActivity.this,true,false,System.currentTimeMillis(),"disconnected !");
                            // The handle is closed on the UI thread after the status is shown,
                            // while the fields are cleared at once on the callback thread.
                            gatt.close();

                        }
                    });
                    bluetoothGatt = null;
                    notifyCharacteristic = null;
                    writeCharacteristic = null;
                    setButtonStatus(false);
                    return;
                }
            }else{
                // Errors drop all connection state, then disconnect and close the handle before
                // reporting the numeric status code to the user.
                bluetoothGatt = null;
                notifyCharacteristic = null;
                writeCharacteristic = null;
                setButtonStatus(false);
                gatt.disconnect();
                gatt.close();
                GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gattStatusTV.setText("错误码：" + status);
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  gatt error,status code:" + status);
                        LogUtils.saveLog(GATTDeviceVersionActivity.this,true,false,System.currentTimeMillis(),"gatt error,status code:" + status);
                    }
                });
            }


        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtils.e("onServicesDiscovered---");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Stays null when no service holds both characteristics. Otherwise it is the UUID
                // of the first service that does, in the order getServices returns them.
                UUID myUUID = null;//取出符合条件的service
                for (BluetoothGattService service : gatt.getServices()) {
                    // The service itself must hold both characteristics, under the main or the
                    // workaround UUIDs.
                    boolean findWriteChara = false;
                    boolean findNotifyChara = false;
                    for (BluetoothGattCharacteristic charac : service.getCharacteristics()) {
                        if (charac.getUuid().equals(Constants.CHARACTERISTIC_WRITE_UUID) || charac.getUuid().equals(Constants.CHARACTERISTIC_WRITE_WORKAROUND)) {
                            findWriteChara = true;
                        }
                        if (charac.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_UUID) || charac.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND)) {
                            findNotifyChara = true;
                        }
                    }
                    if (findWriteChara && findNotifyChara) {
                        LogUtils.e("myservice-----------------" + service.getUuid());
                        myUUID = UUID.fromString(service.getUuid().toString());
                        break;
                    }
                }
                // The chosen service is looked up again by UUID, and its characteristics are then
                // fetched one by one.
                BluetoothGattService myservice = gatt.getService(myUUID);
                if (myservice != null) {
                    // The main UUID is preferred, and the workaround UUID is tried only when the
                    // main one is absent. The notify characteristic below follows the same order.
                    writeCharacteristic = myservice.getCharacteristic(Constants.CHARACTERISTIC_WRITE_UUID);
                    if (writeCharacteristic == null) {
                        writeCharacteristic = myservice.getCharacteristic(Constants.CHARACTERISTIC_WRITE_WORKAROUND);
                    }
                    if (writeCharacteristic == null) {
                        GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gattStatusTV.setText("writeCharac is null");
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  writeCharac is null");
                                LogUtils.saveLog(GATTDeviceVersionActivity.this,true,false,System.currentTimeMillis(),"writeCharac is null");
                            }
                        });
                        // Without a write characteristic no request can be sent, so the connection
                        // is closed and notifications are not set up.
                        gatt.close();
                        return;
                    }
                    notifyCharacteristic = myservice.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_UUID);
                    if (notifyCharacteristic == null) {
                        notifyCharacteristic = myservice.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND);
                    }
                    if (notifyCharacteristic != null) {
                        // This enables delivery on the local side only. The descriptor write below
                        // tells the peripheral to start sending notifications.
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(Constants.DESCRIPTOR_CONFIG);
                        if (descriptor != null) {
                            while (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            }
                            // Completion is reported in onDescriptorWrite, which is the point
                            // where the version button becomes usable.
                            gatt.writeDescriptor(descriptor);
                        } else {
                            GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gattStatusTV.setText("descriptor is null");
                                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  descriptor is null");
                                    LogUtils.saveLog(GATTDeviceVersionActivity.this,true,false,System.currentTimeMillis(),"descriptor is null");
                                }
                            });
                            // A missing descriptor, a missing notify characteristic and a missing
                            // service each end the same way: the handle is closed and the reason
                            // is shown in the status, the log view and the saved log.
                            gatt.close();
                        }
                    } else {
                        GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gattStatusTV.setText("notifychara is null");
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  notifychara is null");
                                LogUtils.saveLog(GATTDeviceVersionActivity.this,true,false,System.currentTimeMillis(),"notifychara is null");
                            }
                        });
                        gatt.close();
                    }
                } else {
                    gatt.close();
                    GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("service is null");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  service is null");
                            LogUtils.saveLog(GATTDeviceVersionActivity.this,true,false,System.currentTimeMillis(),"service is null");
                        }
                    });
                }
            } else {
                gatt.close();
                GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gattStatusTV.setText("service discovery failed");
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  service discovery failed");
                        LogUtils.saveLog(GATTDeviceVersionActivity.this,true,false,System.currentTimeMillis(),"service discovery failed");
                    }
                });
            }
        }

        // Only logs; nothing in this class reads characteristics.
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            LogUtils.e("onCharacteristicRead---");
        }

        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtils.e("onCharacteristicChanged---");
            // The main and the workaround notify UUIDs are matched, as either may have been enabled.
            if (Constants.CHARACTERISTIC_NOTIFY_UUID.equals(characteristic.getUuid()) || Constants.CHARACTERISTIC_NOTIFY_WORKAROUND.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                String receive = encodeHexStr(value);
                Log.e("btvalidator...", "receive == " + receive);
                Log.e("btvalidator...", "service == " + characteristic.getService().getUuid());
                // The offsets below count from the start of the whole hex string, not from where
                // "aa42" was found.
                if (receive.contains("aa42")) {
                    String debug = "";
                    String release = "";
                    String func = "";
                    // 14 hex characters are 7 bytes. The first 3 bytes (6 characters) are skipped,
                    // and the next three bytes become func, debug and release. For a reply aa 42
                    // 03 01 02 05 00, the hex is "aa420301020500", the payload is "01020500", and
                    // the result is func "01", debug "02", release "05".
                    if (receive.length() >= 14) {
                        String payload = receive.substring(6, receive.length());
                        func = payload.substring(0, 2);
                        debug = payload.substring(2, 4);
                        release = payload.substring(4, 6);

                    }else {
                        GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ResultTV.setText("获取版本失败");
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  Failed to get device version !!!");
                                LogUtils.saveLog(GATTDeviceVersionActivity.this,true,false,System.currentTimeMillis(),"Failed to get device version !!!");
                            }
                        });
                        // A short reply shows the failure only; the saved version is kept.
                        return;
                    }
                    // Each two-digit hex field is parsed as base 16 and printed in decimal, so
                    // "01", "02", "05" give "v1.2.5" and "0a" would give 10.
                    String ver = "v" + Integer.parseInt(func, 16) + "."
                            + Integer.parseInt(debug, 16) + "." + Integer.parseInt(release, 16);
                    final String finalVer = ver;
                    GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Saved on the UI thread together with the display update, under the
                            // preference key "version".
                            saveStringInfoToPres("version",finalVer);
                            ResultTV.setText(finalVer);
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  device version is " + finalVer);
                            LogUtils.saveLog(GATTDeviceVersionActivity.this,true,false,System.currentTimeMillis(),"device version is " + finalVer);

                        }
                    });
                }
            }
        }

        // Only logs. With no-response writes, this callback reflects the local send, not a reply
        // from the device.
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            LogUtils.e("onCharacteristicWrite---");
        }

        // Enables the button whatever the write status is. The outer post is followed by a second
        // post inside setButtonStatus.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtils.e("onDescriptorWrite---");
            GATTDeviceVersionActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setButtonStatus(true);
                }
            });
        }

        // Sends the version request whenever an MTU change is reported, in addition to button
        // clicks.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtils.e("onMtuChanged---");
            getDeviceVersion();
        }
    };

    /**
     * commit writes synchronously. The caller in this class runs it on the UI thread.
     */
    private void saveStringInfoToPres(String key,String value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Only disconnects here. The disconnected callback then closes the handle, and the field is
     * nulled so the activity keeps no reference to it.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        bluetoothGatt = null;
    }

}
