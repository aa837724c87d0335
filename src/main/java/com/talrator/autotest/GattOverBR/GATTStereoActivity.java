/*
 * Connects to a Bluetooth device whose address is read from shared preferences, over GATT, using
 * the BR/EDR transport on API 23 and later. After connecting, it finds a service that has both a
 * write and a notify characteristic, turns on notifications, and then enables buttons that send
 * channel-selection or link-mode commands. A click stores the choice in type or pbtype and starts
 * a worker thread that writes writeCharacteristic without response. Replies come back through
 * onCharacteristicChanged, are hex-encoded and are shown by parseData. bluetoothGatt and the two
 * characteristics are shared between the UI thread, worker threads and the GATT callback thread;
 * every disconnect or error nulls all three and disables the buttons.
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
import java.util.UUID;

/**
 * Every view update starts from the GATT callback thread or a worker thread, so it goes through
 * runOnUiThread.
 */
public class GATTStereoActivity extends BaseActivity {
    /**
     * Shows the address loaded in initData; that text is the only input requestConnect gets.
     */
    private EditText btAddressET;
    private EditText stereoResultTV, gattStatusTV, operationLogTV;
    private Button setStereoBtn, setLeftBtn, setRightBtn, btInto1TONBtn,btExit1TONBtn;
    /**
     * Channel choice set by the three channel buttons: 0 stereo, 1 left, 2 right, and -1 until the
     * first click. setStereo reads it on a worker thread, and parseData reads it to word the
     * result.
     */
    private int type = -1;
    /**
     * Link-mode choice: 1 from the enter button, 0 from the exit button, read by send1TON on a
     * worker thread.
     */
    private int pbtype = -1;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBtAdapter;
    /**
     * Live GATT client; requestConnect replaces it, and disconnects, errors and onDestroy set it
     * to null.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Filled only by a successful onServicesDiscovered and cleared on disconnect, so the send
     * methods need discovery to have finished first.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private SharedPreferences sharedPreferences;
    /**
     * Formats the timestamp that starts each line written to operationLogTV.
     */
    private SimpleDateFormat format = new SimpleDateFormat("");

    /**
     * Sets the title of the custom action bar view; the view must contain actionbar_title, or the
     * findViewById result is null.
     */
    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        TextView tb= actionBar.getCustomView().findViewById(R.id.actionbar_title);
        tb.setText("Stereo");
    }

    /**
     * Posts the change to the UI thread so the connection callbacks can call it from their binder
     * thread; enable is final so the Runnable can capture it.
     */
    private void setButtonStatus(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStereoBtn.setEnabled(enable);
                setLeftBtn.setEnabled(enable);
                setRightBtn.setEnabled(enable);
                btInto1TONBtn.setEnabled(enable);
                btExit1TONBtn.setEnabled(enable);
            }
        });
    }

    /**
     * Takes the lowercase hex text from onCharacteristicChanged, logs it, and updates the views on
     * the UI thread. For a channel reply, the message comes from type, the last channel button
     * pressed, not from the payload bytes.
     */
    private void parseData(final String command) {
        LogUtils.e("parseData--" + command);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(command)) {
                    stereoResultTV.setText(command + "");
                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "channel setup failed !!!");
                    LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "channel setup failed !!!");
                } else if (command.equals("")) {
                    if (type == 0) {
                        stereoResultTV.setText("主设备播放左右声道");
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "The device plays left and right channels");
                        LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "The device plays left and right channels");
                    } else if (type == 1) {
                        stereoResultTV.setText("主设备播放左声道");
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "The device plays left channels");
                        LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "The device plays left channels");
                    } else if (type == 2) {
                        stereoResultTV.setText("主设备播放右声道");
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "The device plays right channels");
                        LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "The device plays right channels");
                    }
                }
                // Link-mode replies are checked separately from the channel chain above. This code
                // already runs on the UI thread, so runOnUiThread runs the nested action at once
                // instead of queuing it.
                if (command.equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stereoResultTV.setText("");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "   enter link mode");
                            LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "enter link mode");
                        }
                    });
                } else if (command.equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stereoResultTV.setText("");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "   exit link mode");
                            LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "exit link mode");
                        }
                    });
                }
            }
        });
    }
    /**
     * Runs off the UI thread so a Bluetooth write never blocks it. It needs writeCharacteristic
     * and bluetoothGatt to be non-null, which is true only after service discovery and before any
     * disconnect.
     */
    private void send1TON(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // pbtype 0 picks the exit payload and 1 the enter payload, matching the values set
                // by the two link buttons.
                if(pbtype==0){
                    byte aa[] ={};
                    writeCharacteristic.setValue(aa);
                }else if(pbtype==1){
                    byte bb[] ={};
                    writeCharacteristic.setValue(bb);
                }
                // No-response write; the boolean from writeCharacteristic is ignored, and any
                // device reply arrives through onCharacteristicChanged.
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                bluetoothGatt.writeCharacteristic(writeCharacteristic);
            }
        }).start();
    }
    /**
     * Builds the channel command on a worker thread. Left (type 1) and right (type 2) overwrite
     * byte 5 with their channel code; stereo (type 0) sends the bytes as built. onMtuChanged also
     * calls it, which re-sends the last choice.
     */
    private void setStereo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = new byte[]{};
                if (type == 1) {
                    data[5] = 0x01;
                } else if (type == 2) {
                    data[5] = 0x02;
                }
                // Logs the exact bytes as hex, for example 0x01 becomes "01", before they go out.
                LogUtils.e("send data " + encodeHexStr(data));
                writeCharacteristic.setValue(data);
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                bluetoothGatt.writeCharacteristic(writeCharacteristic);
            }
        }).start();
    }

    /**
     * Order matters: initView must bind the fields before initListener uses them, and initData
     * connects last so callbacks find every view already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stereo);
        // Same preferences file initData reads the device address from.
        sharedPreferences = getSharedPreferences(Constants.preferenceName, MODE_PRIVATE);
        initView();
        initListener();
        initData();
    }

    private void initView() {
        btAddressET = findViewById(R.id.bt_address_id);
        stereoResultTV = findViewById(R.id.stereo_result_id);
        gattStatusTV = findViewById(R.id.gatt_status_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);
        setStereoBtn = findViewById(R.id.set_stereo_id);
        setLeftBtn = findViewById(R.id.set_left_id);
        setRightBtn = findViewById(R.id.set_right_id);
        // The enter-link-mode button is bound to the view with id get_battery_id.
        btInto1TONBtn = findViewById(R.id.get_battery_id);
        btExit1TONBtn = findViewById(R.id.exit_1ton_id);
    }

    /**
     * Each listener writes its shared field on the UI thread and then starts a worker that reads
     * it, so a quick second click can change the value before the first worker reads it.
     */
    private void initListener() {
        setStereoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 0x00;
                setStereo();
            }
        });
        setLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 0x01;
                setStereo();
            }
        });
        setRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 0x02;
                setStereo();
            }
        });
        btInto1TONBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pbtype = 0x01;
                send1TON();
            }
        });
        btExit1TONBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pbtype = 0x00;
                send1TON();
            }
        });
    }

    /**
     * Returns before touching Bluetooth when no address is saved, so bluetoothManager and
     * mBtAdapter stay null and no connection is tried.
     */
    private void initData() {
        btAddressET.setText(sharedPreferences.getString("", ""));
        if (TextUtils.isEmpty(btAddressET.getText())) {
            gattStatusTV.setText("");
            return;
        }
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // requestConnect uses mBtAdapter, so this must run before it.
        mBtAdapter = bluetoothManager.getAdapter();
        requestConnect(btAddressET.getText().toString());
    }

    /**
     * Turns each byte into two lowercase hex characters, high nibble first, so the output is twice
     * the input length. Masking before the unsigned shift avoids sign extension: byte 0xA5 (-91)
     * gives (0xF0 & -91) >>> 4 = 10, 'a', and 0x0F & -91 = 5, so the result is "a5". A null array
     * throws at data.length.
     */
    private String encodeHexStr(byte[] data) {
        char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        int l = data.length;
        char[] out = new char[l << 1];
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return new String(out);
    }

    /**
     * Releases the previous client and nulls the field; a second call does nothing.
     */
    private void close() {
        if (null != bluetoothGatt) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Closes any old client first so only one connection is open. The address is upper-cased
     * because getRemoteDevice accepts only upper-case hex and throws IllegalArgumentException for
     * other formats. It returns whether connectGatt gave a client, and initData ignores that
     * result.
     */
    private boolean requestConnect(String address) {
        final BluetoothDevice device = mBtAdapter.getRemoteDevice(address.toUpperCase());
        close();
        // connectGatt with a transport argument exists only from API 23, so older versions use the
        // form that lets the stack choose the transport.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LogUtils.e("requestConnect--");
            bluetoothGatt = device.connectGatt(GATTStereoActivity.this, false, mGattCallback);

        } else {
            Constants.getSdpUuid(device, GATTStereoActivity.this);
            LogUtils.e("requestConnect--TRANSPORT_BREDR");
            // autoConnect false asks for a direct connection attempt; TRANSPORT_BREDR forces GATT
            // over classic Bluetooth.
            bluetoothGatt = device.connectGatt(GATTStereoActivity.this, false, mGattCallback, BluetoothDevice.TRANSPORT_BREDR);
        }
        return bluetoothGatt != null;
    }


    /**
     * Callbacks run on a Bluetooth binder thread, so each view update is posted with
     * runOnUiThread.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            LogUtils.e("onConnectionStateChange---");
            super.onConnectionStateChange(gatt, status, newState);
            // Any non-success status counts as a failure whatever newState is: handles are
            // cleared, buttons disabled, the client closed, and the status code shown.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //连接成功后，启用服务发现
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "   connected !!!");
                            LogUtils.saveLog(GATTStereoActivity.this, true, true, System.currentTimeMillis(), " connected !!!");
                        }
                    });
                    // If discovery can't even start, the callback is called directly with
                    // GATT_FAILURE so its failure branch closes the client and reports it.
                    if (!gatt.discoverServices()) onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
                }
                //断开连接
                else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "disconnected !");
                            LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "disconnected !");
                            gatt.close();
                        }
                    });
                    // The handles are cleared at once on the callback thread, while gatt.close is
                    // posted to the UI thread.
                    bluetoothGatt = null;
                    notifyCharacteristic = null;
                    writeCharacteristic = null;
                    setButtonStatus(false);
                }
            } else {
                bluetoothGatt = null;
                notifyCharacteristic = null;
                writeCharacteristic = null;
                setButtonStatus(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gatt.close();
                        gattStatusTV.setText(status + "");
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "gatt error,status code:" + status);
                        LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "gatt error,status code:" + status);
                    }
                });
            }
        }

        // Selects the first service that has a write characteristic (main or workaround UUID) and
        // a notify characteristic, then looks it up again by UUID to get the write and notify
        // handles.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtils.e("onServicesDiscovered---");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID serviceUUID = null;
                //获取服务
                for(BluetoothGattService myservic:gatt.getServices()){
                    boolean hasWrite=false,hasNotify=false;
                    for(BluetoothGattCharacteristic characteristic : myservic.getCharacteristics()){
                        if (characteristic.getUuid().equals(Constants.CHARACTERISTIC_WRITE_UUID) || characteristic.getUuid().equals(Constants.CHARACTERISTIC_WRITE_WORKAROUND)) {
                            hasWrite=true;
                        }
                        if (characteristic.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_UUID) || characteristic.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND)) {
                            hasNotify=true;
                        }
                    }
                    if(hasWrite&&hasNotify){
                        LogUtils.e("myservice-----------------"+myservic.getUuid());
                        // Rebuilding the UUID from its string gives an equal UUID; only its value
                        // is used by getService.
                        serviceUUID= UUID.fromString(myservic.getUuid().toString());
                        break;
                    }
                }
                BluetoothGattService service = gatt.getService(serviceUUID);
                if (service != null) {
                    LogUtils.e("service != null");
                    //获取写的Characteristic
                    writeCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_WRITE_UUID);
                    if (writeCharacteristic == null) {
                        writeCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_WRITE_WORKAROUND);
                    }
                    if (writeCharacteristic == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gattStatusTV.setText("writeCharac is null");
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "writeCharac is null");
                                LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "writeCharac is null");
                            }
                        });
                        // Without a write characteristic no command can be sent, so the client is
                        // closed and discovery stops here.
                        gatt.close();
                        return;
                    }
                    //获取通知的Characteristic
                    notifyCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_UUID);
                    if (notifyCharacteristic == null) {
                        notifyCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND);
                    }
                    // Notifications need both the local setCharacteristicNotification and the
                    // descriptor write to the device; the device sends nothing until the
                    // descriptor is written.
                    if (notifyCharacteristic != null) {
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(Constants.DESCRIPTOR_CONFIG);
                        // setValue is retried until it returns true and the descriptor is then
                        // written; when it completes, onDescriptorWrite enables the buttons.
                        if (descriptor != null) {
                            while (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) ;
                            //并写入指定的Descriptor，启用通知
                            gatt.writeDescriptor(descriptor);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gattStatusTV.setText("descriptor is null");
                                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "descriptor is null");
                                    LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "descriptor is null");
                                }
                            });
                            gatt.close();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gattStatusTV.setText("notifychara is null");
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "notifychara is null");
                                LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "notifychara is null");
                            }
                        });
                        gatt.close();
                    }
                } else {
                    gatt.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("service is null");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "service is null");
                            LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "service is null");
                        }
                    });
                }
            } else {
                gatt.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gattStatusTV.setText("service discovery failed");
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "service discovery failed");
                        LogUtils.saveLog(GATTStereoActivity.this, true, false, System.currentTimeMillis(), "service discovery failed");
                    }
                });
            }
        }

        // Only calls super; nothing in this class issues a read.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

        }

        // Notifications from other characteristics are ignored; matching ones are hex-encoded and
        // passed to parseData, for example bytes 0x0A 0xFF become "0aff".
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (Constants.CHARACTERISTIC_NOTIFY_UUID.equals(characteristic.getUuid()) || Constants.CHARACTERISTIC_NOTIFY_WORKAROUND.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                String revData = encodeHexStr(data).toLowerCase();
                parseData(revData);
            }
        }

        // Write results are not examined; only notifications are treated as replies.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

        }

        // The only place the command buttons are turned on. It reacts to any completed descriptor
        // write, and the one write issued here is the notification descriptor, so the buttons open
        // once discovery and subscription are done.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setButtonStatus(true);
                }
            });
        }

        // Re-sends the channel command for the current type whenever an MTU change is reported;
        // nothing in this class requests one.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            setStereo();
        }
    };

    /**
     * commit writes the value to disk at once on the calling thread; its boolean result is
     * ignored.
     */
    private void saveStringInfoToPres(String key, String value) {
        SharedPreferences.Editor sedit = sharedPreferences.edit();
        sedit.putString(key, value);
        sedit.commit();
    }

    /**
     * disconnect only asks the stack to drop the link; when the disconnected state is reported,
     * onConnectionStateChange closes the client.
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
