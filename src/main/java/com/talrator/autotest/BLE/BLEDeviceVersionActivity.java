/*
 * Shows the connection state of the saved BLE device and, when that device is connected, lets the
 * user ask it for its firmware version. onCreate loads the shared preferences, binds the views and
 * wires the button, then reads the stored MAC to set the status text and the button state. The
 * button sends a three-byte request through the shared BleUtils instance, with this activity as
 * callback. The reply arrives in zgmOnCharacteristicChanged, which reads three version bytes,
 * shows them as "vX.Y.Z", stores them under "version" in the same preferences file and logs the
 * outcome.
 */
package com.talrator.autotest.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.SharedPreferences;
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
import com.talrator.autotest.CommonHelper.BleUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;

import java.text.SimpleDateFormat;

public class BLEDeviceVersionActivity extends BaseActivity implements BleUtils.BleConnectCallback {
    private EditText gattStatusTV;
    private EditText macAddressET;
    private EditText ResultTV;
    private EditText operationLogTV;
    /**
     * Millisecond timestamp format put in front of each line written to the operation log view.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private Button btVersionBtn;
    private BleUtils bleUtils;
    private SharedPreferences sharedPreferences;

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        TextView title = actionBar.getCustomView().findViewById(R.id.actionbar_title);
        title.setText("Version");
    }

    /**
     * Posts the change to the UI thread, so this can be called from BLE callbacks as well as from
     * onCreate.
     */
    private void setButtonStatus(boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btVersionBtn.setEnabled(enable);
            }
        });
    }

    /**
     * initView must run before the other two init calls, and the preferences must be loaded before
     * initData reads the stored MAC.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_version);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, MODE_PRIVATE);
        initView();
        initListener();
        initData();
    }

    private void initView() {
        macAddressET = findViewById(R.id.bt_address_id);
        ResultTV = findViewById(R.id.stereo_result_id);
        gattStatusTV = findViewById(R.id.gatt_status_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);
        btVersionBtn = findViewById(R.id.get_version_id);
    }

    private void initListener() {
        btVersionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
//                AA41
                byte[] versionBytes = {(byte) 0xaa, 0x41, 0x00};
                // The reply is not awaited here; it is handled later in
                // zgmOnCharacteristicChanged.
                bleUtils.sendData(versionBytes,BLEDeviceVersionActivity.this);
            }
        });
    }

    /**
     * 初始化
     */
    private void initData() {
        bleUtils = BleUtils.getInstance(this);
        // The MAC is read from preferences under "SEL_BLE_MAC". An empty value skips the state
        // lookup and leaves the button disabled.
        macAddressET.setText(sharedPreferences.getString("SEL_BLE_MAC", ""));
        if (!TextUtils.isEmpty(macAddressET.getText().toString())) {
            // Starts as disconnected, so a null device falls into the disabled case.
            int stateInt = BluetoothGatt.STATE_DISCONNECTED;
            BluetoothDevice device = bleUtils.getAdapter().getRemoteDevice(macAddressET.getText().toString());
            if (device != null) {
                stateInt = bleUtils.getConnectState(device);
            }
            if (stateInt == BluetoothGatt.STATE_DISCONNECTED) {
                gattStatusTV.setText("\u5df2\u65ad\u5f00\u8fde\u63a5");
                setButtonStatus(false);
            }
            // Only the connected state enables the version button; the other three states disable
            // it.
            if (stateInt == BluetoothGatt.STATE_CONNECTED) {
                gattStatusTV.setText("\u5df2\u8fde\u63a5");
                setButtonStatus(true);
            }
            if (stateInt == BluetoothGatt.STATE_CONNECTING) {
                gattStatusTV.setText("\u8fde\u63a5\u4e2d");
                setButtonStatus(false);
            }
            if (stateInt == BluetoothGatt.STATE_DISCONNECTING) {
                gattStatusTV.setText("\u65ad\u5f00\u4e2d");
                setButtonStatus(false);
            }
        } else {
            gattStatusTV.setText("\u8bf7\u5148\u8fde\u63a5\u8bbe\u5907");
            setButtonStatus(false);
        }
    }

    /**
     * commit writes synchronously, and its boolean result is ignored.
     */
    private void saveStringInfoToPres(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public void zgmBleStatus(String status) {
        gattStatusTV.setText(status);
    }

    @Override
    public void zgmOnMtuChanged(BluetoothGatt mGatt, int mtu, int status) {

    }

    @Override
    public void zgmOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }


    @Override
    public void zgmOnCharacteristicChanged(byte[] packetData) {
        // The parsing below assumes two hex characters per byte.
        String dataString = Constants.encodeHexStr(packetData);
        Log.e("btvalidator..." , "receive == " + dataString);
        // Packets without "aa42" are ignored apart from the log line above.
        if (dataString.contains("aa42")) {
            int vesion1 = 0;
            int vesion2 = 0;
            int vesion3 = 0;
            // Fourteen characters cover seven bytes. The parse reads bytes 3 to 5 counted from the
            // start of the packet, not from where "aa42" was found. Example: "aa420301020300"
            // drops its first six characters to become "01020300", which gives 1, 2 and 3.
            if (dataString.length() >= 14) {
                dataString = dataString.substring(6, dataString.length());
                String versionPart = dataString.substring(0, 2);
                vesion1 = Integer.parseInt(versionPart, 16);
                versionPart = dataString.substring(2, 4);
                vesion2 = Integer.parseInt(versionPart, 16);
                versionPart = dataString.substring(4, 6);
                vesion3 = Integer.parseInt(versionPart, 16);
            } else {
                // A short reply reports failure and returns before any version is stored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ResultTV.setText("\u83b7\u53d6\u7248\u672c\u5931\u8d25");
                        String version = "  Failed to get device version !!!";
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + version);
                        LogUtils.saveLog(BLEDeviceVersionActivity.this, true, false, System.currentTimeMillis(), "Failed to get device version !!!");
                    }
                });
                return;
            }
            // Each byte is shown in decimal, so the example above becomes "v1.2.3".
            final String version = "v" + vesion1 + "." + vesion2 + "." + vesion3;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread together with the view updates; the saved value
                    // replaces any earlier one.
                    saveStringInfoToPres("version", version);
                    ResultTV.setText(version);
                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  device version is " + version);
                    LogUtils.saveLog(BLEDeviceVersionActivity.this, true, false, System.currentTimeMillis(), "device version is " + version);
                }
            });
        }
    }

}
