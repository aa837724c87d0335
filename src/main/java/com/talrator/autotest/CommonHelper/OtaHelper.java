/*
 * Runs a firmware upgrade of a remote device over a Bluetooth GATT link, on LE or BR/EDR
 * transport, by streaming an image file to it in numbered packets. startOTA resets state through
 * init and then requestConnect opens the link. The GATT callback then repeats service discovery
 * until it finds a service with both the write and the notify characteristic, enables
 * notifications, negotiates the MTU on LE, computes the packet count and sends the first request.
 * Each notification on the notify characteristic is hex-encoded and handled in parseData, which
 * answers through sendData with version, start, packet, trigger or reset steps. Progress and
 * results reach a BleCommonResultCallback on the main thread, while mIndex, bpOffset and
 * previousIndex link ack handling to packet building in startDFUUpgrade.
 */
package com.talrator.autotest.CommonHelper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talrator.autotest.AppLog.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.UUID;

public class OtaHelper {
    private Context context;
    /**
     * Bound to the context's main looper, so every callback result and toast posted through it
     * runs on the UI thread, whatever Bluetooth thread produced it.
     */
    private Handler handler;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter mBtAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * Set in onServicesDiscovered and cleared by init; sendData and the request methods do nothing
     * useful while it is null, so nothing can be sent before discovery completes.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Payload bytes per data packet, excluding the frame header. It starts as the caller's value
     * from startOTA, and on LE it is replaced in onMtuChanged by the negotiated MTU minus 7.
     */
    private int packageSize = 16;
    private boolean isOTARuning = false;
    /**
     * Computed from acked packets divided by elapsed whole seconds, so it stays at its old value
     * during the first second of a transfer.
     */
    private long speed = 0;//bytes/s
    private static OtaHelper instance = null;
    private BleCommonResultCallback commonResultCallback;
    private String mPath = Environment.getExternalStorageDirectory() + "/zgmicroota/ota.bin";
    private RandomAccessFile mRandomAccessFile = null;
    /**
     * Index of the next packet to send, counted from bpOffset rather than from the start of the
     * file.
     */
    private int mIndex = 0;
    /**
     * Byte offset in the image where this transfer starts, taken from a status-6 start reply; file
     * reads and progress totals are both shifted by it.
     */
    private long bpOffset;
    /**
     * Last acknowledged one-byte package id; -1 means none yet, so the first ack with id 0 passes
     * the "previous + 1" test.
     */
    private int previousIndex = -1;
    private int mFileLength = 0;
    private int mPackageCnt = 0;
    private String mDeviceAddress = null;
    /**
     * True selects BR/EDR transport, which skips MTU negotiation and uses the 5-byte packet header
     * instead of the 4-byte one.
     */
    private boolean gattOverBT;
    private int mtu_retry = 0;
    private static final int MTU_RETRY_CNT = 0;
    /**
     * Consecutive failed connection attempts; cleared on a successful connect and after the error
     * is reported.
     */
    private int current_cnt = 0;
    private static final int RETRY_COUNT = 5;

    private int deviceFirstVersion;
    private int deviceSecondVersion;
    private int deviceThirdVersion;

    private boolean enableBp = true;
    /**
     * Volatile because it is polled by the discovery thread and cleared by GATT callback threads;
     * clearing it ends the repeated discoverServices loop.
     */
    private volatile boolean discoveryServiceFlag = true;


    /**
     * When true, the setup chain asks the device for its pages-per-ack count, and packets go out
     * in windows of ten instead of one per ack.
     */
    private boolean getCountFlag = false;
    /**
     * How far mIndex advances on each multi-page ack; parsed from the device reply, and 1
     * otherwise.
     */
    private int page_per_ack = 1;
    /**
     * Checked by startDFUUpgrade and by the window loops, so once cancelOTAUpgrade sets it no
     * further data packets leave.
     */
    private boolean userCancel = false;
    /**
     * While true, acks still update mIndex but no next packet is sent; a resume reply clears it.
     */
    private boolean otaIsInterrupt = false;
    private static final byte OTA_BP = 0x01;
    private static final byte OTA_NOBP = 0x02;

    private int dfuFirstVersion;
    private int dfuSecondVersion;
    private int dfuThirdVersion;

    private String log_fileName;
    private SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    /**
     * OTA 计时（ms）
     * ota_consume_time = (System.currentTimeMillis() - ota_start_time - pause_consume_time) / 1000（s）
     * <p>
     * pause ota 中断传输时 pause_start_time = current time；
     * continue ota 时 pause_consume_time += current time - pause_start_time，pause_start_time = 0
     */
    private long ota_start_time = 0;
    private long pause_start_time = 0;
    private long pause_consume_time = 0;
    private long ota_consume_time = 0;

    /**
     * Throws a RuntimeException when there is no adapter or no LE support, so callers get a usable
     * instance or none at all.
     */
    public OtaHelper(Context context) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();
        if (!checkBluetoothSupport(mBtAdapter)) {
            throw new RuntimeException("GATT client requires Bluetooth support");
        }
    }

    /**
     * Only the context of the first call is kept; later calls return the same instance with its
     * original context unless setContext replaces it.
     */
    public static OtaHelper getInstance(Context context) {
        if (instance == null) {
            instance = new OtaHelper(context);
        }
        return instance;
    }

    /**
     * Resets all per-transfer state and reopens the image file, so it must run before each
     * connection; startOTA passes null to keep the current mPath.
     */
    public void init(String path) {
        deviceFirstVersion = 0;
        deviceSecondVersion = 0;
        deviceThirdVersion = 0;

        dfuFirstVersion = 0;
        dfuSecondVersion = 0;
        dfuThirdVersion = 0;

        userCancel = false;
        previousIndex = -1;

        speed = 0;
        mIndex = 0;
        bpOffset = 0;
        mFileLength = 0;
        mPackageCnt = 0;

        discoveryServiceFlag = true;
        writeCharacteristic = null;
        // Ends any previous GATT client so two links cannot feed the same callback; the field
        // itself is left set until close or requestConnect replaces it.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        if (!TextUtils.isEmpty(path)) {
            mPath = path;
        }
        // 升级文件是否存在
        File file = new File(mPath);
        // A missing file is reported by toast and by an unchecked exception, which the caller of
        // startOTA must handle.
        if (!file.exists()) {
            Toast.makeText(context, "升级文件不存在", Toast.LENGTH_LONG).show();
            throw new RuntimeException("the ota file does not exist");
        }
        try {
            if (mRandomAccessFile != null) {
                mRandomAccessFile.close();
            }
            mRandomAccessFile = new RandomAccessFile(file, "");
            // The length is cast to int, and every packet offset and count below relies on this
            // value.
            mFileLength = (int) mRandomAccessFile.length(); //设置 文件长度
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "无法访问文件，请检查应用权限", Toast.LENGTH_LONG)
                    .show();
            throw new RuntimeException("can not access the ota file");
        }
    }

    /**
     * Returns false when no file is open or it is shorter than 8 bytes; otherwise the first 8
     * bytes are compared with defaultFlag. Any exception while reading is swallowed and the result
     * is true.
     */
    public boolean isValidFormat() {
        if (mRandomAccessFile == null) {
            return false;
        }
        byte[] defaultFlag = new byte[]{};
        if (mFileLength < 8) {
            return false;
        }
        byte[] fileFlag = new byte[8];
        try {
            mRandomAccessFile.seek(0);
            mRandomAccessFile.read(fileFlag);

            for (int i = 0; i < 8; ++i) {
                if (defaultFlag[i] != fileFlag[i]) {
                    return false;
                }
            }
        } catch (Exception e) {
            // 此时无法访问文件，先不涉及
        }
        return true;
    }

    /**
     * 设置是否使用多页传输的方式
     */
    public void openMultiPage(boolean open) {
        // Must be set before the connection reaches onDescriptorWrite or onMtuChanged, because
        // that is where it picks between requestMultiPage and requestDFUVersion.
        getCountFlag = open;
        if (!open) {
            page_per_ack = 1;
        }
    }

    /**
     * @param deviceAddress        mac地址
     * @param commonResultCallback 连接状态回调
     */
    public boolean requestConnect(String deviceAddress, BleCommonResultCallback commonResultCallback) {
        this.commonResultCallback = commonResultCallback;
        // getRemoteDevice accepts only upper-case colon-separated addresses, so lower-case input
        // is normalised first.
        mDeviceAddress = deviceAddress.toUpperCase();
        BluetoothDevice device = mBtAdapter.getRemoteDevice(mDeviceAddress);
        // Drops any earlier GATT client before opening a new one, so only one connection ever
        // delivers callbacks to mGattCallback.
        close();
        // Before API 23 connectGatt has no transport argument, so gattOverBT has no effect there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bluetoothGatt = device.connectGatt(context, false, mGattCallback);
        } else {
            if (gattOverBT) {
                Constants.getSdpUuid(device, context);
                bluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_BREDR);
            } else {
                bluetoothGatt = device.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            }
        }
        // True only means the connect request was issued; the outcome arrives later in
        // onConnectionStateChange.
        return bluetoothGatt != null;
    }

    /**
     * @param mac                  mac地址
     * @param commonResultCallback 连接状态回调
     */
    public boolean startOTA(String mac, BleCommonResultCallback commonResultCallback, boolean BT, int packetsize) {
        // Starts each attempt from a clean state, so a reconnect triggered by runnableota also
        // restarts the transfer from the beginning of the setup chain.
        init(null);
        log_fileName = format.format(System.currentTimeMillis());
        gattOverBT = BT;
        packageSize = packetsize;
        return requestConnect(mac, commonResultCallback);
    }

    /**
     * Created without a looper argument, so it runs its posts on the looper of the thread that
     * constructed this object.
     */
    private Handler mainHandler = new Handler();
    /**
     * Posted by the connection callback after a failed connect; it repeats startOTA with the
     * values of the last attempt.
     */
    private Runnable runnableota = new Runnable() {
        public void run() {
            startOTA(mDeviceAddress, commonResultCallback, gattOverBT, packageSize);
        }
    };

    /**
     * 结束后请释放
     */
    public void stopOTA() {
        LogUtils.e("");
        if (bluetoothGatt != null) {
            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        disconnect();
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            LogUtils.i("GATT DISCONNECT", context, log_fileName);
            bluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (bluetoothGatt != null) {
            LogUtils.i("GATT CLOSE", context, log_fileName);
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * close runs only while the adapter is enabled; the callback reference is dropped so no later
     * event reaches a destroyed screen.
     */
    public void onDestroy() {
        LogUtils.e("onDestroy--");
        disconnect();
        if (mBtAdapter.isEnabled()) {
            close();
        }
        commonResultCallback = null;
    }

    /**
     * Return true if there is a Bluetooth adapter and the device supports Bluetooth LE.
     */
    private boolean checkBluetoothSupport(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter == null) {
            return false;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    /**
     * UPGRADE START
     * CRC
     */
    private void requestUpgradeStart() {
        if (writeCharacteristic == null) {
            Toast.makeText(context, "Unable to get WriteCharacteristic", Toast.LENGTH_LONG).show();
            return;
        }
        pause_consume_time = 0;
        pause_start_time = 0;
        ota_consume_time = 0;
        ota_start_time = System.currentTimeMillis();
        isOTARuning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] head = new byte[]{(byte) 0xAA, (byte) 0x43};
                // Layout: two header bytes, a length byte, 4 CRC bytes, 4 size bytes, 3 version
                // bytes and the breakpoint flag.
                byte[] content = new byte[15];

                byte[] crcArr = getCRC32();
                byte[] bytes_size = getDfuSize();

                content[0] = head[0];
                content[1] = head[1];
                // 0x0C equals the twelve bytes that follow it, indices 3 to 14.
                content[2] = 0x0C;
                //crc
                content[3] = crcArr[2];
                content[4] = crcArr[3];
                content[5] = crcArr[0];
                content[6] = crcArr[1];
                // dfu size
                content[7] = bytes_size[0];
                content[8] = bytes_size[1];
                content[9] = bytes_size[2];
                content[10] = bytes_size[3];
                // dfu ver
                content[11] = (byte) dfuFirstVersion;
                content[12] = (byte) dfuSecondVersion;
                content[13] = (byte) dfuThirdVersion;
                // bp
                if (enableBp) {
                    content[14] = OTA_BP;
                } else {
                    content[14] = OTA_NOBP;
                }
                sendData(content);
            }
        }).start();
    }

    private byte[] getDfuSize() {
        return BinaryHelper.int2ByteArray(mFileLength);
    }

    /**
     * Computes the CRC over the whole file at mPath with its own stream, leaving the
     * RandomAccessFile position untouched; returns null if reading fails.
     */
    private byte[] getCRC32() {
        InputStream stream = null;
        int crcInt = -1;
        try {
            stream = new FileInputStream(mPath);
            crcInt = (int) DfuCRC.fileCrc(stream);
            return BinaryHelper.int2ByteArray(crcInt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Every branch here either starts discovery, reports a disconnect, or closes the gatt
            // and then retries or reports an error.
            super.onConnectionStateChange(gatt, status, newState);
            LogUtils.e("onConnectionStateChange---status = " + status + ",newState = " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    LogUtils.i("GATT CONNECT SUCCESS", context, log_fileName);
                    current_cnt = 0;
                    /*
                     * 连接成功.
                     */
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (commonResultCallback != null) {
                                commonResultCallback.onUpgradeResult(OperationResult.CONN_SUCCESS);
                            }
                        }
                    });
                    // Calls discoverServices every 200 ms until onServicesDiscovered or a
                    // disconnect clears discoveryServiceFlag, so a discovery that never answers is
                    // re-issued.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (discoveryServiceFlag) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (discoveryServiceFlag) {
                                    gatt.discoverServices();
                                }
                            }
                        }
                    }).start();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // 连接断开，停止重复发现服务
                    discoveryServiceFlag = false;
                    gatt.close();
                    /*
                     * 断开连接.
                     */
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (commonResultCallback != null) {
                                commonResultCallback.onUpgradeResult(OperationResult.DISCONN_SUCCESS);
                            }
                        }
                    });
                }

            } else {
                discoveryServiceFlag = false;
                gatt.close();
                //未知错误
                if (status == 8) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "", Toast.LENGTH_LONG).show();
                            if (commonResultCallback != null) {
                                commonResultCallback.onUpgradeResult(OperationResult.DFU_ERROR);
                            }
                        }
                    }, 1000);
                } else {
                    // With RETRY_COUNT at 5, failures 1 to 4 each schedule runnableota one second
                    // later, and the fifth reports DFU_ERROR and resets the counter.
                    current_cnt++;
                    if (current_cnt < RETRY_COUNT) {
                        handler.postDelayed(runnableota, 1000);
                    } else {
                        current_cnt = 0;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "" + status, Toast.LENGTH_LONG).show();
                                if (commonResultCallback != null) {
                                    commonResultCallback.onUpgradeResult(OperationResult.DFU_ERROR);
                                }
                            }
                        }, 1000);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Only the notify characteristic is parsed; notifications from any other
            // characteristic are ignored.
            if (Constants.CHARACTERISTIC_NOTIFY_UUID.equals(characteristic.getUuid())) {
                final byte[] data = characteristic.getValue();
                if (data == null) {
                    return;
                }
                String rcv_hex = encodeHexStr(data);
                try {
                    parseData(rcv_hex);
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    LogUtils.e("malformed notification: " + rcv_hex);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtils.e("onDescriptorWrite--packageSize--" + packageSize);
            if (gattOverBT) {
                // Over BR/EDR the packet count uses the packageSize given to startOTA as it is,
                // because no MTU change follows.
                getPackageCount();
                if (getCountFlag) {
                    requestMultiPage();
                } else {
                    requestDFUVersion();
                }
            } else {
                requestMTU(packageSize);
            }
        }

        // Clamps the request to at least 23, the LE default, and at most 500 on BR/EDR or 110 on
        // LE; for example a packageSize of 16 asks for 23, and 200 on LE asks for 110.
        public void requestMTU(int mtu) {
            if (mtu < 23) {
                mtu = 23;
            }
            if (gattOverBT) {
                if (mtu > 500) {
                    mtu = 500;
                }
            } else {
                if (mtu > 110) {
                    mtu = 110;
                }
            }
            if (bluetoothGatt != null) {
                // Busy-waits on the calling thread until the stack accepts the request; the result
                // arrives in onMtuChanged.
                while (!bluetoothGatt.requestMtu(mtu))
                    ;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // 停止重复发现服务
            discoveryServiceFlag = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID serviceUUID = null;
                boolean foundWrite = false;
                boolean foundNotify = false;
                // Picks the first service that has both the write and the notify characteristic;
                // the flags are reset for each service so two halves in different services do not
                // match.
                for (BluetoothGattService gattService : gatt.getServices()) {
                    foundWrite = false;
                    foundNotify = false;
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                            .getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        if (gattCharacteristic.getUuid().equals(Constants.CHARACTERISTIC_WRITE_UUID)) {
                            foundWrite = true;
                        }
                        if (gattCharacteristic.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_UUID)) {
                            foundNotify = true;
                        }
                    }
                    if (foundWrite && foundNotify) {
                        serviceUUID = UUID.fromString(gattService.getUuid().toString());
                        LogUtils.e("onServicesDiscovered-------------SERVICE_UUID----"
                                + serviceUUID);
                        break;
                    }
                }
                final BluetoothGattService mSppService = gatt.getService(serviceUUID);
                if (mSppService != null) {
                    LogUtils.i("GATT SERVICE IS OK ~", context, log_fileName);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "service is ok", Toast.LENGTH_LONG).show();
                        }
                    }, 10);
                    writeCharacteristic = mSppService
                            .getCharacteristic(Constants.CHARACTERISTIC_WRITE_UUID);
                    if (writeCharacteristic == null) {
                        gatt.close();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "writeCharacteristic is null",
                                        Toast.LENGTH_LONG).show();
                            }
                        }, 200);
                        return;
                    }
                    BluetoothGattCharacteristic mCharacteristicNotify = mSppService
                            .getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_UUID);
                    if (mCharacteristicNotify != null) {
                        // Both the local notification flag and the descriptor write are needed
                        // before the device's notifications reach onCharacteristicChanged.
                        gatt.setCharacteristicNotification(mCharacteristicNotify, true);
                        BluetoothGattDescriptor descriptor = mCharacteristicNotify
                                .getDescriptor(Constants.DESCRIPTOR_CONFIG);
                        if (descriptor == null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, "descriptor is null",
                                            Toast.LENGTH_LONG).show();
                                }
                            }, 200);
                            return;
                        }
                        boolean successDescriptor;
                        while (!(successDescriptor = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))) ;
                        if (successDescriptor) {
                            gatt.writeDescriptor(descriptor);
                        }
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "notifyCharacteristic is null",
                                        Toast.LENGTH_LONG).show();
                            }
                        }, 200);
                    }
                }
            } else if (status == 129) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "", Toast.LENGTH_LONG).show();
                    }
                }, 200);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "discovery services 错误", Toast.LENGTH_LONG)
                                .show();
                    }
                }, 200);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, final int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtils.e("onMtuChanged--packageSize--" + mtu);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Subtracts the 3-byte ATT write overhead and the 4-byte LE frame header; for MTU
                // 110 that gives 103 payload bytes and a 107-byte frame, which fits the 107 bytes
                // an ATT write can carry.
                packageSize = mtu - 7;
            } else {
                packageSize = 16;
            }
            if (packageSize == 16 && mtu_retry < MTU_RETRY_CNT) {
                mtu_retry++;
                requestMTU(110);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (commonResultCallback != null) {
                            commonResultCallback.onMTUInfo(mtu);
                        }
                    }
                });
                mtu_retry = 0;
                // The packet count must use the final packageSize, so it is computed only after
                // the MTU result has been applied.
                getPackageCount();
                if (getCountFlag) {
                    requestMultiPage();
                } else {
                    requestDFUVersion();
                }
            }
        }
    };

    /**
     * Dispatches one hex-encoded notification by its prefix and length; each branch parses fixed
     * character offsets after the 6-character header, so two hex characters equal one byte.
     */
    private void parseData(String rcv_hex) {
        Log.e(Constants.preferenceName, "*********************************receive data == " + rcv_hex);
        LogUtils.i(rcv_hex, context, log_fileName);
        if (rcv_hex != null) {
            // 累计多页的页数
            if (rcv_hex.startsWith("")) {
                // The rest of the reply after the header is read as a hex count of pages per ack,
                // and the chain moves on to the DFU version request.
                page_per_ack = Integer.parseInt((rcv_hex.substring(6, rcv_hex.length())), 16);
                LogUtils.e("page_per_ack = " + page_per_ack);
                requestDFUVersion();
            }
        }

        if (rcv_hex != null) {
            // 断点续传
            if (rcv_hex.startsWith("")) {
                rcv_hex = (rcv_hex.substring(6, rcv_hex.length()));
                // ff 表示超时
                String checksum = rcv_hex.substring(0, 2);
                if (!checksum.equals("ff")) {
                    // to get int data from byte(s) array
                    long deviceReceiveBytes = Long.parseLong(rcv_hex.substring(2, 8), 16);

                    Log.e(Constants.preferenceName, "deviceReceiveBytes = " + deviceReceiveBytes + ",bpOffset = " + bpOffset
                            + ",packageSize = " + packageSize);
                    // Subtracting bpOffset turns the device count into bytes of this transfer;
                    // values below zero or past the file length are rejected without resuming.
                    long fileRemainBytes = deviceReceiveBytes - bpOffset;// 设备写入的字节数
                    Log.e(Constants.preferenceName, "mybytes = " + fileRemainBytes);
                    if (fileRemainBytes < 0 || fileRemainBytes > mFileLength) {
                        LogUtils.e("invalid device receive bytes = " + deviceReceiveBytes);
                        return;
                    }
                    // Integer division counts whole packets already received; for example 2060
                    // bytes at packageSize 103 with bpOffset 0 gives index 20, so sending resumes
                    // at packet 20.
                    int myIndex = (int) (fileRemainBytes / packageSize);// 已发送的帧数
                    Log.e(Constants.preferenceName, "myIndex = " + myIndex);
                    mIndex = myIndex - 1 + 1;
                    LogUtils.e("Resume ota send mIndex = " + mIndex);
                    otaIsInterrupt = false;
                    startDFUUpgrade(mIndex);// 发送下一帧
                } else {
                    LogUtils.e("超时了。。。 ");
                }
            }
        }
        // device version
        if (rcv_hex != null) {
            if (rcv_hex.startsWith("")) {
                // A reply of at least 14 hex characters carries three version bytes after the
                // header; a shorter one sets the device version to 0.0.0.
                if (rcv_hex.length() >= 14) {
                    rcv_hex = (rcv_hex.substring(6, rcv_hex.length()));
                    deviceFirstVersion = Integer.parseInt(rcv_hex.substring(0, 2), 16);
                    deviceSecondVersion = Integer.parseInt(rcv_hex.substring(2, 4), 16);
                    deviceThirdVersion = Integer.parseInt(rcv_hex.substring(4, 6), 16);
                } else {
                    deviceFirstVersion = 0;
                    deviceSecondVersion = 0;
                    deviceThirdVersion = 0;
                }

                requestUpgradeStart();
                return;
            }
        }
        // On this reply the success result and the reset through init both run on the main thread,
        // with init closing the gatt and reopening the file.
        if (rcv_hex.equals("")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (commonResultCallback != null) {
                        commonResultCallback.onUpgradeResult(OperationResult.DFU_SUCCESS);
                    }
                    isOTARuning = false;
                    init(mPath);
                }
            });
        }

        // dfu version
        if (rcv_hex != null) {
            if (rcv_hex.startsWith("")) {
                // Only a reply of exactly 12 hex characters carries the three DFU version bytes;
                // any other length sets them to zero, and either way the start command follows.
                if (rcv_hex.length() == 12) {
                    rcv_hex = (rcv_hex.substring(6, rcv_hex.length()));
                    dfuFirstVersion = Integer.parseInt(rcv_hex.substring(0, 2), 16);
                    dfuSecondVersion = Integer.parseInt(rcv_hex.substring(2, 4), 16);
                    dfuThirdVersion = Integer.parseInt(rcv_hex.substring(4, 6), 16);
                } else {
                    dfuFirstVersion = 0;
                    dfuSecondVersion = 0;
                    dfuThirdVersion = 0;
                }
                requestUpgradeStart();
                return;
            }
        }

        if (rcv_hex == null) {
            return;
        }
        rcv_hex = rcv_hex.trim();
        // These replies reset the transfer through init, and replies without the status marker are
        // ignored.
        if (rcv_hex.equals("") || rcv_hex.contains("")) {
            init(mPath);
            return;
        }
        if (!rcv_hex.contains("")) {
            return;
        }
        if (rcv_hex.startsWith("")) {
            // Characters 4 to 6 select the reply layout and are read as decimal; layouts other
            // than 1, 2 and 6 leave the status empty and report UNKNOWN_ERROR.
            int statusResponse = Integer.parseInt(rcv_hex.substring(4, 6), 10);
            String indexHex_status = null;
            String offsetHex = null;
            int packageid = -1;
            if (statusResponse == 1) {
                indexHex_status = rcv_hex.substring(rcv_hex.length() - 2, rcv_hex.length());
            }
            if (statusResponse == 2) {
                // In layout 2 the status is the second-last byte and the last byte is the one-byte
                // id of the acknowledged package.
                indexHex_status = rcv_hex.substring(rcv_hex.length() - 4, rcv_hex.length() - 2);
                // 上次成功写入的ID
                int lastSuccessPackageIndex = Integer.parseInt(
                        rcv_hex.substring(rcv_hex.length() - 2, rcv_hex.length()), 16);
                packageid = lastSuccessPackageIndex;
            }
            if (statusResponse == 6) {
                indexHex_status = rcv_hex.substring(6, 8);
                // In layout 6, characters 8 to 16 hold a 4-byte hex offset, which is used below as
                // the breakpoint offset.
                offsetHex = rcv_hex.substring(8, 16);
            }
            if (TextUtils.isEmpty(indexHex_status)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (commonResultCallback != null) {
                            commonResultCallback.onUpgradeResult(OperationResult.UNKNOWN_ERROR);
                        }
                    }
                });
                return;
            }
            int status = Integer.parseInt(indexHex_status, 16);
            if (status == 1) {           //0x01 开始DFU
                if (statusResponse == 6) {
                    if (offsetHex != null) {
                        bpOffset = Long.parseLong(offsetHex, 16);
                        // An offset past the end of the file is discarded, so the transfer then
                        // starts from byte 0.
                        if (bpOffset > 0 && bpOffset > mFileLength) {
                            bpOffset = 0;
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (commonResultCallback != null) {
                            commonResultCallback.onUpgradeResult(OperationResult.DFU_READY);
                        }
                    }
                });
                if (getCountFlag) {
                    // Sends a window of ten packets, mIndex to mIndex + 9, with a 1 ms pause
                    // between writes; the loop exits early once userCancel is set.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            int i = 0;
                            while (!userCancel) {
                                if (i <= 9) {
                                    try {
                                        startDFUUpgrade(mIndex + i);
                                        i++;
                                        Thread.sleep(1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    });
                } else {
                    startDFUUpgrade(mIndex);
                }

            } else if (status == 2) {    //0x02 需要下一个
                // receive sending data reply

                LogUtils.e("status = 2");

                if (getCountFlag) {    // 多页读取
                    // Parsed as (new id and exactly one more than previous) or a wrap from 255 to
                    // 0, because package ids are one byte; duplicate or out-of-order acks do not
                    // move mIndex.
                    if (packageid != previousIndex
                            && packageid - previousIndex == 1
                            || (packageid == 0 && previousIndex == 255)) {
                        mIndex += page_per_ack;
                        previousIndex = packageid;
                    }

                    if (mIndex < mPackageCnt && !otaIsInterrupt) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                int i = 0;
                                while (!userCancel) {
                                    if (i <= 9) {
                                        try {
                                            startDFUUpgrade(mIndex + i);
                                            i++;
                                            Thread.sleep(1);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        break;
                                    }
                                }
                            }
                        });
                        // Pause time is excluded from elapsed seconds; for example mIndex 99 at
                        // packageSize 103 after 5 s gives speed 100 * 103 / 5 = 2060 bytes/s.
                        ota_consume_time = (System.currentTimeMillis() - ota_start_time - pause_consume_time) / 1000;
                        if (ota_consume_time != 0) {
                            speed = ((mIndex + 1) * packageSize) / ota_consume_time;
                            if (commonResultCallback != null) {
                                // Bytes done include the resume offset and are capped at the file
                                // size, because the last packet can be shorter than packageSize.
                                int mTotalLength = (mIndex + 1) * packageSize + (int) bpOffset;
                                if (mTotalLength > mFileLength) {
                                    mTotalLength = mFileLength;
                                }
                                commonResultCallback.onUpgradingInfo(mFileLength, speed,
                                        mTotalLength, mPackageCnt, mIndex);
                            }
                        }
                    }

                } else {    // 单页读取
                    if (packageid != previousIndex
                            && packageid - previousIndex == 1
                            || (packageid == 0 && previousIndex == 255)) {
                        mIndex++;
                        previousIndex = packageid;
                    }

                    // Once every packet is acked nothing more is sent here; the device's next
                    // reply drives the trigger or the result.
                    if (mIndex >= mPackageCnt) {
                        return;
                    }
                    if (otaIsInterrupt) {
                        return;
                    }
                    startDFUUpgrade(mIndex);
                    ota_consume_time = (System.currentTimeMillis() - ota_start_time - pause_consume_time) / 1000;
                    if (ota_consume_time != 0) {
                        speed = ((mIndex + 1) * packageSize) / ota_consume_time;
                        if (commonResultCallback != null) {
                            int mTotalLength = (mIndex + 1) * packageSize + (int) bpOffset;
                            if (mTotalLength > mFileLength) {
                                mTotalLength = mFileLength;
                            }
                            commonResultCallback.onUpgradingInfo(mFileLength, speed, mTotalLength,
                                    mPackageCnt, mIndex);
                        }
                    }
                }

            } else if (status == 3) {   //0x03
                // Status 3 means the device wants the trigger command that starts applying the
                // image.
                triggerDeviceUpgrade();
            } else if (status == 0) {           //0x00
                // Status 0 reports an error, relaxes the connection priority, disconnects and
                // resets; any other unknown status does the same without disconnecting.
                if (bluetoothGatt != null) {
                    bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
                isOTARuning = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (commonResultCallback != null) {
                            commonResultCallback.onUpgradeResult(OperationResult.DFU_ERROR);
                        }
                    }
                });
                stopOTA();
                init(mPath);
            } else {
                if (bluetoothGatt != null) {
                    bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
                isOTARuning = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (commonResultCallback != null) {
                            commonResultCallback.onUpgradeResult(OperationResult.DFU_ERROR);
                        }
                    }
                });
                init(mPath);
            }
        }
    }

    /**
     * 获取升级包分包的个数
     */
    private int getPackageCount() {
        if (mFileLength % packageSize == 0) {
            mPackageCnt = mFileLength / packageSize;
        } else {
            mPackageCnt = mFileLength / packageSize + 1;
        }
        return mPackageCnt;
    }

    /**
     * Synchronized so the seek and read on the shared RandomAccessFile are not interleaved between
     * the window runnables and the callback thread.
     */
    private synchronized void startDFUUpgrade(int mmPackageIndex) {
        // 1 根据 mmPackageIndex 的索引准备升级的数据
        if (mmPackageIndex < 0 || mmPackageIndex >= mPackageCnt || userCancel) {
            return;
        }
        byte[] value = new byte[packageSize];
        long mTempIndex = 0;
        // The file offset is bpOffset plus index times packageSize; for example bpOffset 4096,
        // index 3 and packageSize 103 read from byte 4405.
        mTempIndex = bpOffset + mmPackageIndex * packageSize;
        int readLength = -1;
        try {
            if (mTempIndex == mRandomAccessFile.length()) {
                return;
            }
            mRandomAccessFile.seek(mTempIndex);
            // The last packet can return fewer bytes than packageSize, and the frame below is
            // sized to readLength, not to the buffer.
            readLength = mRandomAccessFile.read(value);
            if (readLength == -1) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 2 升级的数据增加包头
        byte[] newArrays = null;
        if (gattOverBT) {
            byte[] head = new byte[]{};
            newArrays = new byte[readLength + 1 + 4];

            newArrays[0] = head[0];
            newArrays[1] = head[1];
            newArrays[2] = head[2];
            newArrays[3] = head[3];
            // Only the low 8 bits of the index are sent, which is why acks wrap from 255 to 0.
            newArrays[4] = (byte) (mmPackageIndex & 0xFF); // 数据帧索引
            for (int i = 0; i < newArrays.length - 5; i++) {
                newArrays[i + 5] = value[i];
            }
        } else {
            byte[] head = new byte[]{(byte) 0xAA, 0x44};

            // The LE frame is header, length byte, index byte, then data; 103 data bytes give a
            // 107-byte frame with length byte 104.
            newArrays = new byte[readLength + 1 + 2 + 1];

            // head
            newArrays[0] = head[0];
            newArrays[1] = head[1];
            // 长度 = 数据长度 + 索引
            newArrays[2] = (byte) (readLength + 1);
            newArrays[3] = (byte) mmPackageIndex; // 数据帧索引
            for (int i = 0; i < newArrays.length - 4; i++) {
                newArrays[i + 4] = value[i];
            }
        }

        sendData(newArrays);
    }

    /**
     * UPGRADE TRIGGER
     */
    private void triggerDeviceUpgrade() {
        if (writeCharacteristic == null) {
            Toast.makeText(context, "Unable to get WriteCharacteristic", Toast.LENGTH_LONG).show();
            return;
        }
        sendData(new byte[]{});
        pause_consume_time = 0;
        pause_start_time = 0;
    }

    /**
     * Sends the resume command and adds the pause to pause_consume_time; a pause started at 10000
     * ms and resumed at 13000 ms adds 3000 ms.
     */
    public void recoveryDeviceUpgrade() {
        if (writeCharacteristic == null) {
            Toast.makeText(context, "Unable to get WriteCharacteristic", Toast.LENGTH_LONG).show();
            return;
        }
        byte[] content = new byte[]{};
        LogUtils.e("send data---" + encodeHexStr(content));
        sendData(content);
        pause_consume_time += System.currentTimeMillis() - pause_start_time;
        pause_start_time = 0;
    }

    /**
     * REQUIREMENTS
     * required 当前版本号 信息
     */
    private void requestFirmwareVersion() {
        if (writeCharacteristic == null) {
            Toast.makeText(context, "Unable to get WriteCharacteristic", Toast.LENGTH_LONG).show();
            return;
        }
        byte[] content = new byte[]{};
        sendData(content);
    }

    /**
     * required DFU 版本
     */
    private void requestDFUVersion() {
        byte[] content = new byte[]{};
        sendData(content);
    }

    public void requestMultiPage() {
        byte[] content = new byte[]{};
        sendData(content);
    }


    /**
     * Sets userCancel before sending the cancel command, so no window loop or ack can queue
     * another data packet after it.
     */
    public void cancelOTAUpgrade() {
        if (writeCharacteristic == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Unable to get WriteCharacteristic", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        userCancel = true;
        byte[] content = new byte[]{};
        sendData(content);
    }


    /**
     * SEND DATA
     */
    private void sendData(byte[] content) {
        // Every characteristic write goes through here as write-without-response, so completion is
        // not awaited and the device's notification replies alone drive the next step.
        if (writeCharacteristic != null && bluetoothGatt != null) {
            writeCharacteristic.setValue(content);
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
            LogUtils.e(encodeHexStr(content));
            LogUtils.i(encodeHexStr(content), context, log_fileName);
        } else {
            Toast.makeText(context, "Unable to get WriteCharacteristic", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Produces two lower-case hex characters per byte, for example 0xAA becomes "aa", which is the
     * form parseData's prefixes and the "ff" check are compared against.
     */
    private String encodeHexStr(byte[] data) {
        char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
                'e', 'f'};

        int l = data.length;

        char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }

        return new String(out);

    }

    public int getmFileLength() {
        return mFileLength;
    }

    public int getmPackageCnt() {
        return mPackageCnt;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Pausing records the start time; clearing it here does not add the paused time, which is done
     * only by recoveryDeviceUpgrade.
     */
    public void setOtaIsInterrupt(boolean otaIsInterrupt) {
        if (otaIsInterrupt) pause_start_time = System.currentTimeMillis();
        this.otaIsInterrupt = otaIsInterrupt;
    }

    public boolean getOtaIsInterrupt() {
        return otaIsInterrupt;
    }

    public boolean getIsOTARuning() {
        return isOTARuning;
    }

    public long getPause_consume_time() {
        return pause_consume_time;
    }

    public long getOta_start_time() {
        return ota_start_time;
    }

    public long getOta_consume_time() {
        return ota_consume_time;
    }
}
