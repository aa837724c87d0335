/*
 * Drives the music screen, opened from the main activity, against WAV files written into the
 * talrator folder of external storage. It covers paging, the play, pause, resume, next and volume
 * buttons, play modes, headset keys, audio focus changes and a Bluetooth connect and disconnect.
 * Results are read from the screen's status text, log text and row button labels, from
 * OperationLog rows saved through LitePal, and from Constants statics. start resets those statics
 * before launching, since they would otherwise carry over between tests in the same JVM. openMusic
 * must run before row, click, status, log or names is used, because they all read the music field.
 */
package com.talrator.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.talrator.autotest.AppLog.OperationLog;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.Music.MediaService;
import com.talrator.autotest.stubs.SpeakerClassic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    private Activity main;
    private Activity music;

    @Before
    public void start() throws Exception {
        Constants.currentPlayIndex = -1; // statics of the app start over with its process
        Constants.currentPage = 0;
        main = Launcher.launch().get();
    }

    /** Valid WAV files (8 kHz, 8-bit mono, silent) of the given length in <external storage>/talrator/. */
    public static void tracks(int first, int last, int millis) throws Exception {
        // The folder is created if absent and existing files are kept, so several calls add to one
        // list.
        File dir = new File(Environment.getExternalStorageDirectory(), "talrator");
        dir.mkdirs();
        for (int n = first; n <= last; n++) {
            // At 8000 one-byte samples per second, each millisecond is 8 bytes: 30000 ms gives
            // 240000 data bytes and 1000 ms gives 8000.
            int size = millis * 8;
            // A 44-byte RIFF header is followed by the sample bytes; WAV fields are little-endian.
            ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size is 36 + size, which is the file length less the 8 bytes of the tag and
            // this field. A 16-byte PCM fmt chunk follows (format 1, 1 channel, 8000 Hz, 8000
            // bytes per second, block align 1, 8 bits), then the data chunk header with size.
            wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes()).putInt(size);
            // Writing replaces any earlier file of the same name.
            Files.write(new File(dir, "track" + n + ".wav").toPath(), wav.array());
        }
    }

    private ActivityController<? extends Activity> openMusic() throws Exception {
        // The controller is returned so tests can pause, resume or destroy the screen; music is
        // the field every helper reads.
        ActivityController<? extends Activity> screen = Screens.open(main, R.id.music_button_id);
        music = screen.get();
        return screen;
    }

    private List<String> names() {
        // Reads the name text of each row currently built in the list.
        return Screens.column(music, R.id.list_music_id, R.id.music_name_id);
    }

    private Button row(int i) {
        return Screens.rows(music, R.id.list_music_id).get(i).findViewById(R.id.music_btn_id);
    }

    private void click(int id) {
        music.findViewById(id).performClick();
        // Idling after each click lets the service's replies, and any services started, reach the
        // screen before the next assert.
        Launcher.idle();
    }

    private String status() {
        return Screens.text(music, R.id.play_status_id);
    }

    private String log() {
        return Screens.text(music, R.id.audio_operation_log_id);
    }

    @Test
    public void musicListPlaysPausesResumesNextAndVolume() throws Exception {
        // Seven 30-second tracks give page one five rows and page two the other two; 30 s keeps a
        // track from ending during the test.
        tracks(1, 7, 30000);
        openMusic();
        List<String> page1 = names();
        assertEquals(5, page1.size());
        click(R.id.page_btn2);
        List<String> all = new ArrayList<>(page1);
        all.addAll(names());
        // Both pages together must hold seven distinct names.
        assertEquals(7, new HashSet<>(all).size());
        // Back to page one, so row indexes match page1.
        click(R.id.page_btn1);

        // The first click plays, the second pauses and the third resumes; each step checks the
        // status text, the last log entry and the row button label.
        row(0).performClick();
        Launcher.idle();
        assertEquals("播放中", status());
        // The whole log is the failure message, and each entry is matched at the end after two
        // spaces.
        assertTrue(log(), log().endsWith("  play " + page1.get(0)));
        assertEquals("暂停", row(0).getText());
        row(0).performClick();
        Launcher.idle();
        assertEquals("暂停播放", status());
        assertTrue(log().endsWith("  music pause"));
        assertEquals("播放", row(0).getText());
        row(0).performClick();
        Launcher.idle();
        assertEquals("播放中", status());
        assertTrue(log().endsWith("  music continues to play"));

        // Next moves to the second row: the first row's label returns to its idle text and the
        // second row takes the playing one.
        click(R.id.next_id);
        assertTrue(log().endsWith("  play " + page1.get(1)));
        assertEquals("播放", row(0).getText());
        assertEquals("暂停", row(1).getText());

        AudioManager audio = (AudioManager) music.getSystemService(Context.AUDIO_SERVICE);
        // Volume is checked against the starting level: one step up, then two steps down, lands
        // one below it.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        click(R.id.volume_up_id);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.volume_down_id);
        click(R.id.volume_down_id);
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        List<String> saved = new ArrayList<>();
        // The saved music rows also hold the play and next button clicks, in order before the
        // entries they lead to, and nothing from the volume buttons.
        for (OperationLog row : LitePal.findAll(OperationLog.class)) {
            if ("music".equals(row.getModule())) {
                saved.add(row.getLogstr());
            }
        }
        assertEquals(List.of("click the play button", "play " + page1.get(0), "music pause",
                "music continues to play", "click the next button", "play " + page1.get(1)), saved);
    }

    @Test
    public void headsetKeysAndBluetoothDisconnectDriveMediaService() throws Exception {
        tracks(1, 3, 30000);
        openMusic();
        List<String> names = names();
        row(0).performClick();
        Launcher.idle();
        // The asserts show that only ACTION_UP acts: the down event leaves playback running and
        // the up event pauses it.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals("播放中", status());
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals("暂停播放", status());
        // PLAY resumes the same track, so row 0 shows the same label as before the pause.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("播放中", status());
        assertEquals("暂停", row(0).getText());
        // NEXT goes to the second track, as the next button does.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(log(), log().endsWith("  play " + names.get(1)));
        assertEquals("暂停", row(1).getText());

        // The speaker connected and then disconnected on BT Connect, as a user does while the music plays.
        SpeakerClassic.installPaired();
        // The connect screen is opened on top while the service keeps playing.
        Activity connect = Screens.open(main, R.id.gatt_scan_id).get();
        ((EditText) connect.findViewById(R.id.bt_address_id)).setText(SpeakerClassic.ADDRESS);
        connect.findViewById(R.id.bt_conn_id).performClick();
        // The connection is taken as made once a "BT connect" row is saved; playback must still be
        // running at that point.
        Launcher.waitFor(() -> LitePal.findAll(OperationLog.class).stream().anyMatch(r -> "BT connect".equals(r.getLogstr())),
                2000);
        assertEquals("播放中", status());
        connect.findViewById(R.id.bt_disconn_id).performClick();
        // Disconnecting must pause playback within 2000 ms, and the row label follows.
        Launcher.waitFor(() -> status().equals("暂停播放"), 2000);
        assertEquals("播放", row(1).getText());
    }

    /** A headset key as the system hands it: to a new instance of the manifest's media-button receiver. */
    private void key(int action, int code) throws Exception {
        // Each receiver gets its own copy of the intent, with its component set and the key event
        // attached, as an explicit broadcast would have.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        for (ResolveInfo receiver : music.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // A fresh instance per key, made with the no-argument constructor, as the system does
            // for a receiver declared in the manifest.
            Object instance = Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance();
            ((BroadcastReceiver) instance).onReceive(music.getApplicationContext(), new Intent(intent)
                    .setClassName(music, receiver.activityInfo.name).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
        // Lets the service act on the key before the caller asserts.
        Launcher.idle();
    }

    @Test
    public void aPageNeedsAFileOfItsOwnAndTheListIsReadAgainOnReturn() throws Exception {
        // Five tracks fill exactly one page, so page two has nothing to show.
        tracks(1, 5, 1000);
        ActivityController<? extends Activity> screen = openMusic();
        click(R.id.page_btn2);
        // Asking for the empty page shows a toast and keeps page one's five rows, with page one's
        // own button disabled.
        assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
        assertFalse(music.findViewById(R.id.page_btn1).isEnabled());
        assertEquals(5, names().size());
        // The sixth file is added while the screen is visible; pausing and resuming makes the list
        // be read again.
        tracks(6, 6, 1000);
        screen.pause().resume();
        Launcher.idle();
        click(R.id.page_btn2);
        // Page two now shows just the new track, and its own button is disabled since it is the
        // current page.
        assertFalse(music.findViewById(R.id.page_btn2).isEnabled());
        assertEquals(1, names().size());
    }

    @Test
    public void inOrderWrapsAndRunsOnAtTheEndSingleRepeatsAndIsKeptAcrossStarts() throws Exception {
        // Six one-second tracks leave one track on page two, the last one.
        tracks(1, 6, 1000);
        ActivityController<? extends Activity> screen = openMusic();
        List<String> page1 = names();
        click(R.id.page_btn2);
        String last = names().get(0);
        row(0).performClick();
        Launcher.idle();
        assertTrue(log().endsWith("  play " + last));
        // Next from the last track wraps to the first track of page one.
        click(R.id.next_id);
        assertTrue(log().endsWith("  play " + page1.get(0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the track ends; the next follows 2 s on
        // At 1 s the track has ended but the next has not yet started, so the log still ends with
        // the first track.
        assertTrue(log(), log().endsWith("  play " + page1.get(0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After the further 2 s, idle delivers the service start that plays the second track.
        Launcher.idle();
        assertTrue(log(), log().endsWith("  play " + page1.get(1)));

        // In single mode, next only logs its click: currentPlayIndex stays at 1 and playback goes
        // on.
        click(R.id.radioButton_sigle);
        click(R.id.next_id);
        assertTrue(log().endsWith("  click the next button"));
        assertEquals(1, Constants.currentPlayIndex);
        assertEquals("播放中", status());
        // The screen is destroyed and opened again; the chosen mode and the playing row must both
        // come back.
        screen.pause().stop().destroy();
        openMusic();
        assertTrue(((RadioButton) music.findViewById(R.id.radioButton_sigle)).isChecked());
        click(R.id.page_btn1);
        assertEquals("暂停", row(1).getText());
    }

    @Test
    public void returningAfterThePlayingFileWasDeletedShowsTheListAndNextStartsOver() throws Exception {
        tracks(1, 5, 30000);
        ActivityController<? extends Activity> screen = openMusic();
        // The fifth row is the last on page one; its file is deleted while the screen is paused.
        String playing = names().get(4);
        row(4).performClick();
        Launcher.idle();
        screen.pause();
        // The row's name is used as the file name inside the folder.
        new File(new File(Environment.getExternalStorageDirectory(), "talrator"), playing).delete();
        screen.resume();
        Launcher.idle();
        // On resume four rows remain, and next starts over from the first row.
        assertEquals(4, names().size());
        click(R.id.next_id);
        assertTrue(log(), log().endsWith("  play " + names().get(0)));
    }

    @Test
    public void aFileInPlaceOfTheMusicFolderShowsNoMediaFiles() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "talrator");
        // The folder exists and is empty after launch here, as this delete requires, so a
        // zero-byte file can take its name.
        assertTrue(folder.delete());
        Files.write(folder.toPath(), new byte[0]);
        openMusic();
        // A file where the folder should be gives a toast and an empty list.
        assertEquals("没有媒体文件", ShadowToast.getTextOfLatestToast());
        assertEquals(0, names().size());
    }

    @Test
    public void aRowScrolledIntoViewPlaysItsOwnTrack() throws Exception {
        tracks(1, 5, 30000);
        openMusic();
        ListView list = music.findViewById(R.id.list_music_id);
        list.setSelection(4); // the short list shows one row at a time; scrolled back, it reuses an earlier row view
        Launcher.idle();
        // Scrolling to 4 and back to 2 makes the row view at position 2 a reused one; its button
        // must still play position 2's track.
        list.setSelection(2);
        Launcher.idle();
        // The list shows one row, so child 0 is the view at position 2.
        list.getChildAt(0).findViewById(R.id.music_btn_id).performClick();
        Launcher.idle();
        assertTrue(log(), log().endsWith("  play " + names().get(2)));
    }

    @Test
    public void aPlayModeChosenWhileTheServiceIsGoneIsKept() throws Exception {
        ActivityController<? extends Activity> screen = openMusic();
        ((ServiceConnection) music).onServiceDisconnected(new ComponentName(music, MediaService.class)); // its process died
        // The mode is chosen with no service connected, and it must still be checked on a fresh
        // screen.
        click(R.id.radioButton_sigle);
        screen.pause().stop().destroy();
        openMusic();
        assertTrue(((RadioButton) music.findViewById(R.id.radioButton_sigle)).isChecked());
    }

    @Test
    public void focusLentForAWhileComesBackAndAfterADuckTheVolumeIsFullAgain() throws Exception {
        tracks(1, 2, 30000);
        openMusic();
        row(0).performClick();
        Launcher.idle();
        AudioManager audio = (AudioManager) music.getSystemService(Context.AUDIO_SERVICE);
        // The listener the app passed with its last focus request; calling it directly is how the
        // system reports focus changes.
        AudioManager.OnAudioFocusChangeListener app = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus(app, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a notification sound
        // A transient loss pauses playback.
        assertEquals("暂停播放", status());
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusListener()); // still held, so the system hands it back
        focus(app, AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus resumes it.
        assertEquals("播放中", status());

        focus(app, AudioManager.AUDIOFOCUS_LOSS); // another player takes over
        // Starting row 1 begins playback again after the full loss.
        row(1).performClick();
        Launcher.idle();
        focus(app, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        focus(app, AudioManager.AUDIOFOCUS_GAIN);
        // After a duck and a gain, the MediaPlayer held in the mediaPlayer field of the listener's
        // mContext must be back at full left volume.
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(app, "mContext"), "mediaPlayer");
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0);
    }

    /** A focus change as the system hands it to the app's listener. */
    private void focus(AudioManager.OnAudioFocusChangeListener app, int change) {
        // Idled afterwards so the app's reaction reaches the screen before the caller asserts.
        app.onAudioFocusChange(change);
        Launcher.idle();
    }
}
