/*
 * Application subclass that, when the process starts, stores itself as a static instance, creates
 * the one MediaPlayer shared with AudioPlayUtils and starts the Thrift test server. getInstance
 * returns null until onCreate has run, and onTerminate releases the player.
 */
package com.talrator.autotest.Music;

import android.media.MediaPlayer;
import android.util.Log;

import org.litepal.LitePalApplication;

public class AutotestApplication extends LitePalApplication {

    private static int playflag= -1;
    private static AutotestApplication sInstance;
    private AutoTestServer autoTestServer;
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mediaPlayer = new MediaPlayer();
        autoTestServer = new AutoTestServer(this);
        autoTestServer.startServer();
        Log.e("btvalidator...", "application .....................................................");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.e("btvalidator...", "onTerminate .....................................................");
        mediaPlayer.release();
    }

    public static AutotestApplication getInstance() {
        return sInstance;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }
}
