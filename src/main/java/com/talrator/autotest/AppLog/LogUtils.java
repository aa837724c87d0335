package com.talrator.autotest.AppLog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logcat output, the OTA log files and the OperationLog rows shown on the APP Log screen.
 */
public class LogUtils {

    private static final String TAG = "btvalidator...";
    private static final String PKG = "com.talrator.autotest.";
    /**
     * Sub-folder of the app's external files folder that holds the OTA log files; UpdateLogService
     * prunes it.
     */
    public static final String OTA_LOG_DIR = "otalog";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * The OTA log folder (not created here). Falls back to internal storage when no external
     * storage is mounted.
     */
    public static File getOtaLogDir(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, OTA_LOG_DIR);
    }

    /**
     * Appends "time  msg" to OTA_LOG_DIR/fileName.txt. fileName is a yyyy_MM_dd_HH_mm_ss stamp;
     * without one, the day's file (yyyy_MM_dd_00_00_00) is used, so the name still parses for
     * UpdateLogService.
     */
    public static synchronized void i(String msg, Context context, String fileName) {
        Log.i(TAG, String.valueOf(msg));
        if (context == null) {
            return;
        }
        Date now = new Date();
        if (fileName == null || fileName.isEmpty()) {
            fileName = new SimpleDateFormat("yyyy_MM_dd").format(now) + "_00_00_00";
        }
        File dir = getOtaLogDir(context);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now) + "  " + msg + "\n";
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(dir, fileName + ".txt"), true);
            writer.write(line);
        } catch (IOException e) {
            Log.e(TAG, "OTA log write failed", e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Stores one OperationLog row. Its module is taken from the calling class. The two flags are
     * accepted as the callers pass them and not used.
     */
    public static void saveLog(Context context, boolean flag1, boolean flag2, long timeMillis, String text) {
        String module = moduleOf(callerClassName());
        e("saveLog [" + module + "] " + text);
        OperationLog log = new OperationLog();
        log.setLogTime(timeMillis);
        log.setLogstr(text);
        log.setModule(module);
        try {
            log.save();
        } catch (RuntimeException ex) {
            Log.e(TAG, "saveLog failed", ex);
        }
    }

    /**
     * The class of the first stack frame outside LogUtils.
     */
    private static String callerClassName() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String name = element.getClassName();
            if (!name.equals(LogUtils.class.getName()) && !name.startsWith(LogUtils.class.getName() + "$")) {
                return name;
            }
        }
        return null;
    }

    /**
     * Maps a calling class to the module names OpreationLogActivity filters on; null for classes
     * of no module (e.g. MainActivity).
     */
    static String moduleOf(String className) {
        if (className == null) {
            return null;
        }
        int inner = className.indexOf('$');
        if (inner >= 0) {
            className = className.substring(0, inner);
        }
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        if (className.startsWith(PKG + "Music.")) {
            return "music";
        } else if (className.startsWith(PKG + "OTA.")) {
            return "OTA";
        } else if (className.startsWith(PKG + "GattOverBR.")) {
            return "GATT";
        } else if (className.startsWith(PKG + "BTConnect.")) {
            return "BT Connect";
        } else if (className.equals(PKG + "Activity.BaseActivity")) {
            return "BT Disconnect";
        } else if (className.startsWith(PKG + "BLE.")) {
            if (simpleName.equals("BLEToneActivity")) {
                return "tone";
            } else if (simpleName.equals("BLEEQActivity")) {
                return "EQ";
            } else if (simpleName.equals("BLEDeviceNameActivity")) {
                return "devName";
            } else if (simpleName.contains("Version")) {
                return "version";
            } else if (simpleName.contains("Battery")) {
                return "battery";
            } else if (simpleName.equals("BLEStereoActivity")) {
                return "stereo";
            }
        }
        return null;
    }
}
