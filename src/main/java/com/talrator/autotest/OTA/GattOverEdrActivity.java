/*
 * Runs a firmware upgrade to a Bluetooth device over a GATT link from a single screen. It reads
 * the saved device address, uses reflection to check whether that classic Bluetooth device is
 * connected, picks a .bin file from a folder on external storage, and passes the address and file
 * to OtaHelper. OtaHelper reports back through the BleCommonResultCallback methods, which enable
 * or disable the start, pause and cancel buttons and fill in the status, byte, package and
 * progress views; BTUtils reports link changes through BTOperateResult. In LOOP mode, a failure
 * schedules another doUpgrade on the handler three seconds later, and a reconnect after at least
 * one success starts the next run, with totals kept in successCnt and failCnt.
 */
package com.talrator.autotest.OTA;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.BTUtils;
import com.talrator.autotest.CommonHelper.BleCommonResultCallback;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.CommonHelper.OperationResult;
import com.talrator.autotest.CommonHelper.OtaHelper;
import com.talrator.autotest.CommonHelper.UPGRADE_MODE;
import com.talrator.autotest.R;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Set;

/**
 * One instance serves as the callback for both helpers: initData passes it to
 * BTUtils.setBtResultCallback, and doUpgrade passes it to OtaHelper.startOTA.
 */
public class GattOverEdrActivity extends BaseActivity implements BleCommonResultCallback, BTUtils.BTOperateResult {
    private EditText btAddressET;
    private CheckBox otaModeSp;
    private Button otaBtn;
    private TextView otaStatusTV;
    private EditText gattStatusTV;
    private TextView otaTimeTV;
    private TextView otabytesTV;
    private TextView otapackageTV;
    private ProgressBar progressBar;
    private TextView speedTV;
    private Button otaCancel;
    private Button pauseBtn;
    private TextView cntStatisticsTV;
    private TextView otafilepath;
    private CheckBox getCountCB;
    private EditText operationLogTV;


    private OtaHelper otaHelper;
    /**
     * Set by the ota_mode checkbox and read by the result callbacks, which use it to choose the
     * button states after a run and to decide whether to retry or restart on their own.
     */
    private UPGRADE_MODE otaMode = UPGRADE_MODE.SINGLE;
    /**
     * Both counters reset to zero whenever the mode checkbox changes. Each DFU_ERROR adds to
     * failCnt, but the LOOP-mode statistics line is the only place it is shown.
     */
    private long successCnt = 0;
    private long failCnt = 0;
    /**
     * Passed unchanged to every startOTA call as its transport flag; nothing in this class ever
     * changes it.
     */
    private boolean gattOverBt = true;
    private BTUtils btUtils;
    /**
     * Mirrors the getCount checkbox and is forwarded to OtaHelper.openMultiPage each time the box
     * is toggled.
     */
    private boolean getCountFlag = false;
    /**
     * Filled by onGetPackageCount and used only in the status text shown when LOOP mode starts
     * another run; it stays 1 until the helper reports a count.
     */
    private int page_per_ack = 1;
    /**
     * Holds the last totals from onUpgradingInfo so DFU_SUCCESS can show full counters such as
     * 1024/1024; CONN_SUCCESS resets both to zero.
     */
    private int mFilelen;
    private long mTotalPackage;
    private SharedPreferences sharedPreferences;
    /**
     * SimpleDateFormat is not thread-safe, but here it is only used in click handlers and
     * runOnUiThread bodies, so every use runs on the UI thread.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    // Runs the LOOP mode's delayed retries; what it still holds is dropped in onDestroy.
    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gatt_over_edr);
        // initView must run first because initData writes into the views, and initListener needs
        // the otaHelper that initData creates; getOTAFile then fills in the file path used by
        // doUpgrade.
        initView();
        initData();
        initListener();
        getOTAFile();
    }

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        // Assumes the base class installed a custom action bar view that contains actionbar_title;
        // otherwise getCustomView or findViewById returns null here.
        TextView title = actionBar.getCustomView().findViewById(R.id.actionbar_title);
        title.setText("GATT OTA");
    }

    private void initView() {
        btAddressET = findViewById(R.id.ota_ble_addr_id);
        otaModeSp = findViewById(R.id.ota_mode_id);
        otaBtn = findViewById(R.id.ble_ota_id);
        otaStatusTV = findViewById(R.id.ota_status_id);
        gattStatusTV = findViewById(R.id.gatt_status_id);
        otaTimeTV = findViewById(R.id.ota_time_id);
        otabytesTV = findViewById(R.id.ota_bytes_id);
        otapackageTV = findViewById(R.id.ota_package_id);
        progressBar = findViewById(R.id.ota_progressBar_id);
        speedTV = findViewById(R.id.ota_speed_id);
        otaCancel = findViewById(R.id.ble_ota_cancel_id);
        cntStatisticsTV = findViewById(R.id.ota_statistics_id);
        otafilepath = findViewById(R.id.ota_file_path_id);
        getCountCB = findViewById(R.id.getCount_id);
        operationLogTV = findViewById(R.id.ota_operation_log_id);
        pauseBtn = findViewById(R.id.Interrupt_ota_id);

    }


    private void initData() {
        btUtils = new BTUtils(this);
        btUtils.setBtResultCallback(this);
        otaHelper = new OtaHelper(this);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, MODE_PRIVATE);
        // Falls back to an empty string when no address was stored under SEL_BT_MAC, which leads
        // to the connect-first prompt.
        btAddressET.setText(sharedPreferences.getString("SEL_BT_MAC", ""));
        if(TextUtils.isEmpty(btAddressET.getText().toString())){
            gattStatusTV.setText("请先连接设备");
        }else {
            // The start button is enabled only when the saved address matches a connected bonded
            // device; in every other case it keeps whatever state the layout gave it.
            if(isConnectClassicBT(btAddressET.getText().toString())){
                gattStatusTV.setText("已连接成功");
                otaBtn.setEnabled(true);
            }
        }
    }

    private void initListener() {
        getCountCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getCountFlag = isChecked;
                otaHelper.openMultiPage(getCountFlag);
            }
        });

        otaModeSp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    otaMode = UPGRADE_MODE.LOOP;
                } else {
                    otaMode = UPGRADE_MODE.SINGLE;
                }
                // Changing the mode starts a fresh statistics run, so counts from SINGLE and LOOP
                // runs are never mixed.
                successCnt = 0;
                failCnt = 0;
                cntStatisticsTV.setText("----");
            }
        });

        otaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper-cased because BluetoothAdapter.checkBluetoothAddress accepts only
                // upper-case hex digits, so a lower-case "aa:bb:cc:dd:ee:ff" would otherwise be
                // rejected.
                String strMac = btAddressET.getText().toString().toUpperCase();

                // Check Mac is useful or not
                if (!BluetoothAdapter.checkBluetoothAddress(strMac)) {
                    Toast.makeText(GattOverEdrActivity.this, "请填入有效的mac地址", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A set interrupt flag means the user paused a running upgrade, so pressing start
                // resumes it instead of clearing the views and starting over.
                if (otaHelper.getOtaIsInterrupt()) {
                    otaHelper.recoveryDeviceUpgrade();
                    otaStatusTV.setText("升级中");
                    otaBtn.setEnabled(false);
                    otaCancel.setEnabled(true);
                    pauseBtn.setEnabled(true);
                } else {
                    otaTimeTV.setText("");
                    progressBar.setProgress(0);
                    speedTV.setText("----");
                    otaStatusTV.setText("");
                    cntStatisticsTV.setText("");
                    doUpgrade();
                }
                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  Upgrading ...");
                LogUtils.saveLog(GattOverEdrActivity.this, true, true, System.currentTimeMillis(), "Upgrading ...");
                // The flag is cleared on both paths, so only a new pause press can make the next
                // start a resume.
                otaHelper.setOtaIsInterrupt(false);
            }

        });

        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing only takes effect while the helper reports an upgrade in progress; at
                // any other time the press does nothing.
                if (otaHelper.getIsOTARuning()) {
                    otaHelper.setOtaIsInterrupt(true);
                    otaBtn.setEnabled(true);
                    pauseBtn.setEnabled(false);
                    otaCancel.setEnabled(true);
                    otaStatusTV.setText("升级暂停了");
                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  Upgrade pause");
                    LogUtils.saveLog(GattOverEdrActivity.this, true, true, System.currentTimeMillis(), "Upgrade pause");

                }
            }
        });

        otaCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling also clears the interrupt flag, so a paused run that is cancelled
                // restarts from the beginning on the next start press.
                otaHelper.cancelOTAUpgrade();
                progressBar.setProgress(0);
                speedTV.setText("----");
                otaStatusTV.setText("升级取消了");
                otaBtn.setEnabled(true);
                otaCancel.setEnabled(false);
                pauseBtn.setEnabled(false);
                otaHelper.setOtaIsInterrupt(false);
            }
        });
    }

    private void getOTAFile() {
        // The folder is fixed under the external storage root; a missing or unreadable folder
        // leaves the path view empty.
        String strFileFolder = Environment.getExternalStorageDirectory() + "/zgmicroota/";
        File file = new File(strFileFolder);
        File[] files = file.listFiles();
        // folder missing or unreadable
        if (files == null) {
            return;
        }
        int binCount = 0;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                continue;
            }
            String filePath = files[i].getAbsolutePath();
            // The first regular file ending in .bin (ignoring case) is used, and the loop stops
            // there; listFiles gives no ordering, so with several .bin files which one is picked
            // is not fixed.
            if (filePath.trim().toLowerCase().endsWith(".bin")) {
                otafilepath.setText(filePath);
                binCount = 1;
                break;
            }
        }
        if (binCount > 1) {
            Toast.makeText(this, "zgmicroota文件夹只能有一个bin文件", Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Checks the address and file, then starts the transfer. When the path view is empty, both
     * file checks and otaHelper.init are skipped and startOTA is still called.
     */
    private void doUpgrade() {
        String strBleAddr = btAddressET.getText().toString();
        if (!isMacValid(strBleAddr)) {
            Toast.makeText(this, "ble 地址不合法", Toast.LENGTH_SHORT).show();
            return;
        }

        String inputfile = otafilepath.getText().toString();
        if (!TextUtils.isEmpty(inputfile)) {
            if (!isPackageValid(inputfile)) {
                Toast.makeText(this, "文件无效2", Toast.LENGTH_SHORT).show();
                return;
            } else {
                otaHelper.init(inputfile);
                // isValidFormat is asked only after init has loaded the file, so init must come
                // first.
                if (!otaHelper.isValidFormat()) {
                    Toast.makeText(this, "文件无效1", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

        }
        otaBtn.setEnabled(false);
        otaCancel.setEnabled(true);
        pauseBtn.setEnabled(true);
        // The views are locked into the running state before the call, so a DFU_READY or DFU_ERROR
        // callback arriving afterwards can override them.
        otaHelper.startOTA(strBleAddr, this, gattOverBt, 500);
        otaStatusTV.setText("升级中");
    }

    /**
     * Rejects only an empty string; the address format is checked earlier by the start button
     * handler.
     */
    private boolean isMacValid(String strMac) {
        if (TextUtils.isEmpty(strMac)) {
            return false;
        }

        return true;
    }

    /**
     * Passes only when the path names an existing regular file; a directory or a missing path
     * returns false.
     */
    private boolean isPackageValid(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);

        if (!file.exists() || !file.isFile()) {
            return false;
        }


        return true;
    }

    //判断蓝牙经典是否连接
    public boolean isConnectClassicBT(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }

        // getDefaultAdapter returns null on devices without Bluetooth; the reflective call below
        // then throws, the catch absorbs it, and the method returns false.
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();


        Class<BluetoothAdapter> bluetoothAdapterClass = BluetoothAdapter.class;//得到BluetoothAdapter的Class对象
        try {//得到连接状态的方法
            Method method = bluetoothAdapterClass.getDeclaredMethod("getConnectionState", (Class[]) null);
            //打开权限
            method.setAccessible(true);
            // getConnectionState is a hidden adapter method reached by reflection; if it is
            // missing or not accessible, the exception is caught and the result is false.
            int state = (int) method.invoke(mAdapter, (Object[]) null);

            // The bonded devices are searched only when the adapter reports some profile
            // connected.
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Log.d("test", "BluetoothAdapter.STATE_CONNECTED");
                Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
                Log.d("test", "devices:" + devices.size());
                for (BluetoothDevice device : devices) {
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                    method.setAccessible(true);
                    boolean isConnected = (boolean) isConnectedMethod.invoke(device, (Object[]) null);
                    if (isConnected) {
                        // the first connected bonded device decides the result
                        return mac.contains(device.getAddress());
                    } else {
                        Log.d("test", device.getName() + " connect false(" + device.getAddress() + ")");
                    }


                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when no profile is connected, when no bonded device reports itself connected, or
        // after any reflection failure.
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending LOOP retries are dropped before the helpers are torn down, so a delayed
        // doUpgrade cannot run against a destroyed OtaHelper.
        handler.removeCallbacksAndMessages(null);
        otaHelper.onDestroy();
        btUtils.destroyEverything();
    }

    @Override
    public void onUpgradeResult(final OperationResult result) {

        // Helper callbacks may arrive on a Bluetooth thread, so every view update in this switch
        // is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (result) {
                    case DFU_READY:
                        otaBtn.setEnabled(false);
                        otaCancel.setEnabled(true);
                        pauseBtn.setEnabled(true);
                        break;

                    case DFU_ERROR:
                        // This already runs on the UI thread, so runOnUiThread executes the block
                        // at once, before otaHelper.close and the failCnt increment below.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (otaMode == UPGRADE_MODE.SINGLE) {
                                    otaBtn.setEnabled(true);
                                    otaCancel.setEnabled(false);
                                    pauseBtn.setEnabled(false);
                                    otaStatusTV.setText("升级失败2");
                                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  Upgrade failed  !!!");
                                    LogUtils.saveLog(GattOverEdrActivity.this, true, true, System.currentTimeMillis(), "Upgrade failed  !!!");

                                } else {

                                    otaStatusTV.setText("升级失败2");
                                }


                            }
                        });
                        otaHelper.close();
                        failCnt++;
                        if (otaMode == UPGRADE_MODE.LOOP) {
                            cntStatisticsTV.setText("成功" + successCnt + "次; 失败" + failCnt + "次");
                            // The mode is checked again after the 3000 ms delay, so switching to
                            // SINGLE while the retry is waiting cancels it.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (otaMode == UPGRADE_MODE.LOOP) {
                                        progressBar.setProgress(0);
                                        otaStatusTV.setText("升级中（" + page_per_ack + "包/ACK）--");
                                        doUpgrade();
                                    }
                                }
                            }, 3000);
                        }
                        Log.e(Constants.preferenceName, "DFU_ERROR");
                        break;

                    case DFU_DOWNLOADING:
                        Log.e(Constants.preferenceName, "onUpgradeResult---DFU_DOWNLOADING---");
                        break;

                    case DFU_SUCCESS:
                        Log.e(Constants.preferenceName, "onUpgradeResult---DFU_SUCCESS---");


                        // Counted before the view update, so the statistics line below already
                        // includes this success.
                        successCnt++;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(100);
                                        if (otaMode == UPGRADE_MODE.SINGLE) {
                                            otaBtn.setEnabled(true);
                                            otaCancel.setEnabled(false);
                                            pauseBtn.setEnabled(false);
                                        } else {
                                            otaBtn.setEnabled(false);
                                            otaCancel.setEnabled(true);
                                            pauseBtn.setEnabled(true);
                                        }

                                        otaStatusTV.setText("升级成功");
                                        otabytesTV.setText(mFilelen + "/" +mFilelen);
                                        otapackageTV.setText(mTotalPackage + "/" +mTotalPackage);
                                        // Appends to the existing time text, so in LOOP mode each
                                        // success adds another "##N秒" segment after the previous
                                        // ones.
                                        otaTimeTV.setText(otaTimeTV.getText().toString()
                                                + "##" + otaHelper.getOta_consume_time() + "秒");
                                        cntStatisticsTV.setText("成功" + successCnt + "次; 失败" + failCnt + "次");

                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  Upgrade success  !!!");
                                LogUtils.saveLog(GattOverEdrActivity.this, true, true, System.currentTimeMillis(), "Upgrade success  !!!");
                                    }
                        });
                        break;

                    case DISCONN_SUCCESS:
                        gattStatusTV.setText("已断开");
                        break;

                    case CONN_SUCCESS:
                        gattStatusTV.setText("已连接");
                        otabytesTV.setText("");
                        otapackageTV.setText("");
                        // Zeroed so a success reported on a new link cannot show totals left over
                        // from an earlier transfer.
                        mFilelen = 0;
                        mTotalPackage = 0;
                        break;
                }
            }
        });

    }

    @Override
    public void onUpgradingInfo(final int filelen, final long transferrate, final int data_transferred, final int totalPackage, final int sendPackage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFilelen = filelen;
                mTotalPackage = totalPackage;
                // Each counter shows the total first and the amount done second, for example
                // "2048/512".
                otabytesTV.setText(filelen + "/" + data_transferred);
                otapackageTV.setText(totalPackage + "/" + sendPackage);
                speedTV.setText(transferrate + " bytes/s");

                // Worked example: 512 of 2048 bytes gives 0.25, which sets the progress to 25. A
                // filelen of 0 makes the float division give NaN or Infinity rather than throw.
                float pro = ((float) data_transferred / (float) filelen);
                progressBar.setProgress((int) (pro * 100));
            }
        });

    }

    @Override
    public void onGetPackageCount(int count) {
        // Stored only for the LOOP status text; it does not change how this class sends data.
        page_per_ack = count;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Enables start and reports the link as connected without checking status, so a failed
        // descriptor write also enables the button.
        otaBtn.setEnabled(true);
        gattStatusTV.setText("已连接成功");
    }

    @Override
    public void onMTUInfo(final int mtu) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                otaStatusTV.setText("mtu是" + mtu + "开始升级中");
            }
        });

    }

    /**
     * Scan, discovery, bonding and disconnecting events from BTUtils are left empty; only the
     * connected and disconnected events change this screen.
     */
    @Override
    public void onBtScanResult(BluetoothDevice btdevice, BluetoothClass btclass, int rss) {

    }

    @Override
    public void onBtStartDiscovery(Set<BluetoothDevice> devices) {

    }

    @Override
    public void onBtFinishDiscovery() {

    }

    @Override
    public void onBtBonding(BluetoothDevice device) {
        return;
    }

    @Override
    public void onBtBonded(BluetoothDevice device) {
        return;
    }

    @Override
    public void onBtUnbonded(BluetoothDevice device, boolean connectionOver) {
    }

    @Override
    public void onBtConnected(BluetoothDevice device) {
        gattStatusTV.setText("已连接");
        otaBtn.setEnabled(true);
        // An automatic restart happens only when no upgrade is running, at least one LOOP run has
        // succeeded, and the link has just come back.
        if (!otaHelper.getIsOTARuning()) {
            if (successCnt > 0 && otaMode == UPGRADE_MODE.LOOP) {

                progressBar.setProgress(0);
                otaStatusTV.setText("升级中（" + page_per_ack + "包/ACK）--");
                doUpgrade();
            }
        }
    }

    @Override
    public void onBtDisconnecting(BluetoothDevice device) {
        return;
    }

    @Override
    public void onBtDisconnected(BluetoothDevice device, boolean isConnctBT) {
        gattStatusTV.setText("已断开");
        // Start stays disabled until onBtConnected or onDescriptorWrite enables it again.
        otaBtn.setEnabled(false);

    }
}
