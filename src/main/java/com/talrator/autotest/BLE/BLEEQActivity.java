/*
 * Reads and edits the equalizer settings of the saved BLE device. When the device is already
 * connected, initData passes this activity to requestBleConnect. The descriptor-write callback
 * then asks for an MTU of 100, and a successful MTU change sends the EQ query. Reply frames are
 * buffered until complete and split into per-preset records. The record whose first byte matches
 * the reported current ID fills eqitemInfos, which the list adapter shows as one slider per band.
 * Releasing a slider, or pressing the button to apply the non-matching record, rebuilds the set
 * command from Current_EQ and eqitemInfos on a background thread.
 */
package com.talrator.autotest.BLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.BleUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;
import com.talrator.autotest.View.RulerSeekBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BLEEQActivity extends BaseActivity implements BleUtils.BleConnectCallback {
    private EditText gattStatusTV;
    private EditText macAddressET;
    private EditText ResultTV;
    private EditText operationLogTV;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private Button btEQBtn;

    private SharedPreferences sharedPreferences;
    private BleUtils bleUtils;

    private ListView eqList;
    private EQListAdapter eqListAdapter;
    /**
     * Last progress reported by any row's slider. getProgress snaps this shared value, not the bar
     * passed to it.
     */
    private int onProgressChangedValue = 0;

    /**
     * True only while the button's request is being built. setEQ then copies Defalut_EQ's values
     * into eqitemInfos and clears the flag.
     */
    private boolean setDefalutEQ = false;
    /**
     * Two hex characters taken from byte 4 of the reply and matched against the first byte of each
     * record.
     */
    private String Current_EQ_ID;
    /**
     * Hex record of the active preset: byte 0 is its ID, byte 1 the band count, and band i's value
     * sits at byte 3 + 2i. It stays empty until a reply is parsed, which makes initEQView return
     * early.
     */
    private String Current_EQ = "";
    private String Defalut_EQ;
    /**
     * Collects the hex text of reply frames until the length given in byte 2 is reached.
     */
    private String recieve_eq_value = "";
    private int EQ_Parameter_count = 0;
    /**
     * Read from byte 3 of the reply. It sets the slider step 100 / (2 * scope), which is 16 for
     * scope 3, and the number of ruler marks.
     */
    private int EQ_parameter_scope = 0;
    /**
     * EQ data struct
     */
    private ArrayList<String> eqitemInfos = new ArrayList<>();

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        TextView title = actionBar.getCustomView().findViewById(R.id.actionbar_title);
        title.setText("EQ");
    }

    private void setButtonStatus(boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btEQBtn.setEnabled(enable);
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eq);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, MODE_PRIVATE);
        initView();
        initListener();
        initData();
    }

    /**
     * Four-byte query; its reply is assembled in zgmOnCharacteristicChanged.
     */
    private void getEQ() {
        byte[] getEQByte = {(byte) 0xaa, 0x6c, 0x01, 0x00};
        bleUtils.sendData(getEQByte, BLEEQActivity.this);
    }

    private void setEQ() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Length for the command: two bytes per band plus two, so three bands give 8.
                int setDefalutEQCount = EQ_Parameter_count * 2 + 2;
                if (setDefalutEQ) {
                    LogUtils.e("setDefalutEQ---");
                    // Takes band i's value from byte 3 + 2i of Defalut_EQ, the same layout that
                    // initEQView reads from Current_EQ.
                    for (int i = 0; i < eqitemInfos.size(); i++) {
                        String setEQ = Defalut_EQ.substring(3 * 2 + i * 4, 3 * 2 + i * 4 + 2);
                        eqitemInfos.set(i, setEQ);
                    }
                }
                setDefalutEQ = false;
                LogUtils.e("Current_EQ---" + Current_EQ);
                // The command is 0xaa, 0x6e, the length byte and then every byte of Current_EQ, so
                // record byte k lands at data[k + 3].
                byte[] setEQDatas = Constants.hexTobytes(Current_EQ);
                byte[] data = new byte[setEQDatas.length + 3];
                data[0] = (byte) 0xaa;
                data[1] = 0x6e;
                // The decimal digits of the count are read as hexadecimal before the cast; for
                // three bands, 8 stays 8.
                data[2] = (byte) Integer.parseInt(String.valueOf(setDefalutEQCount), 16);
                for (int i = 0; i < data.length; i++) {
                    if (i >= 3)
                        data[i] = setEQDatas[i - 3];
                }

                // Overwrites each band's value byte, record byte 3 + 2i, which is data[6 + 2i];
                // the rest of Current_EQ is sent unchanged. Example: band 1 holding "fe" sets
                // data[8] to 0xfe.
                for (int i = 0; i < eqitemInfos.size(); i++) {
                    data[5 + i * 2 + 1] = (byte) Integer.parseInt(eqitemInfos.get(i), 16);
                }
                bleUtils.sendData(data, BLEEQActivity.this);
            }
        }).start();
    }

    private void initEQView() {
        if (Current_EQ == "") {
            return;
        }
        LogUtils.e("currentEQ---" + Current_EQ);
        // The band count is record byte 1, which is hex characters 2 and 3.
        EQ_Parameter_count = Integer.parseInt(Current_EQ.substring(1 * 2, 2 * 2), 16);
        // Clearing and refilling through the adapter replace the local slider values with the
        // device's.
        eqListAdapter.clear();
        for (int i = 0; i < EQ_Parameter_count; i++) {
            eqListAdapter.addItem(Current_EQ.substring(3 * 2 + i * 4, 3 * 2 + i * 4 + 2));
        }
        LogUtils.e("EQ_Parameter_count--" + EQ_Parameter_count + "--eqitemInfos" + eqitemInfos);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eqListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initView() {
        macAddressET = findViewById(R.id.bt_address_id);
        ResultTV = findViewById(R.id.stereo_result_id);
        gattStatusTV = findViewById(R.id.gatt_status_id);
        operationLogTV = findViewById(R.id.stereo_operation_log_id);
        btEQBtn = findViewById(R.id.get_eq_id);
        eqList = findViewById(R.id.list_eq_id);
        eqListAdapter = new EQListAdapter();
        eqList.setAdapter(eqListAdapter);
        // Stays disabled until initData finds the device connected.
        setButtonStatus(false);
    }

    private void initListener() {
        btEQBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty MAC field blocks the request.
                if (TextUtils.isEmpty(macAddressET.getText())) {
                    ResultTV.setText("MAC 地址不能为空");
                    return;
                }
                // This flag makes setEQ overwrite eqitemInfos with the non-current record's values
                // before it builds the command.
                setDefalutEQ = true;
                setEQ();
            }
        });
    }

    /**
     * 初始化
     */
    private void initData() {
        bleUtils = BleUtils.getInstance(this);
        macAddressET.setText(sharedPreferences.getString("SEL_BLE_MAC", ""));
        if (!TextUtils.isEmpty(macAddressET.getText().toString())) {
            int stateInt = BluetoothGatt.STATE_DISCONNECTED;
            BluetoothDevice device = bleUtils.getAdapter().getRemoteDevice(macAddressET.getText().toString());
            if (device != null) {
                stateInt = bleUtils.getConnectState(device);
            }

            if (stateInt == BluetoothGatt.STATE_DISCONNECTED) {
                gattStatusTV.setText("\u5df2\u65ad\u5f00\u8fde\u63a5");
                setButtonStatus(false);
            }
            if (stateInt == BluetoothGatt.STATE_CONNECTED) {
                gattStatusTV.setText("\u5df2\u8fde\u63a5");
                setButtonStatus(true);
                // Only the connected branch passes this activity to requestBleConnect; the EQ read
                // starts from the callbacks below, not from here.
                bleUtils.requestBleConnect(macAddressET.getText().toString(), BLEEQActivity.this);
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

    @Override
    public void zgmBleStatus(String status) {
        ResultTV.setText(status);
    }

    @Override
    public void zgmOnMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        LogUtils.e("onMtuChanged MTU = " + mtu);
        // Only a successful MTU change triggers the EQ query; a failure is logged and nothing is
        // requested.
        if (BluetoothGatt.GATT_SUCCESS == status) {
            LogUtils.e("onMtuChanged success MTU = " + mtu);
            getEQ();
        } else {
            LogUtils.e("onMtuChanged fail MTU = " + mtu);
        }
    }

    @Override
    public void zgmOnDescriptorWrite(BluetoothGatt mGatt, BluetoothGattDescriptor descriptor, int status) {
        // Asking for a 100-byte MTU is the step that leads, through zgmOnMtuChanged, to the EQ
        // query.
        if (mGatt != null) {
            // retry until the MTU request is accepted
            while (!mGatt.requestMtu(100)) {
            }
        }
    }

    @Override
    public void zgmOnCharacteristicChanged(byte[] packetData) {
        String hexString = Constants.encodeHexStr(packetData);
        Log.e("btvalidator...", "receive data = " + hexString);

        // Frames are appended to recieve_eq_value, and parsing starts once it holds the whole
        // reply: 3 header bytes plus the length in byte 2 (2 blocks of 3 parameters: 42 hex
        // characters). The buffer is then emptied for the next reply.
        if (hexString.startsWith("aa6d") || hexString.startsWith("03")) {
            recieve_eq_value = recieve_eq_value + hexString;
        }
        // The length test parses byte 2 before the fields below. With 42 characters and byte 2
        // equal to hex 12, which is 18, (18 + 3) * 2 = 42 is met.
        if ((hexString.startsWith("aa6d") || hexString.startsWith("03")) && recieve_eq_value.length() >= 6
                && recieve_eq_value.length() >= (Integer.parseInt(recieve_eq_value.substring(2 * 2, 3 * 2), 16) + 3) * 2) {
            int payloadLength = 0;
            String headerByte = recieve_eq_value.substring(2 * 2, 3 * 2);
            payloadLength = Integer.parseInt(headerByte, 16);
            headerByte = recieve_eq_value.substring(3 * 2, 4 * 2);
            // Byte 3 is the scope, byte 4 the current preset ID and byte 6 the band count, which
            // is also byte 1 of the first record.
            EQ_parameter_scope = Integer.parseInt(headerByte, 16);
            headerByte = recieve_eq_value.substring(4 * 2, 5 * 2);
            Current_EQ_ID = headerByte;
            headerByte = recieve_eq_value.substring(6 * 2, 7 * 2);
            EQ_Parameter_count = Integer.parseInt(headerByte, 16);

            // Records start at byte 5. The buffer is cleared right afterwards so that the next
            // reply starts fresh.
            final String all_eq = recieve_eq_value.substring(5 * 2, recieve_eq_value.length());
            recieve_eq_value = "";
            // Each record holds two bytes per band plus two. Example: length 18 and 3 bands give
            // (18 - 2) / 8 = 2 records, and the 32 remaining characters split into two records of
            // 16.
            int eqCount = (payloadLength - 2) / (EQ_Parameter_count * 2 + 2);
            int single_eq_len = all_eq.length() / eqCount;

            LogUtils.e("--eqCount--" + eqCount + " Current_EQ_ID--" + Current_EQ_ID + " single_eq_len--" + single_eq_len);
            for (int i = 0; i < eqCount; i++) {
                String single_eq = all_eq.substring(i * single_eq_len, (i + 1) * single_eq_len);
                LogUtils.e("all_eq---" + all_eq + "single_eq---" + single_eq);
                // A record that starts with the current ID becomes Current_EQ; any other becomes
                // Defalut_EQ, and the last one wins when there are several.
                if (single_eq.startsWith(Current_EQ_ID)) {
                    Current_EQ = single_eq;
                } else {
                    Defalut_EQ = single_eq;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // initEQView refills eqitemInfos from the chosen record before the list is
                    // redrawn.
                    initEQView();
                    ResultTV.setText("\u83b7\u53d6EQ\u6210\u529f!");
                    eqListAdapter.notifyDataSetChanged();
                }
            });
        }

        // Either marker anywhere in a packet is taken as the answer to a set command; no other
        // reply content is checked.
        if (hexString.contains("aa00026e00") || hexString.contains("aa12030044e4")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ResultTV.setText("\u8bbe\u7f6eEQ\u6210\u529f!");
                    eqListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * list EQ 对象
     */
    private class EQListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        public EQListAdapter() {
            mInflator = BLEEQActivity.this.getLayoutInflater();
        }

        /**
         * 添加一个EQ参数值
         */
        public void addItem(String item) {
            eqitemInfos.add(item);
        }

        public void clear() {
            eqitemInfos.clear();
        }

        public ArrayList<String> getData() {
            return eqitemInfos;
        }

        @Override
        public int getCount() {
            return eqitemInfos.size();
        }

        @Override
        public Object getItem(int i) {
            return eqitemInfos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Binds row i: sets the ruler marks and the slider position from eqitemInfos[i] and the
         * scope, then labels the row by its position.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            EQViewHolder eQViewHolder = null;
            // General ListView optimization code: reuse views
            if (view == null) {
                view = mInflator.inflate(R.layout.list_eq_item, null);
                eQViewHolder = new EQViewHolder();
                // Initialize the controls
                eQViewHolder.itemName = view.findViewById(R.id.text_name);
                eQViewHolder.seekBar = view.findViewById(R.id.progressBar_id);
                view.setTag(eQViewHolder);
            } else {
                eQViewHolder = (EQViewHolder) view.getTag();
            }
            // Scope 3 gives 5 ruler marks.
            eQViewHolder.seekBar.setRulerCount(EQ_parameter_scope * 2 - 1);
            eQViewHolder.seekBar.setProgress(valueChangeProgress(Integer.parseInt(eqitemInfos.get(i), 16)));
            switch (i) {
                case 0:
                    eQViewHolder.itemName.setText("BASS" + "\uFF1A");
                    break;
                case 1:
                    eQViewHolder.itemName.setText("MID" + "\uFF1A");
                    break;
                case 2:
                    eQViewHolder.itemName.setText("TREBLE" + "\uFF1A");
                    break;
                case 3:
                    eQViewHolder.itemName.setText("TREBLE" + "\uFF1A" + "+ 1");
                    break;
                case 4:
                    eQViewHolder.itemName.setText("TREBLE" + "\uFF1A" + "+ 2");
                    break;
                default:
                    break;
            }
            // A new listener is attached on every bind so that it captures this row's position i,
            // even when the view is reused.
            eQViewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        ResultTV.setText("\u6b63\u5728\u8bbe\u7f6eEQ...");
                    }
                    // Records every change, including programmatic ones from setProgress, into the
                    // single field that getProgress reads.
                    onProgressChangedValue = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    System.out.println("com.example.screenBrightnessTest.MyActivity.onStopTrackingTouch");
                    // Snaps the bar to its mark, stores the device value for row i and sends the
                    // whole band list in one command.
                    seekBar.setProgress(getProgress(seekBar));
                    eqitemInfos.set(i, progressChangeValue(getProgress(seekBar)));
                    // Cleared so that setEQ sends the edited values instead of the non-current
                    // record's.
                    setDefalutEQ = false;
                    setEQ();
                    LogUtils.e("i == " + i + "value--" + getProgress(seekBar) + "---eqitemInfos" + String.valueOf(eqitemInfos));
                }
            });
            return view;
        }
    }

    /**
     * EQ 列表项的控件
     */
    private static class EQViewHolder {
        RulerSeekBar seekBar;
        TextView itemName;
    }

    /**
     * 将EQ 对应的数值转换为seekbar 位的位置，用于更新seekbar UI
     */
    private int valueChangeProgress(int value) {
        // Bytes 253 to 255 are the two's-complement form of -3 to -1; values 0 to 3 map to
        // themselves, and any other value becomes 0.
        switch (value) {
            case 0:
                value = 0;
                break;
            case 1:
                value = 1;
                break;
            case 2:
                value = 2;
                break;
            case 3:
                value = 3;
                break;
            case 253:
                value = -3;
                break;
            case 254:
                value = -2;
                break;
            case 255:
                value = -1;
                break;
            default:
                value = 0;
        }
        // Example with scope 3: the step is 16, so 0xfe (-2) gives 50 - 32 = 18, and 2 gives 82.
        int changeLevel = 100 / (EQ_parameter_scope * 2);
        return 50 + changeLevel * value;
    }

    /**
     * 将seekbar 的进度对齐到最近的刻度位置
     */
    private int getProgress(SeekBar seekBar) {
        // Snaps to the mark whose band contains the progress. With scope 3 the step is 16 and the
        // thresholds are 92, 76, 60, 44, 28, 12 and -4, so 80 snaps to 82 and 5 snaps to 2: the
        // marks 50 + value * 16 that valueChangeProgress gives.
        int scope = EQ_parameter_scope;
        int scopeValue = 100 / (2 * scope);
        double halfStep = scopeValue / 2.0;
        int value = 50;
        // Checks 2 * scope + 1 thresholds from the top down; a progress below every threshold
        // keeps the middle value 50.
        for (int i = 0; i < 2 * scope + 1; i++) {
            double threshold = 100 - halfStep - 1 * i * scopeValue;
            if (onProgressChangedValue >= threshold) {
                value = 50 + (scope - i) * (100 / (scope * 2));
                break;
            }
        }
        return value;
    }

    /**
     * 将seekbar 的进度按范围转换为EQ设备可识别的数值
     */
    private String progressChangeValue(int progress) {
        // Reverses valueChangeProgress. Java division truncates toward zero, so with scope 3, 82
        // gives 2 ("02") and 18 gives -32 / 16 = -2 ("fe"). A result outside -3 to 3 stays "00".
        int changeValue = (progress - 50) / (100 / (EQ_parameter_scope * 2));
        String value = "00";
        switch (changeValue) {
            case 0:
                value = "00";
                break;
            case 1:
                value = "01";
                break;
            case 2:
                value = "02";
                break;
            case 3:
                value = "03";
                break;
            case -3:
                value = "fd";
                break;
            case -2:
                value = "fe";
                break;
            case -1:
                value = "ff";
                break;
        }
        return value;
    }
}
