package com.talrator.autotest.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.CommonHelper.HttpUtils;
import com.talrator.autotest.Launcher;
import com.talrator.autotest.R;
import com.talrator.autotest.View.UpdateUtils;
import com.talrator.autotest.stubs.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/** The server-backed jobs (update, OTA File, Music File, HCI, UpdateLogService) against the AppServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppServer server;
    private File storage;
    private Activity main;

    @Before
    public void startServer() throws IOException {
        File folder = tmp.newFolder("server");
        Path from = new File("stubs/server").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = folder.toPath().resolve(from.relativize(p).toString());
                if (!Files.isDirectory(to)) {
                    Files.copy(p, to);
                }
            }
        }
        server = AppServer.start(folder, 0);
        HttpUtils.URL = server.url();
        storage = Environment.getExternalStorageDirectory();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void updateDialogShowsTheChangesAndOkDownloadsAndInstallsTheApk() throws Exception {
        main = Launcher.launch().get();
        DialogFragment dialog = updateDialog();
        TextView desc = dialog.getDialog().findViewById(R.id.tv_desc);
        String changes = read(server("app/BTV_Android/autotest_1.1.0.txt")).trim();
        assertEquals("更新内容：\n" + changes, desc.getText().toString());
        ProgressBar progress = dialog.getDialog().findViewById(R.id.progress);

        dialog.getDialog().findViewById(R.id.tv_ok).performClick();
        Launcher.waitFor(() -> !dialog.isAdded(), 5000);

        File apk = new File(new File(storage, UpdateUtils.APP_UPDATE_DOWN_APK_PATH), "蓝牙音箱助手_1.1.0.apk");
        assertArrayEquals(bytes(server("app/BTV_Android/autotest_1.1.0.apk")), bytes(apk));
        assertEquals(100, progress.getProgress());
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.talrator.autotest.fileprovider", install.getData().getAuthority());
        assertEquals("/external/" + UpdateUtils.APP_UPDATE_DOWN_APK_PATH + "/" + apk.getName(), install.getData().getPath());
    }

    @Test
    public void otaFileListsEachModelsFirmwareAndDownloadsOrDeletesARow() throws Exception {
        Activity ota = open(R.id.ota_file_id);
        ListView list = ota.findViewById(R.id.list_file_id);
        Launcher.waitFor(() -> list.getCount() > 0, 5000);
        assertEquals(otaFiles("charge5"), names(list));
        int[] buttons = {R.id.charge5_id, R.id.flip5_id, R.id.flip6_id, R.id.pulse4_id, R.id.xtreme3_id, R.id.boombox2_id};
        String[] models = {"charge5", "flip5", "flip6", "pulse4", "xtreme3", "boombox2"};
        for (int i = 0; i < models.length; i++) {
            ota.findViewById(buttons[i]).performClick();
            assertFalse(ota.findViewById(buttons[i]).isEnabled());
            assertEquals(models[i], otaFiles(models[i]), names(list));
        }

        ota.findViewById(R.id.charge5_id).performClick();
        File local = new File(storage, "zgmicroota/" + otaFiles("charge5").get(1));
        Button row = button(list, 1);
        assertEquals("下载", row.getText().toString());
        row.performClick();
        assertEquals("下载中...", row.getText().toString());
        File remote = server("ota/charge5/" + local.getName().substring("charge5_".length()));
        Launcher.waitFor(() -> local.length() == remote.length() && "删除".contentEquals(button(list, 1).getText()), 5000);
        assertArrayEquals(bytes(remote), bytes(local));

        button(list, 1).performClick();
        assertFalse(local.exists());
        assertEquals("下载", button(list, 1).getText().toString());
    }

    @Test
    public void musicFileDownloadsAndDeletesOneOrAllFiles() throws Exception {
        Activity music = open(R.id.music_file_id);
        ListView list = music.findViewById(R.id.list_service_music_id);
        Launcher.waitFor(() -> list.getCount() > 0, 5000);
        File[] offered = server("music_file").listFiles();
        Arrays.sort(offered);
        List<String> expected = new ArrayList<>();
        for (File f : offered) {
            expected.add(f.getName());
        }
        assertEquals(expected, names(list));
        File dir = new File(storage, "talrator");

        button(list, 0).performClick();
        File one = new File(dir, offered[0].getName());
        Launcher.waitFor(() -> one.length() == offered[0].length() && "删除".contentEquals(button(list, 0).getText()), 5000);
        assertArrayEquals(bytes(offered[0]), bytes(one));
        button(list, 0).performClick();
        Launcher.idle();
        assertFalse(one.exists());
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());

        Button all = music.findViewById(R.id.download_music_all);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // isFastDoubleClick: a user's pause
        all.performClick();
        assertFalse(all.isEnabled());
        Launcher.waitFor(() -> all.isEnabled() && sameFiles(offered, dir), 15000);
        assertTrue(ShadowToast.showedToast("全部下载成功！"));
        for (int i = 0; i < offered.length; i++) {
            assertEquals("删除", button(list, i).getText().toString());
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        music.findViewById(R.id.delete_music_all).performClick();
        Launcher.waitFor(() -> dir.list().length == 0 && ShadowToast.showedToast("全部删除成功！"), 5000);
        assertEquals("下载", button(list, 0).getText().toString());
    }

    @Test
    public void hciUploadsARowAndDeletesItLocallyOnceTheServerHasIt() throws Exception {
        File logs = new File(storage, "log/bluetooth");
        logs.mkdirs();
        Files.write(new File(logs, "hci_1.log").toPath(), "hci snoop one".getBytes());
        Files.write(new File(logs, "hci_2.cfa").toPath(), new byte[]{1, 2, 3, 0, 4});
        Files.write(new File(logs, "notes.txt").toPath(), "not a log".getBytes());
        Activity hci = open(R.id.hci_btn_id);
        ListView list = hci.findViewById(R.id.hci_listView);
        assertEquals("HCI List:", ((TextView) hci.findViewById(R.id.hci_title_id)).getText().toString());
        List<String> shown = names(list);
        shown.sort(null);
        assertEquals(Arrays.asList("hci_1.log", "hci_2.cfa"), shown);

        int row = names(list).indexOf("hci_1.log");
        assertEquals("上传", button(list, row).getText().toString());
        button(list, row).performClick();
        Launcher.waitFor(() -> !new File(logs, "hci_1.log").exists(), 5000);

        File received = server("hci_log/" + Constants.getSystemModel() + "___hci_1.log");
        assertEquals("hci snoop one", read(received));
        assertFalse(new File(logs, "hci_1.log").exists());
        assertEquals(Arrays.asList("hci_2.cfa"), names(list));
    }

    @Test
    public void hciUploadLeavesTheScreenFreeWhileTheServerTakesItsTime() throws Exception {
        File log = new File(storage, "log/bluetooth/hci.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "hci".getBytes());
        ListView hci = open(R.id.hci_btn_id).findViewById(R.id.hci_listView);
        server.uploadDelay = 2000;
        button(hci, 0).performClick();
        assertTrue(log.exists());
        Launcher.waitFor(() -> !log.exists() && hci.getCount() == 0, 5000);
    }

    @Test
    public void aDownloadCutShortOrAnsweredWithNotFoundLeavesNoFile() throws Exception {
        ListView ota = open(R.id.ota_file_id).findViewById(R.id.list_file_id);
        ListView music = open(R.id.music_file_id).findViewById(R.id.list_service_music_id);
        Launcher.waitFor(() -> ota.getChildCount() > 1 && music.getChildCount() > 1, 5000);
        server.dropAfter = 10;
        assertEquals("下载", download(ota, 0));
        assertEquals("下载", download(music, 0));
        server.dropAfter = -1;
        assertTrue(server("ota/charge5/" + otaFiles("charge5").get(1).substring("charge5_".length())).delete());
        assertTrue(server("music_file/" + names(music).get(1)).delete());
        assertEquals("下载", download(ota, 1));
        assertEquals("下载", download(music, 1));
        assertEquals(0, new File(storage, "zgmicroota").list().length + new File(storage, "talrator").list().length);
    }

    @Test
    public void updateLogServiceDeletesOtaLogsSevenOrMoreDaysOld() throws Exception {
        File dir = LogUtils.getOtaLogDir(app());
        dir.mkdirs();
        long now = System.currentTimeMillis();
        long day = 24 * 3600 * 1000L;
        File old = otaLog(dir, now - 30 * day);
        File week = otaLog(dir, now - 7 * day - 60_000);
        File almost = otaLog(dir, now - 7 * day + 3600_000);
        File other = new File(dir, "notes.txt");
        Files.write(other.toPath(), "kept".getBytes());

        main = Launcher.launch().get();
        Launcher.waitFor(() -> !old.exists() && !week.exists(), 5000);
        assertTrue(almost.exists());
        assertTrue(other.exists());
    }

    @Test
    public void noAnswerFromTheServerLeavesEveryScreenEmptyAndKeepsTheHciFile() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            HttpUtils.URL = "http://127.0.0.1:" + closed.getLocalPort();
        }
        File log = new File(storage, "log/bluetooth/hci.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "hci".getBytes());

        ListView ota = open(R.id.ota_file_id).findViewById(R.id.list_file_id);
        ListView music = open(R.id.music_file_id).findViewById(R.id.list_service_music_id);
        ListView hci = open(R.id.hci_btn_id).findViewById(R.id.hci_listView);
        button(hci, 0).performClick();
        Thread.sleep(500);
        Launcher.idle();

        assertNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("UpdateFragment"));
        assertEquals(0, ota.getCount());
        assertEquals(0, music.getCount());
        assertTrue(log.exists());
        assertEquals(Arrays.asList("hci.log"), names(hci));
    }

    @Test
    public void noDialogForAVersionNotNewerAndAFailedDownloadInstallsNothing() throws Exception {
        File offered = server("app/BTV_Android/autotest_1.1.0.apk");
        Files.move(offered.toPath(), server("app/BTV_Android/autotest_1.0.0.apk").toPath());
        main = Launcher.launch().get();
        Launcher.waitFor(() -> server.requests.contains("GET /search_btv_fw_new/"), 5000);
        Thread.sleep(300);
        Launcher.idle();
        assertNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("UpdateFragment"));

        // A newer version is offered, then gone from the server before OK is pressed.
        File newer = server("app/BTV_Android/autotest_1.2.apk");
        Files.write(newer.toPath(), new byte[]{'P', 'K', 0});
        main = Launcher.launch().get();
        DialogFragment dialog = updateDialog();
        shadowOf(app()).clearNextStartedActivities(); // the Bluetooth request of a second start
        assertTrue(newer.delete());
        dialog.getDialog().findViewById(R.id.tv_ok).performClick();
        Launcher.waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(dialog.isAdded());
        assertFalse(new File(new File(storage, UpdateUtils.APP_UPDATE_DOWN_APK_PATH), "蓝牙音箱助手_1.2.apk").exists());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private DialogFragment updateDialog() throws InterruptedException {
        Launcher.waitFor(() -> {
            DialogFragment d = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                    .findFragmentByTag("UpdateFragment");
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        }, 5000);
        return (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("UpdateFragment");
    }

    /** Launches the app (once) and opens a screen with its main-screen button. */
    private Activity open(int button) throws Exception {
        if (main == null) {
            main = Launcher.launch().get();
        }
        main.findViewById(button).performClick();
        return Launcher.start(shadowOf(main).getNextStartedActivity()).get();
    }

    /** Taps the download button of a row as the list shows it; its label once the download has ended. */
    private static String download(ListView list, int row) throws InterruptedException {
        Button button = list.getChildAt(row).findViewById(R.id.music_btn_id);
        button.performClick();
        Launcher.waitFor(() -> !"下载中...".contentEquals(button.getText()), 5000);
        return button.getText().toString();
    }

    private static Button button(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.music_btn_id);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.music_name_id)).getText().toString());
        }
        return names;
    }

    /** The server's firmware of one model, as the OTA screen names them. */
    private List<String> otaFiles(String model) {
        String[] files = server("ota/" + model).list();
        Arrays.sort(files);
        List<String> names = new ArrayList<>();
        for (String f : files) {
            names.add(model + "_" + f);
        }
        return names;
    }

    private static boolean sameFiles(File[] offered, File dir) {
        for (File f : offered) {
            if (new File(dir, f.getName()).length() != f.length()) {
                return false;
            }
        }
        return true;
    }

    private static File otaLog(File dir, long time) throws IOException {
        File f = new File(dir, new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(time)) + ".txt");
        Files.write(f.toPath(), "ota".getBytes());
        return f;
    }

    private File server(String path) {
        return new File(server.folder(), path);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static byte[] bytes(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    private static String read(File f) throws IOException {
        return new String(bytes(f), "UTF-8");
    }
}
