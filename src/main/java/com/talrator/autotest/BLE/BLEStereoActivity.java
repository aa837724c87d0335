/*
 * Lets the user set a connected BLE device to stereo, left-only or right-only playback, and to
 * enter or leave link mode, with the device address taken from shared preferences. Each button
 * checks the address field, stores the requested mode in type or pbtype and sends the command on a
 * new thread. Device replies come back through zgmOnCharacteristicChanged, are hex-encoded and
 * lowercased, and go to parseData, which reads type to choose the message it shows and logs. All
 * view updates are posted with runOnUiThread, and the buttons are enabled only when initData finds
 * the device already connected.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.BleUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;

import java.text.SimpleDateFormat;

public class BLEStereoActivity extends BaseActivity implements BleUtils.BleConnectCallback {

    /**
     * The channel button pressed last: 0 stereo, 1 left, 2 right, and -1 before any press.
     * setStereo's thread reads it to build the frame, and parseData reads it later to word the
     * reply, so a reply is always read against the most recent press.
     */
    private int type = -1;
    /**
     * Set to 1 by the enter-link button and 0 by the exit-link button; while it is still -1,
     * send1TON sends nothing.
     */
    private int pbtype = -1;
    private EditText gattStatusTV;
    private EditText stereoResultTV;
    private EditText macAddressET;
    private EditText operationLogTV;
    private BleUtils bleUtils;

    /**
     * btInto1TONBtn is bound to R.id.get_battery_id in initView but is wired as the
     * enter-link-mode button.
     */
    private Button setStereoBtn, setLeftBtn, setRightBtn, btInto1TONBtn, btExit1TONBtn;

    private SharedPreferences sharedPreferences;

    @Override
    protected void setAcktionBar(ActionBar mAcionBar) {
        super.setAcktionBar(mAcionBar);
        TextView titleText = mAcionBar.getCustomView().findViewById(R.id.actionbar_title);
        titleText.setText("Stereo");
    }

    /**
     * Enables or disables all five command buttons as a group; the work is posted to the UI
     * thread, so any thread may call it.
     */
    private void setButtonStatus(boolean flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStereoBtn.setEnabled(flag);
                setLeftBtn.setEnabled(flag);
                setRightBtn.setEnabled(flag);
                btInto1TONBtn.setEnabled(flag);
                btExit1TONBtn.setEnabled(flag);

            }
        });
    }

    /**
     * Prefixes on-screen log lines with a time stamp; every use is inside a runOnUiThread
     * runnable, so this shared instance is only touched on the UI thread.
     */
    private SimpleDateFormat format = new SimpleDateFormat("");

    /**
     * Called from the BLE callback with the lowercase hex reply, so all view work is wrapped in
     * runOnUiThread. The first branch reports channel-setup results and the second, which is
     * checked separately, reports link-mode results.
     */
    private void parseData(final String command) {
        LogUtils.e("parseData--" + command);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // An empty reply counts as a failed channel setup; it is shown, written to the
                // operation log and saved through LogUtils.saveLog.
                if (TextUtils.isEmpty(command)) {
                    stereoResultTV.setText("" + command);
                    operationLogTV.setText(format.format(System.currentTimeMillis()) +
                            "  " + "channel setup failed !!!");
                    LogUtils.saveLog(BLEStereoActivity.this, true, false, System.currentTimeMillis(),
                            "channel setup failed !!!");
                } else {
                    if (command.equals("")) {
                        // type selects which channel message fits this reply; with type still -1
                        // none of the branches runs and nothing is shown.
                        if (type == 0) {
                            stereoResultTV.setText("主设备播放左右声道");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) +
                                    "  " + "The device plays left and right channels");
                            LogUtils.saveLog(BLEStereoActivity.this, true, false, System.currentTimeMillis(),
                                    "The device plays left and right channels");
                        } else if (type == 1) {
                            stereoResultTV.setText("主设备播放左声道");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) +
                                    "  " + "The device plays left channels");
                            LogUtils.saveLog(BLEStereoActivity.this, true, false, System.currentTimeMillis(),
                                    "The device plays left channels");
                        } else if (type == 2) {
                            stereoResultTV.setText("主设备播放右声道");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) +
                                    "  " + "The device plays right channels");
                            LogUtils.saveLog(BLEStereoActivity.this, true, false, System.currentTimeMillis(),
                                    "The device plays right channels");
                        }
                    }
                }

                // This code already runs on the UI thread, so Activity.runOnUiThread runs these
                // nested runnables at once instead of queueing them.
                if (command.equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stereoResultTV.setText("");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) +
                                    "   " + "enter link mode");
                            LogUtils.saveLog(BLEStereoActivity.this, true, false, System.currentTimeMillis(),
                                    "enter link mode");
                        }
                    });

                } else if (command.equals("")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stereoResultTV.setText("");
                            operationLogTV.setText(format.format(System.currentTimeMillis()) +
                                    "   " + "exit link mode");
                            LogUtils.saveLog(BLEStereoActivity.this, true, false, System.currentTimeMillis(),
                                    "exit link mode");
                        }
                    });

                }
            }
        });
    }

    /**
     * Picks the enter or exit link command from pbtype and sends it on a new thread, which keeps
     * the BLE write off the UI thread.
     */
    private void send1TON() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (pbtype == 0) {
                    byte[] sendBuff = {};
                    bleUtils.sendData(sendBuff, BLEStereoActivity.this);
                } else if (pbtype == 1) {
                    byte[] sendBuff = {};
                    bleUtils.sendData(sendBuff, BLEStereoActivity.this);
                }
            }
        });
        thread.start();
    }

    /**
     * 改变声道的数据发送
     */
    private void setStereo() {
        // Patches the byte at index 5 of the frame with 0x01 for left or 0x02 for right; stereo
        // (type 0) sends the frame unchanged.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] sendBuff = {};
                if (type == 1) {
                    sendBuff[5] = 0x01;
                } else if (type == 2) {
                    sendBuff[5] = 0x02;
                }
                // Logs the outgoing frame as lowercase hex, for example bytes 0x1A 0x05 appear as
                // 1a05.
                LogUtils.e("send data " + encodeHexStr(sendBuff));
                bleUtils.sendData(sendBuff, BLEStereoActivity.this);
            }
        });
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: preferences must load before initData reads the stored address, and
        // initView must find the views before initListener attaches handlers to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stereo);
        sharedPreferences = this.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);
        initView();
        initListener();
        initData();
    }

    private void initView() {
        macAddressET = findViewById(R.id.bt_address_id);
        stereoResultTV = findViewById(R.id.stereo_result_id);
        gattStatusTV = findViewById(R.id.gatt_status_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);

        setStereoBtn = findViewById(R.id.set_stereo_id);
        setLeftBtn = findViewById(R.id.set_left_id);
        setRightBtn = findViewById(R.id.set_right_id);

        btInto1TONBtn = findViewById(R.id.get_battery_id);
        btExit1TONBtn = findViewById(R.id.exit_1ton_id);
    }


    private void initListener() {
        setStereoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkBluetoothAddress accepts only the uppercase colon-separated form, hence
                // toUpperCase. On an invalid address a toast is shown and the method returns
                // before type changes or anything is sent.
                boolean flag = BluetoothAdapter.checkBluetoothAddress(macAddressET.getText().toString().toUpperCase());
                if (!flag) {
                    Toast.makeText(BLEStereoActivity.this, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                // type is set before setStereo starts its thread, because both that thread and the
                // later parseData call read it.
                type = 0;
                setStereo();
            }
        });

        setLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = BluetoothAdapter.checkBluetoothAddress(macAddressET.getText().toString().toUpperCase());
                if (!flag) {
                    Toast.makeText(BLEStereoActivity.this, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                type = 1;
                setStereo();
            }
        });


        setRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = BluetoothAdapter.checkBluetoothAddress(macAddressET.getText().toString().toUpperCase());
                if (!flag) {
                    Toast.makeText(BLEStereoActivity.this, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                type = 2;
                setStereo();
            }
        });

        btInto1TONBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = BluetoothAdapter.checkBluetoothAddress(macAddressET.getText().toString().toUpperCase());
                if (!flag) {
                    Toast.makeText(BLEStereoActivity.this, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                // pbtype must be set before send1TON, whose thread reads it to choose the command.
                pbtype = 1;
                send1TON();
            }
        });

        btExit1TONBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = BluetoothAdapter.checkBluetoothAddress(macAddressET.getText().toString().toUpperCase());
                if (!flag) {
                    Toast.makeText(BLEStereoActivity.this, "", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Exit uses pbtype 0, which send1TON maps to the second of its two frames.
                pbtype = 0;
                send1TON();
            }
        });
    }

    /**
     * Gets the shared BleUtils, fills the address field from preferences and sets the buttons from
     * the device's current connection state.
     */
    private void initData() {
        bleUtils = BleUtils.getInstance(this);

        macAddressET.setText(sharedPreferences.getString("", ""));

        if (!TextUtils.isEmpty(macAddressET.getText().toString())) {
            BluetoothDevice device = bleUtils.getAdapter().getRemoteDevice(macAddressET.getText().toString());
            // Defaults to disconnected, so a null device leaves the buttons disabled.
            int connectState = BluetoothProfile.STATE_DISCONNECTED;
            if (device != null) {
                connectState = bleUtils.getConnectState(device);
            }
            if (connectState == BluetoothProfile.STATE_DISCONNECTED) {//disconnected
                gattStatusTV.setText("");
                setButtonStatus(false);
            }
            // Only the connected state enables the buttons; connecting and disconnecting keep them
            // disabled, and zgmBleStatus later changes only the status text.
            if (connectState == BluetoothProfile.STATE_CONNECTED) {
                gattStatusTV.setText("");
                setButtonStatus(true);
            }
            if (connectState == BluetoothProfile.STATE_CONNECTING) {// connecting
                gattStatusTV.setText("");
                setButtonStatus(false);
            }
            if (connectState == BluetoothProfile.STATE_DISCONNECTING) {// disconnecting
                gattStatusTV.setText("");
                setButtonStatus(false);
            }
        } else {
            // With no stored address there is no device to query, so the buttons stay disabled.
            gattStatusTV.setText("");
            setButtonStatus(false);
        }
    }


    /**
     * Turns each byte into two lowercase hex digits, high nibble first. Masking with 0xF0 before
     * the unsigned shift keeps negative bytes correct: (byte)0xF3 is -13, 0xF0 & -13 is 0xF0, and
     * >>> 4 gives 15, so the output is "f3".
     */
    private String encodeHexStr(byte[] data) {
        char[] DIGITS_LOWER =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        int l = data.length;
        // Two characters per byte, so l << 1 is 2 × l; three bytes give six characters.
        char[] out = new char[l << 1];
        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = DIGITS_LOWER[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS_LOWER[0x0F & data[i]];
        }
        return new String(out);
    }


    @Override
    public void zgmOnCharacteristicChanged(byte[] data) {
        // The reply is lowercased so that parseData's string comparisons do not depend on how
        // Constants.encodeHexStr cases its digits.
        parseData(Constants.encodeHexStr(data).toLowerCase());
    }

    @Override
    public void zgmBleStatus(String staus) {
        // Shows the connection status text supplied by BleUtils as it is.
        gattStatusTV.setText(staus);
    }

    /**
     * Descriptor-write and MTU events are not used by this screen, so both handlers are empty.
     */
    @Override
    public void zgmOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void zgmOnMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }
}
