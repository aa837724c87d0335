/*
 * Switches the prompt tone of a connected BLE device on or off and keeps a Switch in step with the
 * device's reported state. Toggling the switch sends a set command chosen from toneStatus, and one
 * second later a background thread sends a status query. The device's reply reaches
 * zgmOnCharacteristicChanged, which parses the value after the sixth hex character and updates the
 * switch and toneStatus on the UI thread. At start-up initData sends a query only if the stored
 * device is already connected.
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
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.BleUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;

import java.text.SimpleDateFormat;

public class BLEToneActivity extends BaseActivity implements BleUtils.BleConnectCallback {

    private EditText gattStatusTV;
    private EditText ResultTV;
    private EditText macAddressET;
    private EditText operationLogTV;
    private Switch set_tone_switch;
    private BleUtils bleUtils;

    private SharedPreferences sharedPreferences;

    @Override
    protected void setAcktionBar(ActionBar mAcionBar) {
        super.setAcktionBar(mAcionBar);
        TextView titleText = mAcionBar.getCustomView().findViewById(R.id.actionbar_title);
        titleText.setText("Tone");
    }


    private SimpleDateFormat format = new SimpleDateFormat("");
    /**
     * The last tone state the device reported; only replies change it, so a toggle picks its
     * command from the device's state and not from the switch position.
     */
    private boolean toneStatus;
    /**
     * 1 when the device last reported the tone off, 2 when it reported it on, and reset to 0 after
     * sending so that a repeated setTone call sends no set command.
     */
    private int type = -1;

    /**
     * 切换提示音
     */
    private void setTone() {
        // The set command is sent on the calling UI thread, while the follow-up query waits one
        // second on its own thread so the UI is not blocked.
        if (type == 1) {
            byte[] sendBuff = {};
            bleUtils.sendData(sendBuff, this);
            type = 0;
        } else if (type == 2) {
            byte[] sendBuff = {};
            bleUtils.sendData(sendBuff, this);
            type = 0;
        }
        Thread thread = new Thread(new Runnable() {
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
        });
        thread.start();
    }

    /**
     * Sends the status query, whose answer arrives through zgmOnCharacteristicChanged; it is
     * called from both the UI thread and setTone's background thread.
     */
    private void getTone() {
        byte[] sendBuff = {};
        bleUtils.sendData(sendBuff, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tone);
        sharedPreferences = this.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);
        initView();
        initListener();
        initData();
    }

    private void initView() {
        macAddressET = findViewById(R.id.bt_address_id);
        ResultTV = findViewById(R.id.stereo_result_id);
        gattStatusTV = findViewById(R.id.gatt_status_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);

        set_tone_switch = findViewById(R.id.set_tone_id);

    }


    private void initListener() {
        set_tone_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ResultTV.setText("set tone ---");
                // The command depends on toneStatus, not on isChecked, so the request is always
                // the opposite of what the device last reported.
                if (!toneStatus) {
                    type = 1;
                } else {
                    type = 2;
                }
                setTone();
            }
        });

    }

    private void initData() {
        bleUtils = BleUtils.getInstance(this);

        macAddressET.setText(sharedPreferences.getString("", ""));

        // Only a connected device gets the initial status query; the other states only set the
        // status text.
        if (!TextUtils.isEmpty(macAddressET.getText().toString())) {
            BluetoothDevice device = bleUtils.getAdapter().getRemoteDevice(macAddressET.getText().toString());
            int connectState = BluetoothProfile.STATE_DISCONNECTED;
            if (device != null) {
                connectState = bleUtils.getConnectState(device);
            }
            if (connectState == BluetoothProfile.STATE_DISCONNECTED) {//disconnected
                gattStatusTV.setText("");
            }
            if (connectState == BluetoothProfile.STATE_CONNECTED) {// connected
                gattStatusTV.setText("");
                // query the current tone status
                getTone();
            }
            if (connectState == BluetoothProfile.STATE_CONNECTING) {// connecting
                gattStatusTV.setText("");
            }
            if (connectState == BluetoothProfile.STATE_DISCONNECTING) {// disconnecting
                gattStatusTV.setText("");
            }
        } else {
            gattStatusTV.setText("");
        }
    }


    @Override
    public void zgmOnCharacteristicChanged(byte[] data) {
        final String command = Constants.encodeHexStr(data);
        Log.e("btvalidator...", "onCharacteristicChanged ......" + command);
        // Only replies that pass this check are parsed; all others are just logged above.
        if (command.contains(""))
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int length = command.length();
                    // Parses from index 6 to the end as base-16 text. For an eight-character reply
                    // ending in "01", substring(6) is "01", which parses to 1, so s is "1"; any
                    // value other than 0 or 1 changes nothing.
                    String s = Integer.parseInt(command.substring(6, length), 16) + "";
                    if (s.equals("0")) {
                        // The switch and toneStatus are updated together, so the next toggle sends
                        // the opposite of this reported state.
                        set_tone_switch.setChecked(false);
                        toneStatus = false;
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "tone off");
                        LogUtils.saveLog(BLEToneActivity.this, true, false, System.currentTimeMillis(), "tone off");
                        ResultTV.setText("tone off");
                    } else if (s.equals("1")) {
                        set_tone_switch.setChecked(true);
                        toneStatus = true;
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  " + "tone on");
                        LogUtils.saveLog(BLEToneActivity.this, true, false, System.currentTimeMillis(), "tone on");
                        ResultTV.setText("tone on");
                    }
                }
            });


    }

    @Override
    public void zgmBleStatus(String staus) {
        gattStatusTV.setText(staus);
    }

    @Override
    public void zgmOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void zgmOnMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }
}
