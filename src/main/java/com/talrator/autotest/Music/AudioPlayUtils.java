/*
 * Plays the .mp3 and .mp4 files found directly in one folder on external storage, using the
 * application's shared MediaPlayer. startPlay rescans the folder into mp3Files and plays the first
 * entry. playNext and the completion listener then walk that list, wrapping back to index 0, and
 * the play mode decides whether finishing a file repeats it, moves on or stops. Public control
 * methods return 0 on success or when idle, and a nonzero code on failure. setPath keeps the
 * scanned folder inside external storage.
 */
package com.talrator.autotest.Music;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AudioPlayUtils {
    private AudioManager mAudioManager;
    private MediaPlayer mediaPlayer;
    private ArrayList<String> mp3Files;
    /**
     * Index into mp3Files of the loaded file; stays -1 until startPlay sets it to 0.
     */
    private int currentPlayIndex = -1;
    /**
     * Folder that startPlay scans; setPath can replace it with another folder under external
     * storage.
     */
    private String path = Environment.getExternalStorageDirectory() + "/talrator/";
    private UTILS_PLAY_MODE play_mode = UTILS_PLAY_MODE.NONE;

    private static AudioPlayUtils instance;

    /**
     * Creates the instance on first use, so only the first caller's context is ever used.
     */
    public static AudioPlayUtils getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayUtils(context);
        }
        return instance;
    }

    private AudioPlayUtils(Context context) {
        // Needs AutotestApplication.onCreate to have run first, because the player comes from that
        // instance.
        mediaPlayer = AutotestApplication.getInstance().getMediaPlayer();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.e("btvalidator...", "OnCompletionListener.......");
                // NONE has no case, so playback simply stops at the end of a file. Errors are
                // logged and not rethrown.
                switch (play_mode) {
                    case SINGLE_LOOP:
                        try {
                            doPlay(currentPlayIndex);
                        } catch (Exception e) {
                            Log.e("btvalidator...", "single loop exception.......");
                        }
                        break;
                    case ALL_SEQUENCE:
                        try {
                            currentPlayIndex++;
                            // Wraps around: with 3 files, finishing index 2 moves on to index 0.
                            if (currentPlayIndex >= mp3Files.size()) {
                                currentPlayIndex = 0;
                            }
                            doPlay(currentPlayIndex);
                        } catch (Exception e) {
                            Log.e("btvalidator...", "ALL_SEQUENCE loop exception.......");
                        }
                        break;
                }
            }
        });
    }

    public int startPlay() {
        // Returns 0 without rescanning if already playing, 1 when the folder holds no matching
        // files, and 2 if the first file fails to load.
        if (mediaPlayer.isPlaying())
            return 0;
        mp3Files = getFiles(path);
        if (mp3Files.size() == 0) //SD卡没有文件
            return 1;
        try {
            currentPlayIndex = 0;
            doPlay(0);
            return 0;
        } catch (Exception e) {
            return 2;
        }
    }

    public int stopPlay() {
        if (mediaPlayer.isPlaying()) {
            // reset returns the player to its idle state, so doPlay can later set a new data
            // source.
            mediaPlayer.reset(); //停止播放
        }
        return 0;
    }

    public int playNext() {
        // Advances only while something is playing, and returns 1 if the next file fails to load.
        if (mediaPlayer.isPlaying()) {
            currentPlayIndex++;
            if (currentPlayIndex >= mp3Files.size()) {
                currentPlayIndex = 0;
            }
            try {
                doPlay(currentPlayIndex);
            } catch (Exception e) {
                return 1;
            }
        }
        return 0;
    }

    public int volumeDown() {
        if (mediaPlayer.isPlaying()) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        }
        return 0;
    }

    public int volumeUp() {
        if (mediaPlayer.isPlaying()) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        }
        return 0;
    }

    /**
     * Lists only the folder's direct children and keeps files whose names end in .mp3 or .mp4 in
     * any letter case. A missing or unreadable folder gives an empty list.
     */
    private ArrayList<String> getFiles(String fileAbsolutePaht) {
        ArrayList<String> files = new ArrayList<String>();
        File file = new File(fileAbsolutePaht);
        File[] subFile = file.listFiles();
        if (subFile == null) {
            return files;
        }

        for (int i = 0; i < subFile.length; i++) {
            // 判断是否为文件夹
            if (!subFile[i].isDirectory()) {
                String filename = subFile[i].getAbsolutePath();
                // 判断是否为MP3或MP4结尾
                if (filename.trim().toLowerCase().endsWith(".mp3") || filename.trim().toLowerCase().endsWith(".mp4")) {
                    files.add(filename);
                    Log.e("btvalidator...", "++++++++  " + filename);
                }
            }
        }
        return files;
    }

    /**
     * Runs reset, setDataSource, a synchronous prepare and start in that order. An out-of-range
     * index or an unreadable file throws to the caller.
     */
    private void doPlay(int location) throws Exception {
        mediaPlayer.reset();
        mediaPlayer.setDataSource(mp3Files.get(location));
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    public void setPlayMode(UTILS_PLAY_MODE mode) {
        play_mode = mode;
    }

    /**
     * The argument is taken relative to external storage: "music" becomes "/music" and then
     * <storage>/music. A path that resolves outside storage, such as "/../x", is logged and leaves
     * the current path unchanged.
     */
    public void setPath(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        File base = Environment.getExternalStorageDirectory();
        if (!isInsideBase(base, new File(base, path))) {
            Log.e("btvalidator...", "media path outside storage: " + path);
            return;
        }
        this.path = base + path;
    }

    /**
     * Compares canonical paths so that ".." segments and symlinks are resolved first. Requiring a
     * separator after the base stops a sibling such as "/sdcard2" from matching "/sdcard". Any I/O
     * error counts as outside.
     */
    private static boolean isInsideBase(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public enum UTILS_PLAY_MODE {
        SINGLE_LOOP,
        ALL_SEQUENCE,
        NONE,
    }
}
