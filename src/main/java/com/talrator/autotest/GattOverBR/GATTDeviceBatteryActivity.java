/*
 * An Android screen that reads a battery level over a GATT link to the device address saved in
 * shared preferences. On API 23 and above the link uses the classic BR/EDR transport. Startup runs
 * requestConnect. A successful connection triggers service discovery. onServicesDiscovered keeps
 * the write and notify characteristics, then writes the notification descriptor, and
 * onDescriptorWrite enables the button. A press sends a fixed command from a worker thread, and
 * the reply comes back as a notification that onCharacteristicChanged hex-encodes and parses into
 * a percentage. The connection and characteristic fields are shared between the UI thread, worker
 * threads and GATT callback threads.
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

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.UUID;

/**
 * Owns one GATT connection at a time, held in bluetoothGatt. UI updates from callbacks are always
 * posted through runOnUiThread.
 */
public class GATTDeviceBatteryActivity extends BaseActivity {

    private SharedPreferences sharedPreferences;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBtAdapter;
    /**
     * Set by requestConnect and cleared on disconnect, on a connection error and in onDestroy. The
     * callback thread writes it while getBattery reads it from a worker thread.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Filled only after onServicesDiscovered finds a matching service, and reset to null on
     * disconnect or connection error.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Kept so that notifications stay enabled on the characteristic that onCharacteristicChanged
     * parses.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;

    //BD_ADDR
    private EditText btAddressET;
    //Battery
    private EditText ResultTV;
    private EditText gattStatusTV;
    private Button btBatteryBtn;
    private EditText operationLogTV;

    /**
     * SimpleDateFormat is not thread-safe, so every use in this class sits inside a runOnUiThread
     * runnable. Keep new uses there too.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        // The custom action bar view must contain actionbar_title, or setText fails with a
        // NullPointerException.
        TextView tv_actionbar_title=actionBar.getCustomView().findViewById(R.id.actionbar_title);
        tv_actionbar_title.setText("Battery");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery);
        // Must run before initData, which reads the saved address from these preferences.
        sharedPreferences = getSharedPreferences(Constants.preferenceName, MODE_PRIVATE);
        // Views are bound first because initListener and initData dereference the button and text
        // fields.
        initView();
        initListener();
        initData();
    }

    private void initView() {

        btAddressET = findViewById(R.id.bt_address_id);
        ResultTV = findViewById(R.id.stereo_result_id);
        gattStatusTV = findViewById(R.id.gatt_status_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);
        btBatteryBtn = findViewById(R.id.bt_battery_id);

    }

    private void initListener() {

        btBatteryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBattery();
            }
        });

    }

    /**
     * Reads writeCharacteristic and bluetoothGatt when the thread runs, not when the button is
     * pressed. The reply is not returned here; it arrives as a notification handled in
     * onCharacteristicChanged.
     */
    private void getBattery(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Fixed five-byte request frame, sent unchanged on every press.
                byte[] value = {(byte) 0xAA, (byte) 0x13, (byte) 0x02, (byte) 0x00, (byte) 0x44};
                writeCharacteristic.setValue(value);
                // No-response writes get no acknowledgement from the device, so nothing waits on
                // onCharacteristicWrite.
                writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                bluetoothGatt.writeCharacteristic(writeCharacteristic);
            }
        });
        thread.start();
    }

    /**
     * Restores the last saved address. An empty value shows a prompt and returns before the
     * manager and adapter are fetched, so no connection is attempted and mBtAdapter stays null.
     */
    private void initData() {
        btAddressET.setText(sharedPreferences.getString("SEL_BT_MAC", ""));
        if (TextUtils.isEmpty(btAddressET.getText().toString())) {
            gattStatusTV.setText("请先连接设备");
            return;
        }
        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();
        // The boolean result is ignored; success or failure is reported later through
        // mGattCallback.
        requestConnect(btAddressET.getText().toString());
    }

    /**
     * Posts to the UI thread, so GATT callback threads and worker threads can call it directly.
     */
    private void setButtonStatus(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btBatteryBtn.setEnabled(enable);
            }
        });
    }

    /**
     * Produces lowercase hex, two characters per byte with the high nibble first. For example
     * {0xAA, 0x12} gives "aa12", and an empty array gives an empty string.
     */
    private String encodeHexStr(byte[] byteStr) {
        int str_len = byteStr.length;
        char[] key = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] ch_array = new char[str_len * 2];
        int index = 0;
        for (int i = 0; i < byteStr.length; i++) {
            byte temp = byteStr[i];
            // The mask promotes the signed byte to an int and keeps bits 4 to 7, so negative bytes
            // still index 0 to 15. For example 0xAA (-86) & 0xf0 is 0xA0, and shifting right by 4
            // gives 10, which is 'a'.
            ch_array[index++] = key[(temp & 0xf0) >>> 4];
            ch_array[index++] = key[temp & 0x0f];
        }
        return new String(ch_array);
    }

    /**
     * Releases the current client and clears the field, so a repeated close is a no-op.
     */
    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    private boolean requestConnect(String btAddress) {
        // Closes any earlier client first, so a new request never leaves a previous connection
        // open.
        close();
        // getRemoteDevice rejects lowercase hex, so the stored address is upper-cased first.
        BluetoothDevice device = mBtAdapter.getRemoteDevice(btAddress.toUpperCase());
        // The overload that takes a transport argument exists only from API 23, so older releases
        // fall back to the default transport.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LogUtils.e("requestConnect--");
            // autoConnect false asks for a direct connection attempt instead of waiting in the
            // background.
            bluetoothGatt = device.connectGatt(this, false, mGattCallback);
        } else {
            bluetoothGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_BREDR);
        }
        // True only means a client object was created; whether the link actually comes up is
        // reported to onConnectionStateChange.
        if (bluetoothGatt != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Its methods run on a Bluetooth binder thread, not the UI thread, which is why every view
     * change is wrapped in runOnUiThread.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
            LogUtils.e("onConnectionStateChange---status = " + status + "newState = " + newState);
            super.onConnectionStateChange(gatt, status, newState);
            // Any non-success status goes to the error branch below, whatever newState is.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("已连接成功");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "connected !!!");
                            LogUtils.saveLog(GATTDeviceBatteryActivity.this, true, true, System.currentTimeMillis(), "connected !!!");
                        }
                    });
                    // Results arrive in onServicesDiscovered. A refused request is reported there
                    // as a failed discovery: asking again cannot succeed.
                    if (!gatt.discoverServices()) onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // The fields are cleared at once on the callback thread, while close runs
                    // later on the UI thread. Later presses therefore see null characteristics.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            gattStatusTV.setText("已断开成功");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "disconnected !");
                            LogUtils.saveLog(GATTDeviceBatteryActivity.this, true, false, System.currentTimeMillis(), "disconnected !");
                            gatt.close();
                        }
                    });
                    bluetoothGatt = null;
                    notifyCharacteristic = null;
                    writeCharacteristic = null;
                    setButtonStatus(false);
                }
            } else {
                // Same reset as a clean disconnect, but the status code is shown so the failure
                // cause stays visible.
                bluetoothGatt = null;
                notifyCharacteristic = null;
                writeCharacteristic = null;
                setButtonStatus(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gatt.close();
                        gattStatusTV.setText("错误码：" + status);
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "gatt error,status code:" + status);
                        LogUtils.saveLog(GATTDeviceBatteryActivity.this, true, false, System.currentTimeMillis(), "gatt error,status code:" + status);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtils.e("onServicesDiscovered---");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Stays null when no service holds both characteristics.
                UUID uuid = null;
                for (BluetoothGattService myservice : gatt.getServices()) {
                    LogUtils.e("myservice=================" + myservice.getUuid());
                    // Picks the first service that itself holds both characteristics, under the
                    // primary or the workaround UUIDs.
                    boolean hasWrite = false;
                    boolean hasNotify = false;
                    for (BluetoothGattCharacteristic mychara : myservice.getCharacteristics()) {
                        if (mychara.getUuid().equals(Constants.CHARACTERISTIC_WRITE_UUID) || mychara.getUuid().equals(Constants.CHARACTERISTIC_WRITE_WORKAROUND)) {
                            hasWrite = true;
                        }
                        if (mychara.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_UUID) || mychara.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND)) {
                            hasNotify = true;
                        }
                    }
                    if ((hasWrite) && (hasNotify)) {
                        LogUtils.e("myservice-----------------" + myservice.getUuid());
                        //进行简单筛选
                        uuid = UUID.fromString(myservice.getUuid().toString());
                        break;
                    }
                }
                // Looks the chosen service up again by the UUID found in the scan.
                BluetoothGattService service = gatt.getService(uuid);
                if (service != null) {
                    // The primary UUID is preferred; the workaround UUID is tried only when the
                    // primary is absent. The notify lookup below follows the same order.
                    writeCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_WRITE_UUID);
                    if (writeCharacteristic == null) {
                        writeCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_WRITE_WORKAROUND);
                    }
                    if (writeCharacteristic != null) {
                        notifyCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_UUID);
                        if (notifyCharacteristic == null) {
                            notifyCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND);
                        }
                        if (notifyCharacteristic != null) {
                            // This only turns on local delivery of notifications. The device
                            // itself starts sending them only after ENABLE_NOTIFICATION_VALUE is
                            // written to the descriptor below.
                            gatt.setCharacteristicNotification(notifyCharacteristic, true);
                            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(Constants.DESCRIPTOR_CONFIG);
                            if (descriptor != null) {
                                // writeDescriptor returning true means the request was queued,
                                // and onDescriptorWrite follows.
                                while (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                                }
                                // The button stays in its current state until this write completes
                                // in onDescriptorWrite.
                                gatt.writeDescriptor(descriptor);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        gattStatusTV.setText("descriptor is null");
                                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "descriptor is null");
                                        LogUtils.saveLog(GATTDeviceBatteryActivity.this, true, false, System.currentTimeMillis(), "descriptor is null");
                                    }
                                });
                                // Each lookup failure ends the connection and shows which step
                                // failed.
                                gatt.close();
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gattStatusTV.setText("notifychara is null");
                                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "notifychara is null");
                                    LogUtils.saveLog(GATTDeviceBatteryActivity.this, true, false, System.currentTimeMillis(), "notifychara is null");
                                }
                            });
                            gatt.close();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gattStatusTV.setText("writeCharac is null");
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "writeCharac is null");
                                LogUtils.saveLog(GATTDeviceBatteryActivity.this, true, false, System.currentTimeMillis(), "writeCharac is null");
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
                            LogUtils.saveLog(GATTDeviceBatteryActivity.this, true, false, System.currentTimeMillis(), "service is null");
                        }
                    });
                }
            } else {
                // Reached on a failed discovery, including a discoverServices request that was
                // refused in onConnectionStateChange.
                gatt.close();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gattStatusTV.setText("service discovery failed");
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "service discovery failed");
                        LogUtils.saveLog(GATTDeviceBatteryActivity.this, true, false, System.currentTimeMillis(), "service discovery failed");
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.e("btvalidator...", "onCharacteristicRead ......");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.e("btvalidator...", "onCharacteristicChanged ......");
            // Only notifications from the notify characteristic (primary or workaround UUID) are
            // parsed.
            if (Constants.CHARACTERISTIC_NOTIFY_UUID.equals(characteristic.getUuid()) || Constants.CHARACTERISTIC_NOTIFY_WORKAROUND.equals(characteristic.getUuid())) {
                final byte[] data = characteristic.getValue();
                String recStr = encodeHexStr(data);
                LogUtils.e("command = " + recStr);
                // The match searches the whole hex string, not only its start. Any frame
                // containing the two bytes aa 12 anywhere is treated as a battery reply.
                if (recStr.contains("aa12")) {
                    // Safe to index because a match on "aa12" implies at least two bytes of data.
                    // The level is taken from the final byte.
                    final byte batteryVal = data[data.length - 1];
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Masking with 0x7f keeps the low seven bits, giving 0 to 127. For
                            // example 0xE4 becomes 0x64, which is 100, and 0x32 stays 50.
                            ResultTV.setText("battery level " + (batteryVal & 0x7f) + "%");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "battery level " + (batteryVal & 0x7f) + "%");
                            LogUtils.saveLog(GATTDeviceBatteryActivity.this, true, false, System.currentTimeMillis(), "battery level " + (batteryVal & 0x7f) + "%");
                        }
                    });
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtils.e("onDescriptorWrite---");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setButtonStatus(true);
                }
            });
        }
    };

    /**
     * Returns true only when the adapter reports a connected state and a bonded device reports
     * itself connected. MAC must also contain that device's address, and the match is
     * case-sensitive. Returns false for a null or empty MAC, and for any exception thrown during
     * reflection.
     */
    public boolean isConnectClassicBT(String MAC) {
        boolean isconnect = false;
        if (!TextUtils.isEmpty(MAC)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            try {
                // getConnectionState is reached by reflection, with no arguments, and its result
                // is read as an int adapter state.
                Method getConnectionStateMethod = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);
                getConnectionStateMethod.setAccessible(true);
                int state = (int) getConnectionStateMethod.invoke(mBluetoothAdapter, (Object[]) null);

                if (state == BluetoothAdapter.STATE_CONNECTED) {
                    Log.d("test", "BluetoothAdapter.STATE_CONNECTED");
                    // Only bonded devices are considered, so a connected but unbonded device never
                    // matches.
                    Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                    Log.d("test", "devices:" + devices.size());

                    for (BluetoothDevice device : devices) {
                        // isConnected is likewise called reflectively on each bonded device; a
                        // missing method throws and is caught below.
                        Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                        getConnectionStateMethod.setAccessible(true);
                        boolean isConnected = (boolean) isConnectedMethod.invoke(device, (Object[]) null);
                        if (isConnected) {
                            // only the first connected bonded device is checked
                            isconnect = MAC.contains(device.getAddress());
                            break;
                        } else {

                            Log.d("test", device.getName() + " connect false(" + device.getAddress() + ")");
                        }
                    }
                }
            } catch (Exception e) {
                // Any reflection or invocation failure leaves isconnect false.
                e.printStackTrace();
            }
        }
        return isconnect;
    }


    /**
     * disconnect only requests the link to drop. The client itself is closed later, in the
     * disconnect branch of onConnectionStateChange.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        // Cleared so that a later close() sees no client.
        bluetoothGatt = null;
    }
}
