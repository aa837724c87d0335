package com.talrator.autotest.View;

import java.io.File;

public class UpdateUtils {

    /**
     * Folder the update APK is saved in, relative to external storage
     * (Environment.getExternalStorageDirectory()); an absolute path is used as it is.
     */
    public static String APP_UPDATE_DOWN_APK_PATH = "Download" + File.separator + "talrator";
}
