/*
 * Main menu screen of the app. On creation it loads the layout, points every menu button at one
 * shared click listener that opens a matching screen, and then either shows the privacy dialog
 * (first run) or goes straight to the Bluetooth check. Both paths end in prepare(), which first
 * asks the user to turn Bluetooth on and, once that result comes back through onActivityResult,
 * asks for the missing permissions. The "isFirstInstall" preference is the shared state: onCreate
 * reads it and the dialog buttons write it. In parallel it creates two storage folders, writes a
 * start log entry, asks a server for the newest app version to offer an update, and starts
 * UpdateLogService.
 */
package com.talrator.autotest.Activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.AppLog.OpreationLogActivity;
import com.talrator.autotest.BLE.BLEDeviceBatteryActivity;
import com.talrator.autotest.BLE.BLEDeviceNameActivity;
import com.talrator.autotest.BLE.BLEDeviceScanActivity;
import com.talrator.autotest.BLE.BLEDeviceVersionActivity;
import com.talrator.autotest.BLE.BLEEQActivity;
import com.talrator.autotest.BLE.BLEStereoActivity;
import com.talrator.autotest.BLE.BLEToneActivity;
import com.talrator.autotest.BTConnect.BleTestConnectActivity;
import com.talrator.autotest.BTConnect.BtTestConnectActivity;
import com.talrator.autotest.BTConnect.BtvConnectActivity;
import com.talrator.autotest.BTConnect.GattTestConnectActivity;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.CommonHelper.HttpUtils;
import com.talrator.autotest.CommonHelper.UpdateLogService;
import com.talrator.autotest.GattOverBR.GATTDeviceBatteryActivity;
import com.talrator.autotest.GattOverBR.GATTDeviceNameActivity;
import com.talrator.autotest.GattOverBR.GATTDeviceVersionActivity;
import com.talrator.autotest.GattOverBR.GATTEQActivity;
import com.talrator.autotest.GattOverBR.GATTStereoActivity;
import com.talrator.autotest.GattOverBR.GATTToneActivity;
import com.talrator.autotest.Music.MusicActivity;
import com.talrator.autotest.OTA.BleOtaActivity;
import com.talrator.autotest.OTA.GattOverEdrActivity;
import com.talrator.autotest.R;
import com.talrator.autotest.View.UpdateFragment;
import com.talrator.autotest.View.UpdateUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root menu of the app; the action bar setup is inherited from BaseActivity and adjusted in
 * setAcktionBar.
 */
public class MainActivity extends BaseActivity {

    /**
     * Buttons that open the BLE feature screens; initView binds them and initListener attaches the
     * shared listener.
     */
    private Button bleVersionBtn;
    private Button bleToneBtn;
    private Button bleEQBtn;
    private Button bleBatteryBtn;
    private Button bleStereoBtn;
    private Button bleDevNameBtn;
    private Button bleOTABtn;

    /**
     * Buttons that open the GATT feature screens, mirroring the BLE group above.
     */
    private Button gattVersionBtn;
    private Button gattToneBtn;
    private Button gattEQBtn;
    private Button gattBatteryBtn;
    private Button gattStereoBtn;
    private Button gattDevNameBtn;
    private Button gattOTABtn;

    private Button bleScanBtn;
    private Button gattScanBtn;

    private Button hciBtn;
    private Button musicBtn;
    private Button appLogBtn;

    private Button wifiBtn;

    /**
     * Buttons that open the connection test screens for BT, GATT and BLE.
     */
    private Button btPressure;
    private Button gattPressure;
    private Button blePressure;

    private Button privacy_agreement_btn;

    /**
     * Holds the "isFirstInstall" flag. onCreate opens it before anything reads it, and the dialog
     * buttons write to it.
     */
    private SharedPreferences sharedPreferences;

    private Button downloadmusic;
    private Button downloadotafile;

    /**
     * Both request codes are 1. This works only because permission results and activity results
     * arrive in different callbacks.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 1;

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Set in setAcktionBar and read by the getAppVersion callback as the left side of the version
     * comparison.
     */
    private String currentVersion;


    /**
     * Shows the installed version in the title, e.g. "v" + "1.2.0" gives "v1.2.0". The back button
     * is hidden with INVISIBLE, so it still keeps its space in the bar.
     */
    @Override
    protected void setAcktionBar(ActionBar Acktionbar) {
        super.setAcktionBar(Acktionbar);
        currentVersion = Constants.getAppVersion(this);
        ((TextView) Acktionbar.getCustomView().findViewById(R.id.actionbar_title)).setText("v" + currentVersion);
        Acktionbar.getCustomView().findViewById(R.id.back_btn).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before the isFirstInstall check below, which reads this preference.
        sharedPreferences = getSharedPreferences(Constants.preferenceName, AppCompatActivity.MODE_PRIVATE);
        initView();
        initListener();

        // Defaults to true, so a fresh install with no stored flag shows the agreement first and
        // calls prepare() only after "同意" (agree).
        if (sharedPreferences.getBoolean("isFirstInstall", true)) {
            privacy_agreement();
        } else {
            // Returning users skip the dialog and go straight to the Bluetooth and permission
            // check.
            prepare();
        }

        // These steps run whether or not the dialog is still open, because AlertDialog.show()
        // returns at once.
        initDir();

        getAppVersion();

        getAppActive();

        // Starts UpdateLogService every time this screen is created.
        Intent intent = new Intent(this, UpdateLogService.class);
        startService(intent);

    }


    /**
     * Records a timestamped "App is running" entry through LogUtils.
     */
    private void getAppActive() {
        LogUtils.saveLog(this, true, false, System.currentTimeMillis(), "App is running");
    }


    /**
     * Asks the server for the latest firmware/app record with an asynchronous OkHttp GET. enqueue
     * returns at once and the callbacks run on an OkHttp worker thread, which is why the dialog is
     * posted with runOnUiThread. Example: the server sends version "v1.3.0", which becomes
     * "1.3.0"; with currentVersion "1.2.0", compareVersion returns below zero and the update
     * fragment is shown. Equal or older versions show nothing.
     */
    private void getAppVersion() {
        String url = HttpUtils.URL + "/search_btv_fw_new/?phone_model=BTV_Android";
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            // A network failure is ignored, so the menu keeps working with no update prompt.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if (response.isSuccessful()) {
                    // Reads the whole body as a string; an OkHttp body can be consumed only once.
                    String result = response.body().string();
                    JSONObject jsobject = null;
                    try {
                        jsobject = new JSONObject(result);

                        // getString throws JSONException if the key is missing. The catch below
                        // then skips the update offer.
                        String version = jsobject.getString("version");
                        if (version.contains("v")) {
                            // replace removes every "v" in the string, not just a leading one.
                            version = version.replace("v", "");
                        }

                        // Builds the dialog text: the "更新内容：" (update content) heading, a newline,
                        // then the server's change list.
                        String updateContent = "更新内容：\n" + jsobject.getString("change_list");

                        String download_link = jsobject.getString("download_link");

                        if (Constants.compareVersion(currentVersion, version) < 0) {

                            // Copied into a new local because version is reassigned above, and the
                            // anonymous Runnable can only capture an effectively final variable.
                            String finalVersion = version;
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Sets the shared static download folder in UpdateUtils right
                                    // before the fragment is shown on the UI thread.
                                    UpdateUtils.APP_UPDATE_DOWN_APK_PATH = "Download" + File.separator + "Browser";
                                    // Passes the download link, a title made of "蓝牙音箱助手_" plus the
                                    // new version, the change text and the app package name.
                                    UpdateFragment.showFragment(MainActivity.this, false, download_link, "蓝牙音箱助手_" + finalVersion, updateContent, "com.talrator.autotest");
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // An unsuccessful response is closed here without being read.
                    response.close();
                }
            }
        });
    }


    /**
     * Creates two folders at the root of external storage. The exists() check skips folders
     * already present; mkdir creates only the last path level and its boolean result is not
     * checked.
     */
    private void initDir() {

        String bin_file = Environment.getExternalStorageDirectory() + "/zgmicroota";
        File binfile = new File(bin_file);
        if (!binfile.exists()) {
            binfile.mkdir();
        }


        String other = Environment.getExternalStorageDirectory() + "/talrator";
        File file = new File(other);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * Must run after setContentView, since findViewById searches the layout that was set there.
     */
    private void initView() {

        hciBtn = findViewById(R.id.hci_btn_id);
        musicBtn = findViewById(R.id.music_button_id);
        appLogBtn = findViewById(R.id.app_log_id);
        wifiBtn = findViewById(R.id.wifi_btn_id);

        downloadmusic = findViewById(R.id.music_file_id);
        downloadotafile = findViewById(R.id.ota_file_id);

        bleVersionBtn = findViewById(R.id.ble_version_id);
        bleToneBtn = findViewById(R.id.ble_tone_id);
        bleEQBtn = findViewById(R.id.ble_eq_id);
        bleBatteryBtn = findViewById(R.id.ble_battery_id);
        bleStereoBtn = findViewById(R.id.ble_stereo_id);
        bleDevNameBtn = findViewById(R.id.ble_devname_id);
        bleOTABtn = findViewById(R.id.ble_ota_id);
        bleScanBtn = findViewById(R.id.ble_scan_id);

        gattVersionBtn = findViewById(R.id.gatt_version_id);
        gattToneBtn = findViewById(R.id.gatt_tone_id);
        gattEQBtn = findViewById(R.id.gatt_eq_id);
        gattBatteryBtn = findViewById(R.id.gatt_battery_id);
        gattStereoBtn = findViewById(R.id.gatt_stereo_id);
        gattDevNameBtn = findViewById(R.id.gatt_devname_id);
        gattOTABtn = findViewById(R.id.gatt_ota_id);
        gattScanBtn = findViewById(R.id.gatt_scan_id);

        btPressure = findViewById(R.id.bt_test_id);
        gattPressure = findViewById(R.id.gatt_test_id);
        blePressure = findViewById(R.id.ble_test_id);

        privacy_agreement_btn = findViewById(R.id.privacy_agreement_id);
    }

    /**
     * One listener serves every menu button and picks the target screen from the clicked view's
     * id. An id with no matching case does nothing.
     */
    private void initListener() {

        View.OnClickListener mClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ble_version_id:
                        startActivity(new Intent(MainActivity.this, BLEDeviceVersionActivity.class));
                        break;
                    case R.id.ble_tone_id:
                        startActivity(new Intent(MainActivity.this, BLEToneActivity.class));
                        break;
                    case R.id.ble_eq_id:
                        startActivity(new Intent(MainActivity.this, BLEEQActivity.class));
                        break;
                    case R.id.ble_battery_id:
                        startActivity(new Intent(MainActivity.this, BLEDeviceBatteryActivity.class));
                        break;
                    case R.id.ble_stereo_id:
                        startActivity(new Intent(MainActivity.this, BLEStereoActivity.class));
                        break;
                    case R.id.ble_devname_id:
                        startActivity(new Intent(MainActivity.this, BLEDeviceNameActivity.class));
                        break;
                    case R.id.ble_ota_id:
                        startActivity(new Intent(MainActivity.this, BleOtaActivity.class));
                        break;
                    case R.id.gatt_version_id:
                        startActivity(new Intent(MainActivity.this, GATTDeviceVersionActivity.class));
                        break;
                    case R.id.gatt_tone_id:
                        startActivity(new Intent(MainActivity.this, GATTToneActivity.class));
                        break;
                    case R.id.gatt_eq_id:
                        startActivity(new Intent(MainActivity.this, GATTEQActivity.class));
                        break;
                    case R.id.gatt_battery_id:
                        startActivity(new Intent(MainActivity.this, GATTDeviceBatteryActivity.class));
                        break;
                    case R.id.gatt_stereo_id:
                        startActivity(new Intent(MainActivity.this, GATTStereoActivity.class));
                        break;
                    case R.id.gatt_devname_id:
                        startActivity(new Intent(MainActivity.this, GATTDeviceNameActivity.class));
                        break;
                    case R.id.gatt_ota_id:
                        // The GATT OTA button opens GattOverEdrActivity rather than a GATT-named
                        // screen.
                        startActivity(new Intent(MainActivity.this, GattOverEdrActivity.class));
                        break;

                    case R.id.hci_btn_id:
                        startActivity(new Intent(MainActivity.this, HciActivity.class));
                        break;
                    case R.id.music_button_id:
                        startActivity(new Intent(MainActivity.this, MusicActivity.class));
                        break;
                    case R.id.app_log_id:
                        startActivity(new Intent(MainActivity.this, OpreationLogActivity.class));
                        break;
                    case R.id.wifi_btn_id:
                        startActivity(new Intent(MainActivity.this, WifiActivity.class));
                        break;
                    // The two download buttons open DownloadMusicActivity and
                    // DownloadFileActivity.
                    case R.id.music_file_id:
                        startActivity(new Intent(MainActivity.this, DownloadMusicActivity.class));
                        break;
                    case R.id.ota_file_id:
                        startActivity(new Intent(MainActivity.this, DownloadFileActivity.class));
                        break;

                    case R.id.ble_scan_id:
                        startActivity(new Intent(MainActivity.this, BLEDeviceScanActivity.class));
                        break;
                    case R.id.gatt_scan_id:
                        // The GATT scan button opens BtvConnectActivity.
                        startActivity(new Intent(MainActivity.this, BtvConnectActivity.class));
                        break;

                    case R.id.bt_test_id:
                        startActivity(new Intent(MainActivity.this, BtTestConnectActivity.class));
                        break;
                    case R.id.gatt_test_id:
                        startActivity(new Intent(MainActivity.this, GattTestConnectActivity.class));
                        break;
                    case R.id.ble_test_id:
                        startActivity(new Intent(MainActivity.this, BleTestConnectActivity.class));
                        break;
                    case R.id.privacy_agreement_id:
                        // Lets the user reopen the agreement at any time. Agreeing again calls
                        // prepare() again.
                        privacy_agreement();
                        break;
                }
            }
        };

        // A button reaches the switch above only if it is registered here; a new button needs both
        // a case and a line in this list.
        bleVersionBtn.setOnClickListener(mClick);
        bleToneBtn.setOnClickListener(mClick);
        bleEQBtn.setOnClickListener(mClick);
        bleBatteryBtn.setOnClickListener(mClick);
        bleStereoBtn.setOnClickListener(mClick);
        bleDevNameBtn.setOnClickListener(mClick);
        bleOTABtn.setOnClickListener(mClick);


        gattVersionBtn.setOnClickListener(mClick);
        gattToneBtn.setOnClickListener(mClick);
        gattEQBtn.setOnClickListener(mClick);
        gattBatteryBtn.setOnClickListener(mClick);
        gattStereoBtn.setOnClickListener(mClick);
        gattDevNameBtn.setOnClickListener(mClick);
        gattOTABtn.setOnClickListener(mClick);

        hciBtn.setOnClickListener(mClick);
        musicBtn.setOnClickListener(mClick);
        appLogBtn.setOnClickListener(mClick);
        wifiBtn.setOnClickListener(mClick);

        downloadmusic.setOnClickListener(mClick);
        downloadotafile.setOnClickListener(mClick);

        bleScanBtn.setOnClickListener(mClick);
        gattScanBtn.setOnClickListener(mClick);

        btPressure.setOnClickListener(mClick);
        gattPressure.setOnClickListener(mClick);
        blePressure.setOnClickListener(mClick);

        privacy_agreement_btn.setOnClickListener(mClick);
    }


    /**
     * Shows the user agreement and privacy policy. Its two buttons are the only code that writes
     * the isFirstInstall flag.
     */
    private void privacy_agreement() {
        AlertDialog.Builder bulider = new AlertDialog.Builder(this);
        bulider.setTitle("用户协议及隐私政策");
        bulider.setMessage("1.适用范围\n\n" +
                "a)在您使用本软件网络服务，本软件自动接收并记录的您的手机上的信息，包括但不限于您的健康数据、使用的语言、访问日期和时间、软硬件特征信息及您需求的网页记录等数据；\n\n" +
                "2.信息的使用\n\n" +
                "a)为保障平台安全和运营安全，我们会申请系统收集手机型号、手机厂商等设备信息用于平台安全风控。为了基于您的位置发现附近的蓝牙设备，我们会申请位置权限。为了能读写内存卡文件，我们会申请存储权限。以便您能够更好地使用服务。\n\n" +
                "3.信息披露\n\n" +
                "a)本软件不会将您的信息披露给不受信任的第三方。\n\n" +
                "b)根据法律的有关规定，或者行政或司法机构的要求，向第三方或者行政、司法机构披露；\n\n" +
                "c)如您出现违反中国有关法律、法规或者相关规则的情况，需要向第三方披露；\n\n" +
                "4.信息存储和交换\n\n" +
                "本软件收集的有关您的信息和资料将保存在本软件及（或）其关联公司的服务器上，这些信息和资料可能传送至您所在国家、地区或本软件收集信息和资料所在地的境外并在境外被访问、存储和展示。\n\n" +
                "5.信息安全\n\n" +
                "a)在使用本软件网络服务进行网上交易时，您不可避免的要向交易对方或潜在的交易对方披露自己的个人信息，如联络方式或者邮政地址。请您妥善保护自己的个人信息，仅在必要的情形下向他人提供。如您发现自己的个人信息泄密，请您立即联络本软件客服，以便本软件采取相应措施。\n\n" +
                "联系邮箱：support@mail.example");
        // "同意" (agree) stores false so later launches skip the dialog, then starts the Bluetooth
        // and permission check.
        bulider.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only an agreement counts: a dialog left without a choice shows again at the next start.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isFirstInstall", false);
                // commit writes synchronously, so the flag is stored before prepare() may open
                // another screen.
                editor.commit();
                prepare();
            }
        });
        // "放弃使用" (stop using) keeps the flag true and ends the process, so the agreement comes
        // back on the next launch.
        bulider.setNegativeButton("放弃使用", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("isFirstInstall", true);
                // commit, not apply, so the write finishes before killProcess ends the process. An
                // asynchronous apply could be lost.
                editor.commit();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        // Non-blocking: onCreate keeps running while the dialog is visible.
        bulider.show();
    }


    /**
     * Completes the Bluetooth step that prepare() started. Other request codes go straight to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, "You must turn Bluetooth on to use this app", Toast.LENGTH_LONG).show();
            // Returns before calling super, so a cancelled enable request stops here, and
            // permissions are not requested until prepare() runs again.
            return;
        }
        // Bluetooth is on now: asks for the permissions that are still missing.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            prepare();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Permission results are not acted on; the menu stays usable whether the user grants or
     * denies.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes a "App Process is killed" entry to both the log output and the saved log when this
     * screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.e("App Process is killed");
        LogUtils.saveLog(this, true, false, System.currentTimeMillis(), "App Process is killed");
    }

    /**
     * Only delegates to the superclass. prepare() uses it for the Bluetooth enable request.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Bluetooth check shared by three paths: onCreate for returning users, the agree button, and
     * onActivityResult after Bluetooth is turned on. When Bluetooth is off it only asks to enable
     * it; the permission request waits until the result comes back and prepare() runs again.
     */
    private void prepare() {

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // If Bluetooth is off, asks the user to enable it;
        // otherwise requests the permissions that are still missing.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            // One missing permission out of the six checked is enough to send the request. The
            // system then prompts only for those not yet granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {

                // The request list is not the same as the checked list: it adds
                // ACCESS_COARSE_LOCATION and leaves out MODIFY_AUDIO_SETTINGS.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.CALL_PHONE,
                                Manifest.permission.BLUETOOTH
                        }, REQUEST_PERMISSION_LOCATION);
            }
        }

    }

    /**
     * Reports whether the device declares the Bluetooth Low Energy feature.
     */
    private boolean isBleSupported() {
        return (getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    /**
     * Reports whether the device declares classic Bluetooth support.
     */
    private boolean isBTSupported() {
        return (getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
    }

}
