namespace java com.talrator.autotest.CommonHelper

/**
 * One device found by a Bluetooth (classic or BLE) scan.
 */
struct ZGScanResult {
    1: string name,
    2: string address
}
