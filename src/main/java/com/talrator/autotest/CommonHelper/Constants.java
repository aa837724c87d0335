/*
 * Holds the app's shared static state and helper routines: a test-item list, Bluetooth GATT and
 * SDP UUIDs, playback and paging counters, and helpers for hex conversion, version and date
 * comparison, device naming and time formatting. Two routines derive a product id from matching
 * hex patterns, one by scanning advertisement bytes and one by scanning a device's service UUIDs.
 * Both commit that id under the key "PID" in the private preferences file named by preferenceName.
 * Apart from BTDISCONNECT, the public static fields are not final, so any caller can reassign
 * them, and nothing here synchronizes access.
 */
package com.talrator.autotest.CommonHelper;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelUuid;
import android.util.Log;

import com.talrator.autotest.AppLog.LogUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.litepal.util.BaseUtility;

public class Constants {
    /**
     * Double-brace initialization builds an anonymous ArrayList subclass holding two items:
     * Bluetooth connection with id 1 and music playback with id 2. The list stays mutable.
     */
    public static ArrayList<TestItemInfo> TEST_ITEMS = new ArrayList<TestItemInfo>() {{
        add(new TestItemInfo("蓝牙连接", 1));
        add(new TestItemInfo("音乐播放", 2));
    }};

    /**
     * Pairs a test's display name with its numeric id; both fields are public and can be
     * reassigned.
     */
    public static class TestItemInfo{
        public String name;
        public int id;
        public TestItemInfo(String name, int id){
            this.name = name;
            this.id = id;
        }
    }

    //constant
    public static UUID DESCRIPTOR_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * This UUID and DESCRIPTOR_CONFIG, like SERVICE_UUID_1801 and SERVICE_UUID_180f, are 16-bit
     * Bluetooth assigned numbers expanded over the Bluetooth base UUID.
     */
    public static UUID DESCRIPTOR_PRESENTATION_FORMAT = UUID.fromString("00002904-0000-1000-8000-00805f9b34fb");
    public static UUID CHARACTERISTIC_NOTIFY_UUID = UUID.fromString("65786365-6c70-6f69-6e74-2e636f6d0001"); //read characteristic
    public static UUID CHARACTERISTIC_WRITE_UUID = UUID.fromString("65786365-6c70-6f69-6e74-2e636f6d0002"); //write characteristic
    /**
     * Each WORKAROUND UUID here and below is the byte-reversed form of one of the 65786365-based
     * UUIDs.
     */
    public static UUID CHARACTERISTIC_NOTIFY_WORKAROUND = UUID.fromString("02006d6f-632e-746e-696f-706c65637865");
    public static UUID CHARACTERISTIC_WRITE_WORKAROUND = UUID.fromString("01006d6f-632e-746e-696f-706c65637865");
    public static UUID SERVICE_UUID_1801 = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    public static UUID SERVICE_UUID_180f = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static UUID SERVICE_UUID = UUID.fromString("65786365-6c70-6f69-6e74-2e636f6d0000"); //gatt service
    public static UUID SERVICE_UUID_WORKAROUND = UUID.fromString("00006d6f-632e-746e-696f-706c65637865");
    public static UUID BT__SDP_SERVICE_UUID = UUID.fromString("65786365-6c70-6f69-6e74-2e04ff4f2000");
    public static UUID BT_SDP_SERVICE_UUID_WORKAROUND = UUID.fromString("00204fff-042e-746e-696f-706c65637865");

    //constant
    public static int MTU = 500;

    /**
     * This is the only final field in the class.
     */
    public final static String BTDISCONNECT = "com.talrator.autotest.BTDISCONNECT";
    public static boolean isActiveDisconn = false;

    public static String  preferenceName = "autotest";

    public static int currentPlayIndex = -1;
    public static int currentPage = 0;

    /**
     * Set once, when the Constants class is first initialized, unless other code reassigns it
     * later.
     */
    public static long connTime = System.currentTimeMillis();

    /**
     * Turns each pair of hex digits into one byte, so "0A1F" gives {0x0A, 0x1F}; either letter
     * case parses. An empty string returns null. The length must be even, because the last
     * substring needs two characters. A non-hex pair makes parseInt throw NumberFormatException.
     */
    public static byte[] hexTobytes(String hex) {
        if (hex.length() < 1)
            return null;
        byte[] result = new byte[hex.length() / 2];
        int j = 0;
        for (int i = 0; i < hex.length(); i = i + 2) {
            int value = Integer.parseInt(hex.substring(i, i + 2), 16);
            result[j] = (byte) value;
            j++;
        }
        return result;
    }

    /**
     * Emits two uppercase characters per byte. The & 0xFF stops sign extension, so byte -1 gives
     * "FF" rather than "FFFFFFFF", and a single digit is left-padded, so 0x0A gives "0A". An empty
     * array gives "".
     */
    public static String bytes2HexString(byte[] b) {
        String ret = "";
        String hex;
        int i = 0;
        while (i < b.length) {
            hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
            i++;
        }
        return ret;
    }

    /**
     * Because the advertisement is turned into uppercase hex, each four-digit pattern matches in
     * either byte order and at any character offset. The first matching branch wins. With no
     * match, pid stays empty and that empty string is still committed, replacing any earlier PID.
     */
    public static void savePidFromAdv(byte[] data, Context context) {
        String advHex = bytes2HexString(data);
        String pid = "";
        if (advHex.contains("4F20") || advHex.contains("204F"))
            pid = "Flip6";
        else if (advHex.contains("4020") || advHex.contains("2040"))
            pid = "Charge5";
        else if (advHex.contains("2F20") || advHex.contains("202F"))
            pid = "Xtreme3";
        else if (advHex.contains("531F") || advHex.contains("1F53"))
            pid = "Boombox2";
        else if (advHex.contains("561F") || advHex.contains("1F56"))
            pid = "PULSE4";
        else if (advHex.contains("311F") || advHex.contains("1F31"))
            pid = "Flip5";
        // commit() writes the preference synchronously on the calling thread.
        SharedPreferences.Editor dleEditor = context.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE).edit();
        dleEditor.putString("PID", pid);
        dleEditor.commit();
    }

    /**
     * Returns nothing. It keeps the last cached service UUID whose text contains 6578 or 7865,
     * maps it to a product id with the same pattern chain as savePidFromAdv, and commits that id
     * under PID.
     */
    public static void getSdpUuid(BluetoothDevice device, Context context){
        String sdp_uuid = "";
        String pid = "";
        // getUuids can return null; in that case only a log line is written and no PID is stored.
        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            // An empty array still reaches the save below with an empty pid, overwriting any
            // earlier PID.
            if (uuids.length > 0){
                String str_uuid = "";
                for (ParcelUuid uuid: uuids) {
                    str_uuid += uuid + "\n";
                    Log.e("btvalidator...", "uuid = " + uuid);
                    if (uuid.toString().contains("6578") || uuid.toString().contains("7865")) {
                        sdp_uuid = uuid.toString();
                        LogUtils.e("sdp_uuid = " + sdp_uuid);
                    }
                }

            }
            else
                LogUtils.e("uuids is null");

            // UUID strings are lowercase; the product ids below are matched in upper case
            sdp_uuid = sdp_uuid.toUpperCase();
            // Example: a kept UUID ending in 2e04ff4f2000 becomes ...2E04FF4F2000, which contains
            // 4F20 and so takes the first branch.
            if (sdp_uuid.contains("4F20") || sdp_uuid.contains("204F"))
                pid = "Flip6";
            else if (sdp_uuid.contains("4020") || sdp_uuid.contains("2040"))
                pid = "Charge5";
            else if (sdp_uuid.contains("2F20") || sdp_uuid.contains("202F"))
                pid = "Xtreme3";
            else if (sdp_uuid.contains("531F") || sdp_uuid.contains("1F53"))
                pid = "Boombox2";
            else if (sdp_uuid.contains("561F") || sdp_uuid.contains("1F56"))
                pid = "PULSE4";
            else if (sdp_uuid.contains("311F") || sdp_uuid.contains("1F31"))
                pid = "Flip5";
            SharedPreferences.Editor dleEditor = context.getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE).edit();
            dleEditor.putString("PID", pid);
            dleEditor.commit();
            LogUtils.e("PID save suecss--" + pid);
        } else
            LogUtils.e("uuids is null");
    }

    /**
     * Lowercase counterpart of bytes2HexString, built from a digit table; out holds two characters
     * per byte (l << 1). Masking with 0xF0 before the unsigned shift keeps the index in 0..15 even
     * though the byte is sign-extended, so 0xAB gives "ab".
     */
    public static String encodeHexStr(byte[] data) {
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        int l = data.length;
        char[] out = new char[l << 1];
        for (int i = 0, j = 0; i < l; i++) {
            out[j++] = digits[(0xF0 & data[i]) >>> 4];
            out[j++] = digits[0x0F & data[i]];
        }
        return new String(out);
    }


    //判断sd卡上的文件夹是否存在
    public static boolean fileIsExists(String musicName){
        // Only the talrator directory under external storage is tested. It returns true when that
        // directory exists, and false when it does not or when the lookup throws.
        boolean flag = true;
        try{
            String path = Environment.getExternalStorageDirectory()+"/talrator/";
            File f=new File(path);
            if(!f.exists()){
                return false;
            }
        }catch (Exception e) {
            return false;
        }
        return flag;
    }

    /**
     * Returns true when oldTime, in yyyy_MM_dd_HH_mm_ss form, lies at least seven whole days
     * before now. Integer division drops partial days, so 6 days 23 hours gives 6 and therefore
     * false. A future or unparseable oldTime also gives false.
     */
    public static boolean dateDiff(String oldTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        // Now is formatted and parsed back with the same pattern, so both dates share whole-second
        // precision and the default time zone.
        String newTime = formatter.format(new Date(System.currentTimeMillis()));
        Date date1;
        Date date2;
        try {
            date1 = formatter.parse(newTime);
            date2 = formatter.parse(oldTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        long diff = (date1.getTime() - date2.getTime()) / (1000 * 60 * 60 * 24);
        return diff >= 7;
    }

    /**
     * The model is returned alone when it already starts with the manufacturer name; the test is
     * case-sensitive. For example, manufacturer "x" with model "x1" gives capitalized "x1", while
     * model "y2" gives capitalized "x" followed by " y2".
     */
    public static String getSystemModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return BaseUtility.capitalize(model);
        }
        return BaseUtility.capitalize(manufacturer) + " " + model;
    }

    /**
     * Compares dot-separated numeric versions and returns 1, 0 or -1. The loop stops at the first
     * unequal segment with diff holding the difference, so "1.10" vs "1.9" gives 1. When the
     * shared prefix is equal, any nonzero extra segment decides, so "1.0.0" equals "1" but "1.0.1"
     * beats "1". A non-numeric segment makes parseInt throw NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        if (version1.equals(version2)) {
            return 0;
        }
        String[] version1Array = version1.split("\\.");
        String[] version2Array = version2.split("\\.");
        int index = 0;
        int minLen = Math.min(version1Array.length, version2Array.length);
        int diff = 0;
        while (index < minLen && (diff = Integer.parseInt(version1Array[index]) - Integer.parseInt(version2Array[index])) == 0) {
            index++;
        }
        if (diff == 0) {
            for (int i = index; i < version1Array.length; i++) {
                if (Integer.parseInt(version1Array[i]) > 0) {
                    return 1;
                }
            }
            for (int i = index; i < version2Array.length; i++) {
                if (Integer.parseInt(version2Array[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }

    /**
     * Reads versionName for this app's own package from PackageManager; a lookup exception is only
     * printed.
     */
    public static String getAppVersion(Context mContext) {
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info.versionName;
    }

    /**
     * 3723456 ms gives "01h02m03s456ms". Hours never wrap, so 100 hours or more widens that
     * field.
     */
    public static String generateTime(long millis) {
        int seconds = (int) (millis / 1000);
        int millisOfSecond = (int) (millis%1000);
        int secondOfMinute = seconds % 60;
        int minuteOfHour = seconds / 60 % 60;
        return String.format("%02dh%02dm%02ds%03dms", seconds / 3600, minuteOfHour, secondOfMinute, millisOfSecond);
    }
}
