/*
 * Builds a songs folder holding two short mp3 files and a text file, plus an empty folder, on
 * external storage. It then drives the app's MediaPlayer through Thrift calls: play, next track,
 * volume, play modes and stop. Results are read straight from the app's player, through the source
 * its Robolectric shadow holds, and from the AudioManager's music-stream volume.
 */
package com.talrator.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.talrator.autotest.Music.AutoTestService;
import com.talrator.autotest.Music.AutotestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ThriftPlaybackTest {

    @Test
    public void playbackCallsDriveTheAppsMediaPlayer() throws Exception {
        Launcher.launch();
        File songs = new File(Environment.getExternalStorageDirectory(), "songs");
        song(songs, "a.mp3");
        song(songs, "b.mp3");
        song(songs, "notes.txt");
        new File(Environment.getExternalStorageDirectory(), "empty").mkdirs();
        MediaPlayer player = AutotestApplication.getInstance().getMediaPlayer();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AutoTestService.Client client = ThriftExampleClient.connect("127.0.0.1");

        client.setMediaPath("empty");
        // A folder with no files makes startPlay answer 1.
        assertEquals(1, client.startPlay());
        client.setMediaPath("songs");
        // "../.." is set after "songs"; the assertions below still expect tracks under /songs/, so
        // that path must leave songs as the folder played.
        client.setMediaPath("../..");
        assertEquals(0, client.startPlay());
        assertTrue(player.isPlaying());
        String first = source(player);
        assertEquals(0, client.playNext());
        String second = source(player);
        assertNotEquals(first, second);
        // Only the second track is checked to end in .mp3, which keeps notes.txt from being taken
        // as the next track.
        assertTrue(first.contains("/songs/") && second.contains("/songs/") && second.endsWith(".mp3"));

        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertEquals(0, client.volumeUp());
        // Each volume call moves the music stream by exactly one step, for example 5 to 6 and back
        // to 5.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, client.volumeDown());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With mode 1, idling one second past the end of the one-second track keeps the second
        // track's source; with mode 2 the same idling lands on the first track.
        client.setPlayMode(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the track ends
        assertEquals(second, source(player));
        client.setPlayMode(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the track ends
        assertEquals(first, source(player));

        assertEquals(0, client.stopPlay());
        assertFalse(player.isPlaying());
        // After stop, volumeUp still answers 0, but the stream volume stays where it was.
        assertEquals(0, client.volumeUp());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ThriftExampleClient.close(client);
    }

    /**
     * The shadow's getDataSource returns a holder whose path is read from its dataSource field by
     * reflection.
     */
    private static String source(MediaPlayer player) {
        return ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
    }

    /** One second of a 128 kbit/s file, as the phone's player stand-in reads its length. */
    private static void song(File folder, String name) throws Exception {
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // 128 kbit/s is 128000 / 8 = 16000 bytes a second, so 16000 bytes make a one-second
            // track that one second of idling plays to its end.
            out.write(new byte[16000]);
        }
    }
}
