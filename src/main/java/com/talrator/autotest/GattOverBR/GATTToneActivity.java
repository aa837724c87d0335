/*
 * Drives one tone on/off setting on a remote device over GATT carried on classic Bluetooth, using
 * a MAC address saved in preferences. onCreate binds the views and the switch listener, then
 * initData connects. The callback chain runs connect, service discovery, enabling notifications on
 * the notify characteristic, and a state query whose notified answer updates the switch, the
 * toneStatus flag and the text fields. Flipping the switch writes a set command chosen from
 * toneStatus and queries again one second later from a background thread. The GATT handle and both
 * characteristics are shared by the GATT callback thread, the UI thread and that thread; a
 * disconnect or error clears them.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;

import java.text.SimpleDateFormat;
import java.util.UUID;

public class GATTToneActivity extends BaseActivity {
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBtAdapter;
    private SharedPreferences sharedPreferences;
    /**
     * Result, status and log views are EditText fields despite their names; the callbacks write to
     * them only inside runOnUiThread.
     */
    private EditText btAddressET, ResultTV, gattStatusTV, operationLogTV;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic notifyCharacteristic, writeCharacteristic;
    /**
     * Timestamp prefix for log lines; every use is inside a runOnUiThread runnable, so it is only
     * touched from the UI thread.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private Switch set_tone_switch;
    /**
     * Last tone state reported by the device (false until the first answer); it decides which set
     * command the switch sends.
     */
    private boolean toneStatus = false;
    /**
     * Pending command for setTone: -1 at start, 1 or 2 when the listener picks one, reset to 0
     * once the write is issued.
     */
    private int type = -1;

    /**
     * Sets the title text on the custom action bar view, which must already contain
     * actionbar_title, as the base class is expected to provide.
     */
    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        ((TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title)).setText("Tone");
    }

    /**
     * Callback for every GATT event; these methods run on a Bluetooth callback thread, so all view
     * updates are posted with runOnUiThread.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            LogUtils.e("onConnectionStateChange---");
            super.onConnectionStateChange(gatt, status, newState);
            // Any non-success status goes to the error branch below, whatever newState says.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("已连接成功");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "   connected !!!");
                            LogUtils.saveLog(GATTToneActivity.this, true, true, System.currentTimeMillis(), " connected !!!");
                        }
                    });

                    // The discovery result arrives later in onServicesDiscovered. A refused request
                    // is reported there as a failed discovery: asking again cannot succeed.
                    if (!gatt.discoverServices()) onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("已断开成功");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  disconnected !");
                            LogUtils.saveLog(GATTToneActivity.this, true, false, System.currentTimeMillis(), "disconnected !");
                            gatt.close();
                        }
                    });
                    // The fields are cleared at once on the callback thread, while close runs
                    // later on the UI thread. Until then getTone and the listener already treat
                    // the link as gone.
                    bluetoothGatt = null;
                    notifyCharacteristic = null;
                    writeCharacteristic = null;
                }
            } else {
                // Error path: drops the handle and both characteristics first, then closes the
                // client and shows the status code on the UI thread.
                bluetoothGatt = null;
                notifyCharacteristic = null;
                writeCharacteristic = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gatt.close();
                        gattStatusTV.setText("错误码：" + status);
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  gatt error,status code:" + status);
                        LogUtils.saveLog(GATTToneActivity.this, true, false, System.currentTimeMillis(), "gatt error,status code:" + status);
                    }
                });
            }
        }

        // Runs after discoverServices, or directly with GATT_FAILURE when that request was
        // refused. On success it resolves the write and notify characteristics, enables
        // notifications and writes the config descriptor. Each failure closes the client and shows
        // a message.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtils.e("onServicesDiscovered---");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID myServiceUUID = null;
                // Takes the first service that itself holds both a write and a notify
                // characteristic (primary or alternate UUIDs), and records its UUID for the
                // lookup below.
                for (BluetoothGattService myService : gatt.getServices()) {
                    boolean writeFlag = false;
                    boolean notifyFlag = false;
                    for (BluetoothGattCharacteristic myCharacteristic : myService.getCharacteristics()) {
                        LogUtils.e("myCharacteristic---" + myCharacteristic.getUuid());
                        // A characteristic matches the write role by either the primary or the
                        // alternate UUID; the notify test below works the same way.
                        if (myCharacteristic.getUuid().equals(Constants.CHARACTERISTIC_WRITE_UUID) || myCharacteristic.getUuid().equals(Constants.CHARACTERISTIC_WRITE_WORKAROUND)) {
                            writeFlag = true;
                        }

                        if (myCharacteristic.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_UUID) || myCharacteristic.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND)) {
                            notifyFlag = true;
                        }

                    }
                    if (writeFlag && notifyFlag) {
                        LogUtils.e("myservice-----------------" + myService.getUuid());
                        myServiceUUID = UUID.fromString(myService.getUuid().toString());
                        break;
                    }
                }
                // The service is fetched again by the UUID recorded in the loop, and its
                // characteristics are looked up from that object.
                BluetoothGattService gattservice = gatt.getService(myServiceUUID);
                if (gattservice != null) {
                    LogUtils.e("service != null");
                    // The primary write UUID is preferred, and the alternate is tried only when
                    // the service has no primary one; notify follows the same order below.
                    writeCharacteristic = gattservice.getCharacteristic(Constants.CHARACTERISTIC_WRITE_UUID);

                    if (writeCharacteristic == null) {
                        writeCharacteristic = gattservice.getCharacteristic(Constants.CHARACTERISTIC_WRITE_WORKAROUND);
                    }

                    if (writeCharacteristic == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gattStatusTV.setText("writeCharac is null");
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  writeCharac is null");
                                LogUtils.saveLog(GATTToneActivity.this, true, false, System.currentTimeMillis(), "writeCharac is null");
                            }
                        });
                        gatt.close();
                        return;
                    }

                    notifyCharacteristic = gattservice.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_UUID);
                    if (notifyCharacteristic == null) {
                        notifyCharacteristic = gattservice.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND);
                    }

                    if (notifyCharacteristic != null) {
                        // Turns on local delivery to onCharacteristicChanged. The peer only starts
                        // sending once the config descriptor below is written.
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);

                        // Writing ENABLE_NOTIFICATION_VALUE to this descriptor asks the peer to
                        // send notifications. Without it no tone answer arrives.
                        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(Constants.DESCRIPTOR_CONFIG);
                        if (descriptor != null) {
                            // The descriptor write completes in onDescriptorWrite.
                            while (true) {
                                if (descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                                    break;
                            }

                            gatt.writeDescriptor(descriptor);

                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gattStatusTV.setText("descriptor is null");
                                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  descriptor is null");
                                    LogUtils.saveLog(GATTToneActivity.this, true, false, System.currentTimeMillis(), "descriptor is null");
                                }
                            });
                            gatt.close();
                            return;
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gattStatusTV.setText("notifychara is null");
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  notifychara is null");
                                LogUtils.saveLog(GATTToneActivity.this, true, false, System.currentTimeMillis(), "notifychara is null");
                            }
                        });
                        gatt.close();
                        return;
                    }
                } else {
                    gatt.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("service is null");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  service is null");
                            LogUtils.saveLog(GATTToneActivity.this, true, false, System.currentTimeMillis(), "service is null");
                        }
                    });
                    return;
                }
            } else {
                gatt.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gattStatusTV.setText("service discovery failed");
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  service discovery failed");
                        LogUtils.saveLog(GATTToneActivity.this, true, false, System.currentTimeMillis(), "service discovery failed");
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

        }

        // Turns a tone report into switch state. The value is hex-encoded and must contain aa6601,
        // and the hex after the first six characters is read as the state.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Only notifications from the notify characteristic (primary or alternate UUID) are
            // parsed. Values from any other characteristic are ignored here.
            if (Constants.CHARACTERISTIC_NOTIFY_UUID.equals(characteristic.getUuid()) || Constants.CHARACTERISTIC_NOTIFY_WORKAROUND.equals(characteristic.getUuid())) {
                byte[] tempData = characteristic.getValue();
                final String recvHex = encodeHexStr(tempData);
                Log.e("btvalidator...", "onCharacteristicChanged ......" + recvHex);

                // Example: bytes AA 66 01 01 encode to aa660101, which contains the marker, so the
                // state parsed below is 1.
                if (recvHex.contains("aa6601")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Continuing the example, substring(6) of aa660101 is 01, parsed in
                            // base 16 as 1, which sets the switch on. The text aa660100 gives 0
                            // and sets it off, and any other number changes nothing.
                            int toneStatus = Integer.parseInt(recvHex.substring(6, recvHex.length()), 16);
                            // 0: off
                            // 1: on
                            if (toneStatus == 0) {
                                set_tone_switch.setChecked(false);
                                GATTToneActivity.this.toneStatus = false;
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  tone off");
                                LogUtils.saveLog(GATTToneActivity.this, true, false, System.currentTimeMillis(), "tone off");
                                ResultTV.setText("tone off");
                            } else if (toneStatus == 1) {
                                set_tone_switch.setChecked(true);
                                GATTToneActivity.this.toneStatus = true;
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  tone on");
                                LogUtils.saveLog(GATTToneActivity.this, true, false, System.currentTimeMillis(), "tone on");
                                ResultTV.setText("tone on");
                            }

                        }
                    });

                }

            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            encodeHexStr(characteristic.getValue());
        }


        // Notifications are now subscribed, so the first state query goes out here and not
        // earlier. Android GATT handles one outstanding operation at a time, so sending it before
        // the descriptor write completed could be dropped.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtils.e("onDescriptorWrite---");
            getTone();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtils.e("onMtuChanged---");
        }
    };

    /**
     * Sends the set command picked by the listener, then schedules a state query. It uses
     * writeCharacteristic and bluetoothGatt without checks, so it depends on the listener having
     * confirmed that both are non-null.
     */
    private void setTone() {
        // Type 1, chosen when toneStatus is false, sends AA 67 01 with a final byte of 01. Type 2,
        // chosen when it is true, sends the same bytes with a final 00.
        if (type == 1) {
            byte[] value = new byte[]{(byte) 0xAA, (byte) 0x67, (byte) 0x01, (byte) 0x01};
            LogUtils.e("setValue---" + encodeHexStr(value));
            writeCharacteristic.setValue(value);
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
            type = 0;
        } else if (type == 2) {
            byte[] value = new byte[]{(byte) 0xAA, (byte) 0x67, (byte) 0x01, (byte) 0x00};
            LogUtils.e("setValue---" + encodeHexStr(value));
            writeCharacteristic.setValue(value);
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
            type = 0;
        }

        // The query waits one second on a separate thread so the device can apply the command
        // first. If the link drops in that time, getTone sees the cleared fields and sends
        // nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtils.e("getTone--");
                getTone();
            }
        }).start();
    }

    /**
     * Sends the query command AA 65. The answer comes back as a notification starting with aa6601.
     * Nothing is sent once the link has dropped or the screen is gone (the fields are cleared).
     */
    private void getTone() {
        byte[] value = new byte[]{(byte) 0xAA, (byte) 0x65};
        LogUtils.e("setValue---" + encodeHexStr(value));
        // The fields are copied into locals so a callback clearing them between the null check and
        // the write cannot make this method dereference null.
        BluetoothGatt gatt = bluetoothGatt;
        BluetoothGattCharacteristic characteristic = writeCharacteristic;
        if (gatt == null || characteristic == null) return;
        characteristic.setValue(value);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        gatt.writeCharacteristic(characteristic);
    }

    /**
     * The order matters: views must be bound before the listener is attached and before initData
     * writes the address and can start a connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tone);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, MODE_PRIVATE);
        initView();
        initListener();
        initData();
    }

    private void initView() {
        btAddressET = findViewById(R.id.bt_address_id);
        ResultTV = findViewById(R.id.stereo_result_id);
        gattStatusTV = findViewById(R.id.gatt_status_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);
        set_tone_switch = findViewById(R.id.set_tone_id);
    }

    /**
     * The switch sends a command only when the address is a valid MAC, a GATT client exists and
     * both characteristics were resolved. Otherwise it shows a message in the result field.
     */
    private void initListener() {
        set_tone_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.e("setOnCheckedChangeListener---");
                // The address is uppercased because checkBluetoothAddress accepts only uppercase
                // hex digits, and an empty address fails this check too.
                if (!BluetoothAdapter.checkBluetoothAddress(btAddressET.getText().toString().toUpperCase())) {
                    ResultTV.setText("请填入有效的mac地址");
                    return;
                } else if (bluetoothGatt == null) {
                    ResultTV.setText("请先连接设备");
                    return;
                } else if (notifyCharacteristic == null || writeCharacteristic == null) {
                    ResultTV.setText("特征值为空");
                    return;
                } else {
                    ResultTV.setText("set tone ---");
                    // The command is the opposite of the last reported state, not the switch's new
                    // isChecked value.
                    if (!toneStatus) {
                        type = 1;
                    } else {
                        type = 2;
                    }
                    setTone();
                }

            }
        });
    }

    /**
     * Loads the saved address under SEL_BT_MAC. When it is empty no connection is tried, and the
     * Bluetooth manager and adapter stay unset.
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
     * Encodes bytes as lowercase hex, two characters per byte. For example 0xAA gives 'a' from
     * (0xF0 & 0xAA) >>> 4 = 10 and 'a' from 0xAA & 0x0F = 10. An empty array gives an empty
     * string, and a null array throws NullPointerException.
     */
    private String encodeHexStr(byte[] data) {
        final char[] DIGITS_LOWER =
                {'0', '1', '2', '3', '4', '5',
                        '6', '7', '8', '9', 'a', 'b',
                        'c', 'd', 'e', 'f'};
        int l = data.length;
        char[] out = new char[l << 1];
        int i = 0;

        // The masks are applied after promotion to int, so a negative byte such as 0xAA (-86)
        // still maps to indices 10 and 10 and never to a negative index.
        for (int j = 0; i < l; i++) {
            out[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS_LOWER[data[i] & 0x0F];
        }
        return String.valueOf(out);
    }

    /**
     * Releases the current client so that only one BluetoothGatt is held when a new connection
     * starts.
     */
    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Opens a GATT client to the address and returns whether connectGatt gave a client. The
     * connection outcome arrives later in onConnectionStateChange.
     */
    private boolean requestConnect(String addr) {
        BluetoothDevice bluetoothDevice = mBtAdapter.getRemoteDevice(addr.toUpperCase());
        close();
        // Before API 23 connectGatt has no transport parameter, so the system picks one. From API
        // 23 the connection is forced onto BR/EDR, classic Bluetooth.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LogUtils.e("requestConnect--");
            bluetoothGatt = bluetoothDevice.connectGatt(this, false, mGattCallback);
        } else {
            Constants.getSdpUuid(bluetoothDevice, this);
            // autoConnect is false, so this is a direct connection attempt, not a background wait
            // for the device.
            bluetoothGatt = bluetoothDevice.connectGatt(this, false,
                    mGattCallback, BluetoothDevice.TRANSPORT_BREDR);
        }
        return bluetoothGatt != null;

    }

    /**
     * Stores a string in the same preference file that initData reads; commit writes synchronously
     * and blocks until the write finishes.
     */
    private void saveStringInfoToPres(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * disconnect only starts teardown; closing the client is left to the disconnected branch of
     * the callback. Clearing the field makes any pending getTone skip its write.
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
