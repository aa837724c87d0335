package com.talrator.autotest.CommonHelper;

import android.os.SystemClock;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtils {

    // Server base address, no trailing '/'; -Dautotest.server.url points runs and tests at this machine.
    public static String URL = System.getProperty("autotest.server.url", "http://127.0.0.1:8080");

    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime = -MIN_CLICK_INTERVAL;
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * True when called again within 500 ms of the previous call: the click should be ignored.
     */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        boolean fast = now - lastClickTime < MIN_CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }

    /**
     * Asynchronous GET; the callback runs on an OkHttp worker thread.
     */
    public static void sendOkHttpRequest(String address, Callback callback) {
        Request request = new Request.Builder().url(address).build();
        client.newCall(request).enqueue(callback);
    }
}
