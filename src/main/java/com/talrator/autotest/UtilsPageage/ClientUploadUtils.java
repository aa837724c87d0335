package com.talrator.autotest.UtilsPageage;

import com.talrator.autotest.AppLog.LogUtils;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ClientUploadUtils {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Uploads localPath as multipart/form-data, field "file", file name remoteName. Blocks until
     * the server answers: true on HTTP 2xx, false on any error. The request itself runs on a
     * worker thread, so a caller on the main thread is not refused by the network-on-main-thread
     * check; it still waits for the upload.
     */
    public static boolean uploadFile(final String url, final String remoteName, final String localPath) {
        FutureTask<Boolean> task = new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return upload(url, remoteName, localPath);
            }
        });
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            LogUtils.e("upload " + localPath + " failed: " + e);
            return false;
        }
    }

    private static boolean upload(String url, String remoteName, String localPath) throws Exception {
        File file = new File(localPath);
        if (!file.isFile()) {
            LogUtils.e("upload: no file " + localPath);
            return false;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", remoteName,
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        Response response = client.newCall(request).execute();
        try {
            LogUtils.e("upload " + remoteName + " -> HTTP " + response.code());
            return response.isSuccessful();
        } finally {
            response.close();
        }
    }
}
