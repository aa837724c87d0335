package com.talrator.autotest.stubs;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the phone's media player under Robolectric (the host, not rebuilt), on Robolectric's own
 * ShadowMediaPlayer: setUp makes any existing file the app hands a MediaPlayer accepted, playing (in the looper's
 * clock) for the duration read from the file: a WAV file's data size over its byte rate, any other file its size at
 * 128 kbit/s. A file that does not exist is refused, as setDataSource refuses it. A player that holds no file yet
 * has no duration: getDuration answers 0 (Android logs an error there), where Robolectric's throws. Registered in
 * robolectric.properties, set up by Launcher.launch.
 */
@Implements(MediaPlayer.class)
public class ShadowPhoneMediaPlayer extends ShadowMediaPlayer {

    /** Also puts the music stream at Android's default level (5), which Robolectric leaves at 0. */
    public static void setUp(Context context) {
        ShadowMediaPlayer.setMediaInfoProvider(ShadowPhoneMediaPlayer::mediaInfo);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    }

    @Implementation
    @Override
    protected int getDuration() {
        return getMediaInfo() == null ? 0 : super.getDuration();
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
        if (!file.isFile()) {
            return null;
        }
        return new ShadowMediaPlayer.MediaInfo(durationMillis(file), 0);
    }

    /** Walks the RIFF chunks of a WAV file for the byte rate ("fmt ") and the size of "data". */
    static int durationMillis(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            if (file.getName().toLowerCase().endsWith(".wav") && in.read(head) == 12
                    && new String(head, 0, 4, "US-ASCII").equals("RIFF")) {
                long byteRate = 0;
                for (long at = 12; at + 8 <= in.length(); ) {
                    byte[] chunk = new byte[8];
                    in.seek(at);
                    in.readFully(chunk);
                    String id = new String(chunk, 0, 4, "US-ASCII");
                    long size = littleEndian(chunk, 4);
                    if (id.equals("fmt ")) {
                        byte[] fmt = new byte[12];
                        in.readFully(fmt);
                        byteRate = littleEndian(fmt, 8);
                    } else if (id.equals("data") && byteRate > 0) {
                        return (int) (Math.min(size, in.length() - at - 8) * 1000 / byteRate);
                    }
                    at += 8 + size + (size & 1);
                }
            }
            return (int) (file.length() * 8 / 128);
        } catch (IOException e) {
            return (int) (file.length() * 8 / 128);
        }
    }

    private static long littleEndian(byte[] bytes, int at) {
        return (bytes[at] & 0xFFL) | (bytes[at + 1] & 0xFFL) << 8 | (bytes[at + 2] & 0xFFL) << 16
                | (bytes[at + 3] & 0xFFL) << 24;
    }
}
