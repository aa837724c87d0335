/*
 * Runs a BLE firmware upgrade screen: it finds one .bin file under the zgmicroota folder of
 * external storage, checks the entered Bluetooth address, and passes both to OtaHelper.startOTA
 * together with this activity. OtaHelper then reports back through onUpgradeResult,
 * onUpgradingInfo, onMTUInfo and onGetPackageCount, and these update the status, progress and
 * counter views on the UI thread. The upgrade, pause and cancel buttons are enabled and disabled
 * to match those results. Pause sets OtaHelper's interrupt flag, so the next upgrade click resumes
 * the paused upgrade instead of starting over. In LOOP mode a Handler schedules doUpgrade again
 * after each success or failure and keeps success and failure counts across rounds.
 */
package com.talrator.autotest.OTA;

import android.bluetooth.BluetoothAdapter;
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
import com.talrator.autotest.CommonHelper.BleCommonResultCallback;
import com.talrator.autotest.CommonHelper.BleUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.CommonHelper.OperationResult;
import com.talrator.autotest.CommonHelper.OtaHelper;
import com.talrator.autotest.R;

import java.io.File;
import java.text.SimpleDateFormat;

public class BleOtaActivity extends BaseActivity implements BleCommonResultCallback {
    private EditText gattStatusTV, macAddressET, operationLogTV;
    private Button otaBtn, otaCancel, pauseBtn;
    private ProgressBar progressBar;

    //升级状态，升级时间，升级总字节长度/已升级的字节长度， 升级总包数/已升级的包数，升级速度
    private TextView otaStatusTV, otaTimeTV, otabytesTV, otapackageTV, speedTV, cntStatisticsTV, otafilepath;
    /**
     * Totals from the latest progress report. CONN_SUCCESS sets them to zero, and DFU_SUCCESS
     * shows them as n/n.
     */
    private int mFilelen;
    private long mTotalPackage;
    private OtaHelper otaHelper;
    private BleUtils bleUtils;
    private SharedPreferences sharedPreferences;
    private UPGRADE_MODE otaMode;
    /**
     * Round counts for LOOP mode. They are reset whenever the mode checkbox changes in either
     * direction, and the statistics view shows them after results.
     */
    private long successCnt = 0, failCnt = 0;
    /**
     * Passed unchanged to startOTA. Nothing on this screen changes it from false.
     */
    private boolean gattOverBt = false;
    private CheckBox getCountCB, otaModeSp;
    /**
     * Mirrors the hidden getCountCB checkbox. Its only use is to be passed on to
     * OtaHelper.openMultiPage.
     */
    private boolean getCountFlag = false;
    /**
     * Packages per ACK as last reported by onGetPackageCount, starting at 1. It is read only when
     * a LOOP round builds its status text.
     */
    private int page_per_ack = 1;

    enum UPGRADE_MODE {SINGLE, LOOP;}

    /**
     * Puts a millisecond timestamp in front of each line written to the operation log view.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    // Runs the LOOP mode's delayed next rounds; what it still holds is dropped in onDestroy.
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gatt_over_edr);
        // initView must run before initData, which writes into macAddressET and otaBtn. getOTAFile
        // runs last because it may call finish() and close the screen.
        initView();
        initData();
        initListener();

        getOTAFile();
    }

    private void initData() {
        sharedPreferences = getSharedPreferences(Constants.preferenceName, MODE_PRIVATE);
        bleUtils = new BleUtils(this);
        otaHelper = new OtaHelper(this);
        otaMode = UPGRADE_MODE.SINGLE;

        // Fills in the address last saved under SEL_BLE_MAC, or leaves it empty if nothing was
        // stored.
        macAddressET.setText(sharedPreferences.getString("SEL_BLE_MAC", ""));
        otaBtn.setEnabled(true);
    }

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        // Expects the base class to have installed a custom action bar view that contains
        // actionbar_title.
        TextView textView = actionBar.getCustomView().findViewById(R.id.actionbar_title);
        textView.setText("BLE OTA");
    }

    private void initView() {
        gattStatusTV = findViewById(R.id.gatt_status_id);
        macAddressET = findViewById(R.id.ota_ble_addr_id);
        otaModeSp = findViewById(R.id.ota_mode_id);
        otaBtn = findViewById(R.id.ble_ota_id);
        otaStatusTV = findViewById(R.id.ota_status_id);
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

        // The multi-page checkbox stays out of sight but still takes up its space in the layout.
        getCountCB.setVisibility(View.INVISIBLE);

        pauseBtn = findViewById(R.id.Interrupt_ota_id);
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

                // Switching mode in either direction resets both counters, so the statistics cover
                // only rounds run in the current mode.
                if (isChecked) {
                    otaMode = UPGRADE_MODE.LOOP;
                    successCnt = 0;
                    failCnt = 0;
                    cntStatisticsTV.setText("UPGRADE_MODE.LOOP----");
                } else {
                    otaMode = UPGRADE_MODE.SINGLE;
                    successCnt = 0;
                    failCnt = 0;
                    cntStatisticsTV.setText("UPGRADE_MODE.SINGLE----");
                }
            }
        });
        otaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 1. 判断输入的mac地址
                if (!BluetoothAdapter.checkBluetoothAddress(macAddressET.getText().toString().toUpperCase())) {
                    Toast.makeText(BleOtaActivity.this, "请填入有效的mac地址", Toast.LENGTH_SHORT).show();
                    return;
                }

                // 2. 判断是否需要恢复
                if(otaHelper.getOtaIsInterrupt()) {
                    otaHelper.recoveryDeviceUpgrade();

                    otaStatusTV.setText("升级中");
                    // 升级按钮和取消按钮
                    otaBtn.setEnabled(false);
                    otaCancel.setEnabled(true);
                    // 暂停按钮使能
                    pauseBtn.setEnabled(true);
                }else {
                    // 3. 开始新的升级
                    otaTimeTV.setText("");
                    progressBar.setProgress(0);
                    speedTV.setText("----");
                    otaStatusTV.setText("");
                    cntStatisticsTV.setText("");
                    // doUpgrade can return early on a bad address or file, but the Upgrading log
                    // line below is written anyway.
                    doUpgrade();
                }
                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  Upgrading ...");
                LogUtils.saveLog(BleOtaActivity.this, true, true, System.currentTimeMillis(), "Upgrading ...");
                // 暂停标志位复位
                otaHelper.setOtaIsInterrupt(false);
            }
        });

        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause has no effect unless OtaHelper reports a running upgrade. In that case the
                // flag and the buttons stay as they are.
                if (otaHelper.getIsOTARuning()) {
                    // 暂停标志位置位
                    otaHelper.setOtaIsInterrupt(true);
                    // 升级按钮和取消按钮使能，暂停按钮禁止
                    otaBtn.setEnabled(true);
                    pauseBtn.setEnabled(false);
                    otaCancel.setEnabled(true);

                    otaStatusTV.setText("升级暂停了");

                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  Upgrade pause");
                    LogUtils.saveLog(BleOtaActivity.this, true, true, System.currentTimeMillis(), "Upgrade pause");
                }
            }
        });

        otaCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel runs without checking for a running upgrade. Clearing the interrupt flag
                // afterwards makes the next upgrade click start a fresh upgrade rather than
                // resume.
                otaHelper.cancelOTAUpgrade();

                progressBar.setProgress(0);
                speedTV.setText("----");
                otaStatusTV.setText("升级取消了");

                // 升级按钮和取消按钮
                otaBtn.setEnabled(true);
                otaCancel.setEnabled(false);
                pauseBtn.setEnabled(false);
                // 暂停标志位复位
                otaHelper.setOtaIsInterrupt(false);
            }
        });
    }

    private void getOTAFile() {
        String zgmicroota = Environment.getExternalStorageDirectory() + "/zgmicroota/";
        File file = new File(zgmicroota);
        File[] subFile = file.listFiles();
        // 目录不存在或不可读时 listFiles 返回 null
        if (subFile == null) {
            subFile = new File[0];
        }
        int n = 0;
        // Every ".bin" file is counted (name trimmed, any case); with more than one the screen
        // says so and closes.
        for (int i = 0; i < subFile.length; i++) {
            if (!subFile[i].isDirectory()) {
                String filepath = subFile[i].getAbsolutePath();
                if (filepath.trim().toLowerCase().endsWith(".bin")) {
                    // The path view ends up holding the last matching file in listing order. If
                    // there is no match, it keeps its layout text.
                    otafilepath.setText(filepath);
                    n++;
                }
            }
        }
        // Calling finish() here ends the screen straight after onCreate, before any upgrade can
        // start.
        if (n > 1) {
            Toast.makeText(this, "zgmicroota文件夹只能有一个bin文件", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void doUpgrade() {
        String Mac = macAddressET.getText().toString();
        if (!isMacValid(Mac)) {
            Toast.makeText(this, "ble 地址不合法", Toast.LENGTH_SHORT).show();
            return;
        }
        String filepath = otafilepath.getText().toString();
        // If the path text is empty, the file checks are skipped and startOTA is still reached.
        // Otherwise the path must name an existing regular file, and that file must pass
        // OtaHelper's format check after init.
        if (!TextUtils.isEmpty(filepath)) {
            if (!isPackageValid(filepath)) {
                Toast.makeText(this, "文件无效2", Toast.LENGTH_SHORT).show();
                return;
            }
            otaHelper.init(filepath);
            if (!otaHelper.isValidFormat()) {
                Toast.makeText(this, "文件无效1", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        bleUtils.stopBleScan();

        // The buttons switch to their upgrading state before startOTA is called. doUpgrade is also
        // the entry point for each new LOOP round.
        otaBtn.setEnabled(false);
        otaCancel.setEnabled(true);
        pauseBtn.setEnabled(true);

        // The outcome comes back later through the callback methods below, not as a return value.
        otaHelper.startOTA(Mac, this, gattOverBt, 110);
        otaStatusTV.setText("升级中");
    }

    /**
     * Only null or empty text is rejected. The address format is checked by checkBluetoothAddress
     * in the upgrade button's handler, and LOOP rounds call doUpgrade without that check.
     */
    private boolean isMacValid(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }
        return true;
    }

    private boolean isPackageValid(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists() && file.isFile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending LOOP rounds are removed before the BLE objects are closed, so no queued
        // doUpgrade runs after otaHelper.onDestroy.
        handler.removeCallbacksAndMessages(null);
        bleUtils.stopBleScan();
        bleUtils.closeBle();
        otaHelper.onDestroy();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onUpgradeResult(final OperationResult result) {
        // All view changes go through runOnUiThread, whichever thread OtaHelper reports from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                switch (result) {
                    // 蓝牙断开
                    case DISCONN_SUCCESS:
                        gattStatusTV.setText("已断开");
                        break;

                    case CONN_SUCCESS:
                        gattStatusTV.setText("已连接");
                        otabytesTV.setText("");
                        otapackageTV.setText("");
                        // Zeroing the totals here means the success line shows only counts
                        // reported after this connection.
                        mFilelen = 0;
                        mTotalPackage = 0;
                        break;
                    // 升级准备连接
                    case DFU_READY:
                        otaBtn.setEnabled(false);
                        otaCancel.setEnabled(true);
                        // 暂停按钮使能
                        pauseBtn.setEnabled(true);
                        break;
                    // 升级出错
                    case DFU_ERROR:
                        // Because this code already runs on the UI thread, runOnUiThread executes
                        // the block at once, so these views change before otaHelper.close() below.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (otaMode == UPGRADE_MODE.SINGLE) {
                                    otaBtn.setEnabled(true);
                                    otaCancel.setEnabled(false);
                                    pauseBtn.setEnabled(false);
                                    otaStatusTV.setText("升级失败2");
                                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  Upgrade failed  !!!");
                                    LogUtils.saveLog(BleOtaActivity.this, true, true, System.currentTimeMillis(), "Upgrade failed  !!!");
                                } else {
                                    otaStatusTV.setText("升级失败2");
                                }
                            }
                        });
                        otaHelper.close();
                        // failCnt goes up in both modes. In SINGLE mode it becomes visible only
                        // when a later success prints both counts.
                        failCnt++;
                        if (otaMode == UPGRADE_MODE.LOOP) {
                            cntStatisticsTV.setText("成功" + successCnt + "次; 失败" + failCnt + "次");
                            // The screen's handler is bound to the main thread's Looper, so the
                            // delayed retry also runs on it.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // The mode is checked again when the 3000 ms retry fires, so
                                    // unticking LOOP within that time stops the retry.
                                    if (otaMode == UPGRADE_MODE.LOOP) {
                                        // 进度条复位
                                        progressBar.setProgress(0);

                                        otaStatusTV.setText("升级中（" + page_per_ack + "包/ACK）--");
                                        doUpgrade();
                                    }
                                }
                            }, 3000);
                        }
                        Log.e(Constants.preferenceName, "DFU_ERROR");

                        break;
                    case DFU_SUCCESS:
                        Log.e(Constants.preferenceName, "onUpgradeResult---DFU_SUCCESS---");
                        // successCnt is incremented before the nested block runs, so the
                        // statistics line it writes already includes this round.
                        successCnt++;
                        BleOtaActivity.this.runOnUiThread(new Runnable() {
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
                                otabytesTV.setText(mFilelen + "/" + mFilelen);
                                otapackageTV.setText(mTotalPackage + "/" + mTotalPackage);

                                // Only a fresh upgrade click clears the time view, so in LOOP mode
                                // each success adds another ## entry after the earlier ones. The
                                // consumed time is divided by 60 before the minutes label is
                                // added.
                                otaTimeTV.setText(otaTimeTV.getText().toString() + "##" + otaHelper.getOta_consume_time() / 60 + "分钟");

                                cntStatisticsTV.setText("成功" + successCnt + "次; 失败" + failCnt + "次");
                                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  Upgrade success  !!!");

                                LogUtils.saveLog(BleOtaActivity.this, true, true, System.currentTimeMillis(), "Upgrade success  !!!");
                            }
                        });
                        // Posted in both modes. When it fires after 115000 ms, SINGLE mode does
                        // nothing, while LOOP mode resets the bar and starts the next round,
                        // depending on the mode chosen at that moment.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.e("DFU_SUCCESS--115s--run");
                                if (otaMode == UPGRADE_MODE.LOOP) {
                                    //升级完成 进度条复位
                                    progressBar.setProgress(0);

                                    otaStatusTV.setText("升级中（" + page_per_ack + "包/ACK）--");
                                    doUpgrade();
                                }
                            }
                        }, 115000);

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
                // Both views show the total first and then the amount sent so far, for example
                // 20000/5000.
                otabytesTV.setText(filelen + "/" + data_transferred);
                otapackageTV.setText(totalPackage + "/" + sendPackage);
                speedTV.setText(transferrate + " bytes/s");
                // The bar shows data_transferred as a truncated percentage of filelen. For
                // example, 5000 of 20000 bytes gives 0.25, and the bar is set to 25.
                float fraction = (float) data_transferred / (float) filelen;
                progressBar.setProgress((int) (fraction * 100));
            }
        });
    }

    @Override
    public void onMTUInfo(final int mtu) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the status text changes. The MTU value is shown exactly as OtaHelper passes
                // it.
                otaStatusTV.setText("mtu是" + mtu + "开始升级中");
            }
        });
    }

    @Override
    public void onGetPackageCount(int value) {
        // Unlike the other callbacks, this one only stores the value and touches no view. The
        // value is read when a LOOP round builds its status text.
        this.page_per_ack = value;
    }
}
