/*
 * Implements the remote test service. Each Thrift call goes to the shared audio player, the
 * classic Bluetooth helper, the BLE scanner or the OTA helper, and this same object receives their
 * callbacks. Connect and disconnect calls block the server thread on a CountDownLatch until a
 * Bluetooth callback stores a result code and counts it down. Scans clear a result list that
 * callbacks then add to and the client polls. OTA starts asynchronously, and its progress, speed
 * and status sit in fields that getter calls read.
 */
package com.talrator.autotest.Music;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.talrator.autotest.CommonHelper.BTUtils;
import com.talrator.autotest.CommonHelper.BleCommonResultCallback;
import com.talrator.autotest.CommonHelper.BleUtils;
import com.talrator.autotest.CommonHelper.OperationResult;
import com.talrator.autotest.CommonHelper.OtaHelper;
import com.talrator.autotest.CommonHelper.ZGScanResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.thrift.TException;

public class AutoTestServiceImpl implements AutoTestService.Iface, BTUtils.BTOperateResult, BleUtils.BleScanResultCallback, BleCommonResultCallback {
    private AudioPlayUtils playUtils;
    private BTUtils btUtils;
    private BleUtils bleUtils;
    private OtaHelper otaHelper;
    private List<ZGScanResult> btScanResult;
    private List<ZGScanResult> bleScanResult;

    /**
     * The waiting call sets each latch, and the first callback that releases it sets it to null,
     * so later callbacks for the same attempt change nothing.
     */
    private CountDownLatch latchConn;
    private CountDownLatch latchDisConn;
    private CountDownLatch otaCountDownLatch;
    /**
     * Result fields hold -1 while no result has arrived.
     */
    private int btConnres = -1;
    private int btDisconnres = -1;
    private int progress = -1;
    private int speed = -1;
    private int bleConnCode = -1;
    private int otaRes = -1;
    private int mtu = -1;
    private String path;
    private Context context;

    public AutoTestServiceImpl(Context context) {
        this.context = context;
        playUtils = AudioPlayUtils.getInstance(context);
        btUtils = BTUtils.getInstance(context);
        btUtils.setBtResultCallback(this);
        bleUtils = BleUtils.getInstance(context);
        otaHelper = OtaHelper.getInstance(context);
        btScanResult = new ArrayList<ZGScanResult>();
        bleScanResult = new ArrayList<ZGScanResult>();
    }

    @Override
    public int startPlay() {
        return playUtils.startPlay();
    }

    @Override
    public int stopPlay() {
        return playUtils.stopPlay();
    }

    @Override
    public int playNext() {
        return playUtils.playNext();
    }

    @Override
    public int volumeDown() {
        return playUtils.volumeDown();
    }

    @Override
    public int volumeUp() {
        return playUtils.volumeUp();
    }

    @Override
    public void setPlayMode(int playMode) {
        // Maps 0, 1 and 2 to NONE, SINGLE_LOOP and ALL_SEQUENCE; any other value leaves the mode
        // unchanged.
        switch (playMode) {
            case 0:
                playUtils.setPlayMode(AudioPlayUtils.UTILS_PLAY_MODE.NONE);
                break;
            case 1:
                playUtils.setPlayMode(AudioPlayUtils.UTILS_PLAY_MODE.SINGLE_LOOP);
                break;
            case 2:
                playUtils.setPlayMode(AudioPlayUtils.UTILS_PLAY_MODE.ALL_SEQUENCE);
                break;
        }
    }

    @Override
    public void setMediaPath(String path) {
        playUtils.setPath(path);
    }

    @Override
    public void startBTScan() {
        btScanResult.clear();
        btUtils.startDiscovery();
    }

    @Override
    public void stopBTScan() {
        btUtils.stopDiscovery();
    }

    @Override
    public List<ZGScanResult> getBTScanResult() {
        // Returns the live list that scan callbacks keep adding to, not a snapshot.
        return btScanResult;
    }

    @Override
    public int connectBT(String macaddr) throws TException {
        // Awaited through a local: the callbacks clear the field, maybe before the await.
        CountDownLatch latch = latchConn = new CountDownLatch(1);
        // If the wait is interrupted, -1 stays the result.
        btConnres = -1;
        stopBTScan();
        BluetoothDevice device = btUtils.getRemoteDev(macaddr);
        // Returns 0 at once when already connected. Otherwise a bonded device is connected
        // directly, and an unbonded one is bonded first so that onBtBonded starts the connection.
        if (btUtils.getBTConnectStatus(device) == BluetoothProfile.STATE_CONNECTED) {
            btConnres = 0;
            return btConnres;
        }
        if (btUtils.getBondedStatus(device) == BluetoothDevice.BOND_BONDED) {
            Log.e("btvalidator...", "1已配对，直接连接。。。。。。");
            btUtils.connectA2dp(device);
        } else {
            Log.e("btvalidator...", "1先配对再连接。。。。。。");
            btUtils.createBond(device);
        }
        try {
            Log.e("btvalidator...", "等待连接结果。。。。。。");
            // Waits with no timeout. onBtConnected sets the result to 0; a failed bond in
            // onBtUnbonded or a failure flag in onBtDisconnected sets it to 1.
            latch.await();
        } catch (InterruptedException e) {
            Log.e("btvalidator...", "等待连接结果 异常。。。。。。");
            e.printStackTrace();
        }
        Log.e("btvalidator...", "返回连接结果。。。。。。" + btConnres);
        return btConnres;
    }

    @Override
    public int disconnectBT(String macaddr) throws TException {
        CountDownLatch latch = latchDisConn = new CountDownLatch(1);
        btDisconnres = -1;
        stopBTScan();
        BluetoothDevice device = btUtils.getRemoteDev(macaddr);
        // A device that is not connected gives 0 at once, with no wait.
        if (btUtils.getBTConnectStatus(device) == BluetoothProfile.STATE_CONNECTED) {
            btUtils.disConnectA2dp(device);
            try {
                Log.e("btvalidator...", "等待断开结果。。。。。。");
                // Only onBtDisconnected reporting success releases this wait, and there is no
                // timeout.
                latch.await();
            } catch (InterruptedException e) {
                Log.e("btvalidator...", "等待断开结果 异常。。。。。。");
                e.printStackTrace();
            }
        } else {
            btDisconnres = 0;
        }
        Log.e("btvalidator...", "返回断开结果。。。。。。" + btDisconnres);
        return btDisconnres;
    }

    @Override
    public void onBtScanResult(BluetoothDevice device, BluetoothClass deviceClass, int deviceRssi) {
        // Skips unnamed devices and keeps only those whose class advertises the audio service.
        if (TextUtils.isEmpty(device.getName())) {
            return;
        }
        if (deviceClass.hasService(BluetoothClass.Service.AUDIO)) {
            btScanResult.add(new ZGScanResult(device.getName(), device.getAddress()));
        }
    }

    @Override
    public void onBtBonding(BluetoothDevice device) {
        Log.e("btvalidator...", "1 onBtBonding called......");
    }

    @Override
    public void onBtBonded(BluetoothDevice device) {
        Log.e("btvalidator...", "1 onBtBonded called......");
        // Finishes the bond-then-connect path that connectBT begins for unbonded devices.
        btUtils.connectA2dp(device);
    }

    @Override
    public void onBtUnbonded(BluetoothDevice device, boolean isBoundedFail) {
        Log.e("btvalidator...", "1 onBtUnbonded called......");
        if (isBoundedFail && latchConn != null) {
            btConnres = 1;
            latchConn.countDown();
            latchConn = null;
        }
    }

    @Override
    public void onBtConnected(BluetoothDevice device) {
        if (latchConn != null) {
            Log.e("btvalidator...", "1 onBtConnected is called, 连接成功......");
            btConnres = 0;
            latchConn.countDown();
            latchConn = null;
        }
    }

    @Override
    public void onBtDisconnected(BluetoothDevice device, boolean isDisconnectFail) {
        // The failure flag settles a pending connectBT with 1; otherwise a pending disconnectBT
        // gets 0.
        if (isDisconnectFail) {
            if (latchConn != null) {
                Log.e("btvalidator...", "1 onBtDisconnected is called, 连接失败......");
                btConnres = 1;
                latchConn.countDown();
                latchConn = null;
            }
        } else {
            if (latchDisConn != null) {
                Log.e("btvalidator...", "1 onBtDisconnected is called, 断开成功......");
                btDisconnres = 0;
                latchDisConn.countDown();
                latchDisConn = null;
            }
        }
    }

    @Override
    public void onBtStartDiscovery(Set<BluetoothDevice> devices) {

    }

    @Override
    public void onBtFinishDiscovery() {
        btUtils.resetDiscoveryFlag();
    }

    @Override
    public void onBtDisconnecting(BluetoothDevice device) {

    }

    @Override
    public void startBleScan() {
        bleScanResult.clear();
        bleUtils.stopBleScan();
        bleUtils.startBleScan(this);
    }

    @Override
    public void stopBleScan() {
        bleUtils.stopBleScan();
    }

    @Override
    public List<ZGScanResult> getBleScanResult() {
        return bleScanResult;
    }

    @Override
    public void onBleFindDevice(List<BluetoothDevice> deviceList, List<Integer> rssilist, List<byte[]> scanRecordlist) {
        // Skips devices without a name; the RSSI and scan-record lists go unused.
        for (int i = 0; i < deviceList.size(); i++) {
            if (TextUtils.isEmpty(deviceList.get(i).getName())) {
                continue;
            }
            bleScanResult.add(new ZGScanResult(deviceList.get(i).getName(), deviceList.get(i).getAddress()));
        }

    }

    @Override
    public void onBleScanError(int errorCode) {

    }

    @Override
    public int startOta(String macaddr) {
        // A fresh latch and cleared fields mark a new attempt. Return codes are 2 for an empty
        // MAC, 3 for a missing or badly formatted package, and 4 once the upgrade has started; 0
        // and 1 arrive later through onUpgradeResult.
        otaCountDownLatch = new CountDownLatch(1);
        progress = -1;
        speed = -1;
        otaRes = -1;
        bleConnCode = -1;
        mtu = -1;
        /*Mac 不合法返回2*/
        if (!isMacValid(macaddr)) {
            Log.e("btvalidator...", "mac 不合法......");
            otaRes = 2;
            return otaRes;
        }
        /*检查是否传入了路径*/
        if (!TextUtils.isEmpty(path)) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            String fullPath = Environment.getExternalStorageDirectory() + path;
            Log.e("btvalidator...","路径为：  " + fullPath);
            //path校验
            if (!isPackageValid(fullPath)) {
                otaRes = 3;
                return otaRes;
            }
            otaHelper.init(fullPath);
            if (!otaHelper.isValidFormat()) {
                otaRes = 3;
                return otaRes;
            }
        } else {
            // Without a path, the default file <storage>/zgmicroota/ota.bin is only checked for
            // existence.
            if (!isPackageValid(Environment.getExternalStorageDirectory() + "/zgmicroota/ota.bin")) {
                otaRes = 3;
                return otaRes;
            }
        }
        // Returns as soon as the upgrade is started; completion comes later through
        // onUpgradeResult.
        otaHelper.startOTA(macaddr, this, false, 110);
        otaRes = 4;
        return otaRes;
    }

    private boolean isMacValid(String macaddr) {
        // Accepts any non-empty string; the MAC format itself is not checked.
        return !TextUtils.isEmpty(macaddr);
    }

    private boolean isPackageValid(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // True only for an existing regular file, not a directory.
        return file.exists() && file.isFile();
    }

    @Override
    public void cancleOta() {
        Log.e("btvalidator...","cancel ota......");
        // Clears the same fields that startOta clears, so the getters report -1 afterwards.
        otaHelper.cancelOTAUpgrade();
        progress = -1;
        speed = -1;
        otaRes = -1;
        bleConnCode = -1;
        mtu = -1;
    }

    @Override
    public int getOtaSpeed() {
        return speed;
    }

    @Override
    public int getOtaProgress() {
        return progress;
    }

    @Override
    public int getBleStatus() {
        return bleConnCode;
    }

    @Override
    public void onUpgradeResult(OperationResult opResult) {
        // DFU_SUCCESS sets status 0 and progress 100, and DFU_ERROR sets status 1; both close the
        // helper and release the latch. DFU_READY sets the status back to 4.
        switch (opResult) {
            case DFU_SUCCESS:
                Log.e("btvalidator...", "11升级成功。。。。。。");
                otaHelper.close();
                otaRes = 0;
                progress = 100;
                otaCountDownLatch.countDown();
                break;
            case DFU_ERROR:
                Log.e("btvalidator...", "11升级失败。。。。。。");
                otaRes = 1;
                otaHelper.close();
                otaCountDownLatch.countDown();
                break;
            case DFU_READY:
                otaRes = 4;
                break;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {

    }

    @Override
    public void onUpgradingInfo(int totlePackageSize, long speed, int updatePacket, int totlePackage, int recvPackage) {
        this.speed = (int) speed;
        // Progress is a truncated percentage taken with float division: 25 of 50 packets gives 0.5
        // * 100 = 50. The speed on the line above is narrowed from long to int.
        progress = (int) (((float) updatePacket / totlePackageSize) * 100);
    }

    @Override
    public void onMTUInfo(int mtu) {
        this.mtu = mtu;
    }

    @Override
    public void onGetPackageCount(int count) {

    }
}
