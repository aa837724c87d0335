namespace java com.talrator.autotest.Music

include "ZGScanResult.thrift"

/**
 * Remote control of the app, served on port 6666 by AutoTestServer (binary protocol).
 */
service AutoTestService {
    i32 startPlay(),
    i32 stopPlay(),
    i32 playNext(),
    i32 volumeDown(),
    i32 volumeUp(),
    void setPlayMode(1: i32 playMode),
    void setMediaPath(1: string path),

    void startBTScan(),
    void stopBTScan(),
    list<ZGScanResult.ZGScanResult> getBTScanResult(),
    i32 connectBT(1: string macaddr),
    i32 disconnectBT(1: string macaddr),

    void startBleScan(),
    void stopBleScan(),
    list<ZGScanResult.ZGScanResult> getBleScanResult(),

    i32 startOta(1: string macaddr),
    void cancleOta(),
    i32 getOtaSpeed(),
    i32 getOtaProgress(),
    i32 getBleStatus()
}
