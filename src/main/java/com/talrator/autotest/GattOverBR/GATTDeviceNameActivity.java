/*
 * Connects to the Bluetooth device whose MAC address is saved in shared preferences, using GATT
 * over BR/EDR on Android M and later. It then sets up a write and a notify characteristic so the
 * user can rename the device. Setup runs as a callback chain: initData → requestConnect →
 * onConnectionStateChange → discoverServices → onServicesDiscovered → writeDescriptor →
 * onDescriptorWrite, and only the last step enables the rename button. The bluetoothGatt,
 * writeCharacteristic and notifyCharacteristic fields are shared by the Bluetooth callbacks and
 * the UI code, and are cleared on disconnect or error. A rename sends one command frame built from
 * the typed name, and success is shown only when a notification with one exact payload arrives.
 */
package com.talrator.autotest.GattOverBR;

import android.annotation.SuppressLint;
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

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

public class GATTDeviceNameActivity extends BaseActivity {
    private EditText btAddressET;
    private EditText ResultTV;
    private Button btChangeNameBtn;
    private EditText nameET;
    private BluetoothAdapter mBtAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * The live connection handle. requestConnect sets it, disconnect, error and onDestroy null it,
     * and setDeviceName writes through it.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Both characteristics are filled in onServicesDiscovered and read by setDeviceName and
     * onCharacteristicChanged.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private SharedPreferences sharedPreferences;
    private EditText gattStatusTV;
    private EditText operationLogTV;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Needs a custom action bar view containing actionbar_title; otherwise findViewById returns
     * null and setText throws.
     */
    @Override
    protected void setAcktionBar(ActionBar mActionBar) {
        super.setAcktionBar(mActionBar);
        View titleView = mActionBar.getCustomView();
        TextView title = titleView.findViewById(R.id.actionbar_title);
        title.setText("Device Name");
    }

    /**
     * Posts to the UI thread, so the Bluetooth callbacks, which run off the main thread, can call
     * it directly.
     */
    private void setButtonStatus(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btChangeNameBtn.setEnabled(isEnable);
            }
        });
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            LogUtils.e("onConnectionStateChange---");
            super.onConnectionStateChange(gatt, status, newState);
            // Any non-success status goes to the else branch below, whatever newState is.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("已连接成功");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "   connected !!!");
                            LogUtils.saveLog(GATTDeviceNameActivity.this, true, true,System.currentTimeMillis(), " connected !!!");
                        }
                    });
                    // A refused request is reported as a failed discovery: asking again cannot succeed.
                    if (!gatt.discoverServices()) onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("已断开成功");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  disconnected !");
                            LogUtils.saveLog(GATTDeviceNameActivity.this,true, false,System.currentTimeMillis(), "disconnected !");
                            gatt.close();
                        }
                    });
                    // These fields are cleared at once on the callback thread, while gatt.close()
                    // runs later on the UI thread. Disabling the button stops new rename clicks
                    // until setup completes again.
                    bluetoothGatt = null;
                    notifyCharacteristic = null;
                    writeCharacteristic = null;
                    setButtonStatus(false);
                }
            } else {
                // On a failed status the connection is both disconnected and closed here, so no
                // later disconnect callback is needed to release it.
                gatt.disconnect();
                gatt.close();
                bluetoothGatt = null;
                notifyCharacteristic=null;
                writeCharacteristic=null;
                setButtonStatus(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gattStatusTV.setText("错误码：" + status);
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  gatt error,status code:" + status);
                        LogUtils.saveLog(GATTDeviceNameActivity.this, true, false,System.currentTimeMillis(), "gatt error,status code:" + status);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtils.e("onServicesDiscovered---");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // If no service qualifies, serviceUUID stays null and the getService lookup below
                // receives null.
                UUID serviceUUID = null;
                for (BluetoothGattService service : gatt.getServices()) {
                    boolean writeCharacFlag = false;
                    boolean notifyCharacFlag = false;
                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        if (characteristic.getUuid().equals(Constants.CHARACTERISTIC_WRITE_UUID) || characteristic.getUuid().equals(Constants.CHARACTERISTIC_WRITE_WORKAROUND)) {
                            writeCharacFlag = true;
                        }
                        if (characteristic.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_UUID) || characteristic.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND)) {
                            notifyCharacFlag = true;
                        }
                    }

                    // The loop stops at the first service that itself holds both a write and a
                    // notify characteristic, under the primary or the WORKAROUND UUIDs.
                    if (writeCharacFlag && notifyCharacFlag) {
                        LogUtils.e("myservice-----------------" + service.getUuid());
                        // Rebuilding from the string gives a UUID equal to service.getUuid().
                        serviceUUID = UUID.fromString(service.getUuid().toString());
                        break;
                    }
                }
                BluetoothGattService myService = gatt.getService(serviceUUID);
                if (myService != null) {
                    LogUtils.e("service != null");
                    // The primary UUID is tried first and WORKAROUND is the fallback. The notify
                    // characteristic is resolved the same way below.
                    writeCharacteristic = myService.getCharacteristic(Constants.CHARACTERISTIC_WRITE_UUID);
                    if (writeCharacteristic == null) {
                        writeCharacteristic = myService.getCharacteristic(Constants.CHARACTERISTIC_WRITE_WORKAROUND);
                    }
                    if (writeCharacteristic == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gattStatusTV.setText("writeCharac is null");
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  writeCharac is null");
                                LogUtils.saveLog(GATTDeviceNameActivity.this,true, false,System.currentTimeMillis(), "writeCharac is null");
                            }
                        });
                        gatt.close();
                        return;
                    }
                    notifyCharacteristic = myService.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_UUID);
                    if (notifyCharacteristic == null) {
                        notifyCharacteristic = myService.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND);
                    }
                    if (notifyCharacteristic != null) {
                        // Enabling notification locally is not enough on its own: the peripheral
                        // only sends once the client configuration descriptor below is written
                        // with ENABLE_NOTIFICATION_VALUE.
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(Constants.DESCRIPTOR_CONFIG);
                        if (descriptor != null) {
                            // setValue is called again until it returns true, and only then is the
                            // descriptor written.
                            while (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == false) {
                            }
                            // Completion of this write arrives in onDescriptorWrite, which is the
                            // only place the rename button gets enabled.
                            gatt.writeDescriptor(descriptor);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gattStatusTV.setText("descriptor is null");
                                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  descriptor is null");
                                    LogUtils.saveLog(GATTDeviceNameActivity.this,true, false,System.currentTimeMillis(), "descriptor is null");
                                }
                            });
                            // With no configuration descriptor the connection is closed, and the
                            // button stays disabled because onDescriptorWrite never fires.
                            gatt.close();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gattStatusTV.setText("notifychara is null");
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  notifychara is null");
                                LogUtils.saveLog(GATTDeviceNameActivity.this,true, false,System.currentTimeMillis(), "notifychara is null");
                            }
                        });
                        gatt.close();
                        return;
                    }

                } else {
                    // Reached when no service held both characteristics, since serviceUUID was
                    // then null.
                    gatt.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("service is null");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  service is null");
                            LogUtils.saveLog(GATTDeviceNameActivity.this, true, false,System.currentTimeMillis(), "service is null");
                        }
                    });
                }
            } else {
                // Also reached when onConnectionStateChange forwards GATT_FAILURE because
                // discoverServices() returned false.
                gatt.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gattStatusTV.setText("service discovery failed");
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  service discovery failed");
                        LogUtils.saveLog(GATTDeviceNameActivity.this, true, false,System.currentTimeMillis(), "service discovery failed");
                    }

                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.e("btvalidator...", "onCharacteristicChanged ......");
            // Only notifications from the notify characteristic (primary or WORKAROUND UUID) are
            // parsed. Other characteristics are ignored.
            if (Constants.CHARACTERISTIC_NOTIFY_UUID.equals(characteristic.getUuid()) || Constants.CHARACTERISTIC_NOTIFY_WORKAROUND.equals(characteristic.getUuid())) {
                // The raw notification bytes become a lowercase hex string, two characters per
                // byte, before matching.
                final byte[] values = characteristic.getValue();
                final String recvStr = encodeHexStr(values);
                parseData(recvStr);
            }
        }
        // Compares the whole hex string with a 10-character literal, so only a 5-byte notification
        // can match. Any other payload is logged and otherwise ignored.
        private void parseData(String data){
            LogUtils.e("收到数据： "+data);
            if(data.equals("aa00021500")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ResultTV.setText("修改成功");
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  device name modified successfully");
                        LogUtils.saveLog(GATTDeviceNameActivity.this, true, true,System.currentTimeMillis(), "device name modified successfully");
                    }

                });

            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            encodeHexStr(characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The button is enabled whatever the write status is. setButtonStatus posts to the UI
            // thread again, so this outer post only adds one more hop.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setButtonStatus(true);
                }
            });
            // After the descriptor write, an MTU of 100 is requested once. The granted value is
            // only logged in onMtuChanged.
            gatt.requestMtu(100);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtils.e("onMtuChanged---");
        }
    };

    /**
     * initView must come before initListener and initData. Both of them touch the views, and
     * initData may start a connection whose callbacks write to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dev_name);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, MODE_PRIVATE);
        initView();
        initListener();
        initData();

    }

    private void initView() {
        btAddressET = findViewById(R.id.bt_address_id);
        ResultTV = findViewById(R.id.stereo_result_id);
        gattStatusTV =  findViewById(R.id.gatt_status_id);
        operationLogTV =  findViewById(R.id.stereo_operation_log_id);
        // The rename button is bound to the view id get_battery_id in this layout.
        btChangeNameBtn = findViewById(R.id.get_battery_id);
        nameET = findViewById(R.id.bt_new_name_id);
    }

    private void initListener() {
        btChangeNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is rejected here before setDeviceName, which repeats the same check.
                if(TextUtils.isEmpty(nameET.getText().toString())){
                    ResultTV.setText("请填入新名字");
                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  please input new name");
                    LogUtils.saveLog(GATTDeviceNameActivity.this, true, false,System.currentTimeMillis(), "please input new name");
                    return;
                }
                setDeviceName();

            }
        });
    }

    /**
     * Builds the rename frame on a worker thread, then a second thread writes it. It needs
     * bluetoothGatt and writeCharacteristic set, which holds once the button has been enabled by
     * onDescriptorWrite.
     */
    private void setDeviceName(){
        if(TextUtils.isEmpty(nameET.getText().toString())){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResultTV.setText("请填入新名字");
                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  please input new name");
                    LogUtils.saveLog(GATTDeviceNameActivity.this, true, false,System.currentTimeMillis(), "please input new name");
                }
            });

            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Length is counted in UTF-8 bytes, not characters. Six three-byte characters
                    // make 18 bytes and so take the truncating branch, where the cut is by bytes.
                    final byte[] byteSeried = nameET.getText().toString().getBytes("utf-8");
                    byte[] data;
                    // names longer than 16 bytes are truncated to the first 16
                    if (byteSeried.length > 16) {
                        // The truncated frame is 22 bytes. Its third byte 0x13 = 19 = 16 + 3 and
                        // its sixth byte 0x10 = 16 match the length formula in the else branch.
                        data = new byte[]{(byte) 0xAA, (byte) 0x15, (byte) 0x13, (byte) 0x00, (byte) 0xC1, (byte) 0x10,
                                byteSeried[0], byteSeried[1], byteSeried[2], byteSeried[3],
                                byteSeried[4], byteSeried[5], byteSeried[6], byteSeried[7],
                                byteSeried[8], byteSeried[9], byteSeried[10], byteSeried[11],
                                byteSeried[12], byteSeried[13], byteSeried[14], byteSeried[15]};
                    } else {
                        // Six header bytes: the third holds name length + 3 and the sixth holds
                        // name length. For "abc" (3 bytes) the frame is AA 15 06 00 C1 03 61 62
                        // 63, 9 bytes in all.
                        byte[] cmd = new byte[]{(byte) 0xAA, (byte) 0x15, (byte) (byteSeried.length + 3), (byte) 0x00, (byte) 0xC1, (byte) (byteSeried.length),};
                        data = new byte[cmd.length + byteSeried.length];
                        System.arraycopy(cmd, 0, data, 0, cmd.length);
                        System.arraycopy(byteSeried, 0, data, cmd.length, byteSeried.length);
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Writes without response, so the only sign of success is the
                            // notification handled in parseData.
                            writeCharacteristic.setValue(data);
                            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            bluetoothGatt.writeCharacteristic(writeCharacteristic);
                        }
                    }).start();
                } catch (UnsupportedEncodingException e) {
                }
            }
        }).start();
    }


    /**
     * Reads the MAC saved under SEL_BT_MAC. If it is empty, it shows a prompt and returns without
     * touching the Bluetooth manager, so no connection is attempted.
     */
    private void initData() {

        btAddressET.setText(sharedPreferences.getString("SEL_BT_MAC", ""));
        if (TextUtils.isEmpty(btAddressET.getText().toString())) {
            gattStatusTV.setText("请先连接设备");
            return;
        }
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();
        requestConnect(btAddressET.getText().toString());
    }

    /**
     * 函数描述：将字节数组转换为 16 进制数字组成的字符串
     *
     * @param data 字节链表
     */
    private String encodeHexStr(byte[] data) {
        // Each byte becomes two lowercase hex digits, so the output is twice the input length. For
        // example {0x0A, 0xFF} gives "0aff", and an empty array gives "".
        char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',};
        StringBuilder sb = new StringBuilder();
        int l = data.length;
        char[] out = new char[l << 1];
        int i = 0;
        // i walks the input bytes, and j advances by two output characters per byte.
        for (int j = 0; i < l; i++) {
            // Masking with 0xF0 before the unsigned shift keeps the index in 0–15 even for
            // negative bytes such as (byte) 0xFF.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        sb.append(out);
        return new String(sb);
    }

    /**
     * Only closes. Pending disconnects are started by the caller first, as requestConnect does.
     */
    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Drops any previous connection before opening a new one. Below M it uses the default
     * transport; from M on it calls Constants.getSdpUuid and then forces TRANSPORT_BREDR. It
     * returns whether connectGatt gave back a non-null handle.
     */
    @SuppressLint("NewApi")
    private boolean requestConnect(String mac) {
        // getRemoteDevice accepts only upper-case colon-separated addresses and throws on an
        // invalid one, hence toUpperCase.
        final BluetoothDevice device = mBtAdapter.getRemoteDevice(mac.toUpperCase());
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        close();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LogUtils.e("requestConnect--");
            bluetoothGatt = device.connectGatt(this, false, mGattCallback);
        } else {
            Constants.getSdpUuid(device, this);
            LogUtils.e("requestConnect--TRANSPORT_BREDR");
            bluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_BREDR);
        }
        return bluetoothGatt != null;
    }


    /*
     * 函数描述：保存字符串类型的变量
     *
     * @param key   键值
     * @param info  字符串类型变量
     * @return void    无返回值
     */
    private void saveStringInfoToPres(String key, String info) {
        // commit() writes synchronously and returns success as a boolean, which is not checked
        // here.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, info);
        editor.commit();
    }

    /**
     * Only disconnects. Closing is left to the STATE_DISCONNECTED branch of the callback, which
     * calls gatt.close() on the UI thread.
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
