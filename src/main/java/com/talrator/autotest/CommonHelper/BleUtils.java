/*
 * Wraps one Android Bluetooth Low Energy link through a single shared instance. It scans through
 * the Nordic scanner compat library, connects to a device by address, finds a service that carries
 * both the write and the notify characteristic, enables notifications and writes bytes. The
 * instance holds the GATT client, the two characteristics and the latest connect callback, and the
 * platform GATT callback updates that state and forwards events. The expected order is
 * requestBleConnect, then wait for zgmOnDescriptorWrite, then sendData. Failed connections other
 * than status 8 are retried up to five times on a main-thread handler before an error string is
 * reported.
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
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.talrator.autotest.AppLog.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BleUtils {
    private BluetoothManager bluetoothManager;
    private BluetoothGatt bluetoothGatt;
    private BluetoothAdapter mBleAdapter;
    /**
     * Both are found in onServicesDiscovered and set back to null when the link drops or fails to
     * connect; sendData refuses to write while writeCharacteristic is null.
     */
    private BluetoothGattCharacteristic writeCharacteristic,notifyCharacteristic;
    /**
     * Replaced by each requestBleConnect and sendData call, so only the most recent caller
     * receives status, notification, descriptor and MTU events.
     */
    private BleConnectCallback bleConnectCallback;
    private BleScanResultCallback scanResultCallback;
    /**
     * Created lazily by getInstance; the Context passed on the first call is the one kept for
     * every later scan and connection.
     */
    private static BleUtils bleInstance=null;
    /**
     * Set by startBleScan and cleared by stopBleScan, including after a scan failure, so a second
     * start while a scan runs is ignored.
     */
    private boolean isScanning = false;
    /**
     * Counts consecutive failed connection attempts; reset to 0 on a successful connect or once
     * the retry limit is reached.
     */
    private int current_cnt=0;
    private Context context;

    private Handler handler;
    /**
     * With a limit of 6, failures 1 through 5 each schedule a reconnect and the 6th reports the
     * error, so at most five retries follow the first attempt.
     */
    private static final int RETRY_COUNT = 6;
    private final BluetoothLeScannerCompat mScanner = BluetoothLeScannerCompat.getScanner();
    /**
     * Saved upper-cased so the retry runnable can reconnect to the same device without the caller
     * supplying it again.
     */
    private String mDeviceAddress = null;

    public BleUtils(Context context) {
        LogUtils.e("BleUtils---");
        this.context=context;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBleAdapter = bluetoothManager.getAdapter();
        // GATT callbacks arrive on a binder thread; posting through this main-looper handler
        // delivers status strings and retries on the main thread.
        handler=new Handler(this.context.getMainLooper());
    }

    public static BleUtils getInstance(Context context){
        if(null==BleUtils.bleInstance){
            BleUtils.bleInstance=new BleUtils(context);
        }
        return BleUtils.bleInstance;
    }

    /**
     * Re-fetches the adapter from the system service if the constructor got none; the other
     * methods use mBleAdapter directly and do not pass through here.
     */
    public BluetoothAdapter getAdapter() {
        if (mBleAdapter == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBleAdapter = bluetoothManager.getAdapter();
        }
        return mBleAdapter;
    }

    /**
     * Returns at once if a scan is already running, keeping the earlier callback; otherwise stores
     * the callback that mScanCallback forwards results to.
     */
    public void startBleScan(BleScanResultCallback callback){
        if(this.isScanning){
            return;
        }
        this.isScanning=true;
        this.scanResultCallback=callback;
        // Low-latency mode with first-match callbacks and aggressive matching reports each device
        // as soon as one advertisement is heard, limited to legacy advertising on every supported
        // PHY.
        final ScanSettings mSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setUseHardwareBatchingIfSupported(true)
                .setUseHardwareCallbackTypesIfSupported(true)
                .setUseHardwareFilteringIfSupported(true)
                .setLegacy(true)
                .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                .build();
        final List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Constants.SERVICE_UUID)).build());
        //最后的扫描结果回调到 mScanCallback中
        mScanner.startScan(null, mSettings, mScanCallback);
    }

    /**
     * Acts only when a scan is marked running, so calling it twice or before any start does
     * nothing.
     */
    public void stopBleScan(){
        if(this.isScanning){
            this.isScanning=false;
            mScanner.stopScan(mScanCallback);
        }
    }

    /**
     * Stores the callback and the upper-cased address, closes any held client, then opens a new
     * one with autoConnect off, forcing the LE transport on Android M and later. Returns true when
     * connectGatt handed back a client; the connection outcome itself arrives later in
     * onConnectionStateChange. A null address throws NullPointerException at toUpperCase.
     */
    public boolean requestBleConnect(String address,BleConnectCallback bleConnectCallback) {
        this.bleConnectCallback = bleConnectCallback;
        this.mDeviceAddress = address.toUpperCase();
        BluetoothDevice bleDevice = mBleAdapter.getRemoteDevice(mDeviceAddress);
        this.closeBle();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bluetoothGatt = bleDevice.connectGatt(context, false, mGattCallback);
        } else {
            bluetoothGatt = bleDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        return bluetoothGatt != null;
    }

    /**
     * Upper-cases the MAC as requestBleConnect does, since getRemoteDevice accepts only upper-case
     * hardware addresses.
     */
    public BluetoothDevice getRemoteDevide(String mac){
        return mBleAdapter.getRemoteDevice(mac.toUpperCase());
    }

    /**
     * Replaces the stored callback first, so both the failure messages below and later
     * notifications go to this caller. Reports through zgmBleStatus instead of throwing when
     * discovery has not set the characteristic yet or the link has dropped.
     */
    public void sendData(byte[] sendData,BleConnectCallback bleConnectCallback) {
        this.bleConnectCallback=bleConnectCallback;//Re-distribute a new callback
        if (writeCharacteristic == null) {
            bleConnectCallback.zgmBleStatus("writeCharacteristic is null");
            return;//Step 2: Determine whether feature is empty
        }
        if (bluetoothGatt == null) {
            bleConnectCallback.zgmBleStatus("bluetoothGatt is null");
            return;//Step 3: Whether the gatt connection is empty
        }
        writeCharacteristic.setValue(sendData);//Step 4: Write data and send, onCharacteristicWrite will be triggered
        LogUtils.e("sendData = "+Constants.encodeHexStr(sendData));
        // No-response writes do not wait for an acknowledgement from the peripheral, and
        // onCharacteristicWrite here only calls super.
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        bluetoothGatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * A null device is reported as STATE_DISCONNECTED without asking the manager.
     */
    public int getConnectState(BluetoothDevice bleDevice){
        int connect_state;
        if(null!=bleDevice)
            connect_state = bluetoothManager.getConnectionState(bleDevice, BluetoothProfile.GATT);
        else
            connect_state=BluetoothProfile.STATE_DISCONNECTED;
        return  connect_state;
    }

    /**
     * Needs a held client: with bluetoothGatt null, as after a disconnect, this throws
     * NullPointerException. The granted size comes back through zgmOnMtuChanged.
     */
    public boolean requestMtu(int mtu) {
        return bluetoothGatt.requestMtu(mtu);
    }

    /**
     * Keeps the client open; the STATE_DISCONNECTED callback then closes it and clears both
     * characteristics.
     */
    public void disconnectBle() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the client at once and nulls the field, so a later sendData reports the missing
     * client; the characteristic fields keep their values.
     */
    public void closeBle() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Events of the connected link: zgmBleStatus receives plain strings posted on the main thread,
     * while the other three are called directly on the GATT callback thread.
     */
    public interface BleConnectCallback {
        public void zgmOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        public void zgmOnCharacteristicChanged(byte[] value);

        public void zgmBleStatus(String status);

        public void zgmOnMtuChanged(BluetoothGatt gatt, int mtu, int status);
    }

    /**
     * The three lists given to onBleFindDevice are parallel, so index i in each belongs to the
     * same scan result.
     */
    public interface BleScanResultCallback {
        public void onBleFindDevice(List<BluetoothDevice> deviceList, List<Integer> adv_rssis, List<byte[]> SR_bytes);

        public void onBleScanError(int error);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            // Wraps the single result in one-element lists so single and batch results reach the
            // same callback method.
            List<BluetoothDevice> Device_list = new ArrayList<>();
            List<Integer> adv_rssi_list = new ArrayList<>();
            List<byte[]> SR_btyes = new ArrayList<>();

            Device_list.add(result.getDevice());
            adv_rssi_list.add(result.getRssi());
            SR_btyes.add(result.getScanRecord().getBytes());
            if(scanResultCallback!=null){
                scanResultCallback.onBleFindDevice(Device_list, adv_rssi_list, SR_btyes);
            }
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // A null batch is dropped without a callback; an empty batch still calls back, with
            // three empty lists.
            if(null==results){
                return;
            }
            List<BluetoothDevice> Device_list = new ArrayList<>();
            List<Integer> adv_rssi_list = new ArrayList<>();
            List<byte[]> SR_btyes = new ArrayList<>();

            for (ScanResult result : results) {
                Device_list.add(result.getDevice());
                adv_rssi_list.add(result.getRssi());
                SR_btyes.add(result.getScanRecord().getBytes());
            }
            if(scanResultCallback!=null){
                scanResultCallback.onBleFindDevice(Device_list, adv_rssi_list, SR_btyes);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            if(scanResultCallback!=null){
                scanResultCallback.onBleScanError(errorCode);
            }
            stopBleScan();
        }
    };

    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtils.e("onConnectionStateChange---"+status+"--"+newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {//Step 1: Connection successful
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    current_cnt = 0;
                    // Posted to the main-thread handler so the caller's code does not run on the
                    // GATT callback thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bleConnectCallback != null) {
                                bleConnectCallback.zgmBleStatus("已连接成功");
                            }
                        }
                    });
                    // The discovery result arrives in onServicesDiscovered, which picks the
                    // characteristics and enables notifications.
                    bluetoothGatt.discoverServices();//Step 2: Connect successfully, connect the service
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (bleConnectCallback != null) {
                                bleConnectCallback.zgmBleStatus("已断开成功");
                            }
                        }
                    });
                    // Closing and clearing here means the next requestBleConnect starts from a
                    // fresh client and sendData reports the missing state.
                    gatt.close();
                    bluetoothGatt = null;
                    writeCharacteristic = null;
                    notifyCharacteristic = null;
                    return;
                }
            } else {//Step 3: Connection failed
                // As on a disconnect, the client and its characteristics go with the link.
                gatt.close();
                bluetoothGatt = null;
                writeCharacteristic = null;
                notifyCharacteristic = null;
                // Status 8 is not retried: the error string is posted after 1000 ms and the retry
                // count is left unchanged.
                if (status == 8) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (bleConnectCallback != null) {
                                bleConnectCallback.zgmBleStatus("错误码：" + status);
                            }
                        }
                    }, 1000);//Connection timed out
                } else {
                    // For example, on the first failure current_cnt goes from 0 to 1, below 6, so
                    // a reconnect runs in 1500 ms; the failure that brings it to 6 resets it to 0
                    // and reports instead.
                    ++current_cnt;
                    if (current_cnt < RETRY_COUNT) {
                        handler.postDelayed(runnable, 1500);//Retry connection
                    } else {
                        current_cnt = 0;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (bleConnectCallback != null) {
                                    bleConnectCallback.zgmBleStatus("错误码：" + status);
                                }
                            }
                        }, 1000);//More than RETRY_COUNT times
                    }
                }
            }

        }
        // Reconnects with the saved address and the latest callback; requestBleConnect closes any
        // held client first.
        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                requestBleConnect(mDeviceAddress,bleConnectCallback);
            }
        };

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID service_uuid = null;
                boolean isMcuService = false;
                boolean isNotifyChar = false;
                for (BluetoothGattService iter_service : gatt.getServices()) {
                    // The flags reset for each service, so both characteristics must sit in the
                    // same service for it to match.
                    isMcuService = false;
                    isNotifyChar = false;
                    for (BluetoothGattCharacteristic iter_characteristic : iter_service.getCharacteristics()) {
                        if (iter_characteristic.getUuid().equals(Constants.CHARACTERISTIC_WRITE_UUID)) {
                            isMcuService = true;
                        }
                        if (iter_characteristic.getUuid().equals(Constants.CHARACTERISTIC_NOTIFY_UUID)){
                            isNotifyChar = true;
                        }
                    }
                    if (isMcuService && isNotifyChar) {
                        service_uuid = UUID.fromString(iter_service.getUuid().toString());
                        break;
                    }
                }
                BluetoothGattService service = gatt.getService(service_uuid);
                if (service != null) {
                    writeCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_WRITE_UUID);//Step 3: Write characteristics + write listener
                    // Stored here so sendData can write once discovery has found the write
                    // characteristic.
                    bluetoothGatt = gatt;
                    if (writeCharacteristic == null) {
                        writeCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_WRITE_WORKAROUND);
                    }
                    if (writeCharacteristic == null) {
                        LogUtils.e("writeCharacteristic is null");
                        gatt.close();
                        return;
                    }
                    LogUtils.e("writeCharacteristic 已获取");
                    notifyCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_UUID);
                    if (notifyCharacteristic == null) {
                        notifyCharacteristic = service.getCharacteristic(Constants.CHARACTERISTIC_NOTIFY_WORKAROUND);
                    }
                    if (notifyCharacteristic != null) {
                        LogUtils.e("notifyCharacteristic != null");
                        // Enables delivery in the local stack; the peripheral starts sending only
                        // once the configuration descriptor below has been written.
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(Constants.DESCRIPTOR_CONFIG);
                        if (descriptor != null) {
                            // setValue is repeated until it returns true, and only then is the
                            // descriptor written.
                            while (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)){
                                //设置通知特性值
                            }
                            //此函数执行成功后 调用 回调函数：onDescriptorWrite
                            gatt.writeDescriptor(descriptor);

                        } else {
                            LogUtils.e("descriptor == null");
                            gatt.close();
                        }
                    } else {
                        LogUtils.e("notifyCharacteristic == null");
                        gatt.close();
                    }

                } else {
                    gatt.close();
                    LogUtils.e("service is null");
                }
            } else {
                gatt.close();
                LogUtils.e("service discovery failed");
            }

        }

        // Reads and write acknowledgements only call super, and nothing from them is forwarded.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtils.e("onCharacteristicChanged---"+Constants.encodeHexStr(characteristic.getValue()));
            // Only the main notify UUID is forwarded; values from the fallback notify
            // characteristic are logged but not passed on.
            if (!Constants.CHARACTERISTIC_NOTIFY_UUID.equals(characteristic.getUuid())) {
                return;
            }
            if (bleConnectCallback != null) {
                bleConnectCallback.zgmOnCharacteristicChanged(characteristic.getValue());
            }
        }

        // The descriptor write ends the setup sequence, and the caller receives its status
        // unchanged as the signal that sendData may be used.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            LogUtils.e("onDescriptorWrite---");
            if (bleConnectCallback != null) {
                bleConnectCallback.zgmOnDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        // Forwarded directly rather than through the handler, so the caller sees it on the GATT
        // callback thread.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            LogUtils.e("onMtuChanged---");
            if(bleConnectCallback!=null){
                bleConnectCallback.zgmOnMtuChanged(gatt, mtu, status);
            }
        }
    };

}
