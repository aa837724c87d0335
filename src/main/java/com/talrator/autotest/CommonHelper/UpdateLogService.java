/*
 * Each start lists the OTA log folder on a new thread, deletes every plain file whose name without
 * its extension Constants.dateDiff accepts, and then stops the service.
 */
package com.talrator.autotest.CommonHelper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.talrator.autotest.AppLog.LogUtils;

import java.io.File;

/**
 * Deletes OTA log files (named yyyy_MM_dd_HH_mm_ss.txt) that are 7 or more days old, then stops.
 */
public class UpdateLogService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final File dir = LogUtils.getOtaLogDir(this);
        // onStartCommand runs on the main thread, so the file work is moved to a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteOldLogs(dir);
                stopSelf();
            }
        }).start();
        // If the process is killed, the service is not restarted; the next start prunes again.
        return START_NOT_STICKY;
    }

    private void deleteOldLogs(File dir) {
        // listFiles returns null when the folder does not exist or cannot be read.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps a name that starts with a dot unchanged.
            if (dot > 0) {
                name = name.substring(0, dot);
            }
            if (file.isFile() && Constants.dateDiff(name)) {
                LogUtils.e("delete old OTA log " + file.getName() + ": " + file.delete());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
