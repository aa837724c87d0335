package com.talrator.autotest.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's HTTP server (HttpUtils.URL). Every answer is computed from the files in its folder:
 * <ul>
 * <li>{@code GET /search_btv_fw_new/?phone_model=M}: the newest {@code app/M/<name>_<version>.apk} as
 * {@code {"version", "change_list" (app/M/<name>_<version>.txt), "download_link"}}; 404 without an APK.</li>
 * <li>{@code GET /ota/}: {@code {"path": [...]}}, every file under {@code ota/}, relative, '/'-separated.</li>
 * <li>{@code GET /music_file/}: {@code {"music_name": "[...]"}} (a string holding a JSON array), the files of
 * {@code music_file/}.</li>
 * <li>Files: {@code /app/...}, {@code /ota_file/<path>} (from ota/), {@code /load_audio_file/<name>} and
 * {@code /load_audio_file_c/?wav_name=<name>} (from music_file/).</li>
 * <li>{@code POST /upload_hci_log_fffile/}: a multipart upload; each file part is stored in {@code hci_log/}.</li>
 * </ul>
 * Plain Java (JDK only): {@code java -cp target/test-classes com.talrator.autotest.stubs.AppServer <folder> <port>}.
 */
public final class AppServer {

    private static final Pattern APK = Pattern.compile(".*_v?(\\d+(?:\\.\\d+)*)\\.apk");

    private final File folder;
    private final HttpServer server;
    /** Request lines ("GET /ota/") in the order they were answered. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** 0 or more: each file answer breaks off after this many bytes, as a connection that drops. */
    public volatile int dropAfter = -1;
    /** Milliseconds an upload waits before it is stored and answered, as a slow network. */
    public volatile long uploadDelay;

    private AppServer(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "AppServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Serves the folder on 127.0.0.1:port (0: a free port). */
    public static AppServer start(File folder, int port) throws IOException {
        return new AppServer(folder, port);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: AppServer <folder> <port>");
            System.exit(2);
        }
        AppServer s = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + s.folder + " at " + s.url());
    }

    /** Base address without a trailing '/', as HttpUtils.URL takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File folder() {
        return folder;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        try {
            if (path.equals("/search_btv_fw_new/")) {
                offerApk(ex, param(query, "phone_model"));
            } else if (path.equals("/ota/")) {
                List<String> files = new ArrayList<>();
                list(new File(folder, "ota"), "", files);
                json(ex, "{\"path\":" + array(files) + "}");
            } else if (path.equals("/music_file/")) {
                List<String> files = new ArrayList<>();
                File[] music = new File(folder, "music_file").listFiles(File::isFile);
                for (File f : music == null ? new File[0] : music) {
                    files.add(f.getName());
                }
                Collections.sort(files);
                json(ex, "{\"music_name\":" + quote(array(files)) + "}");
            } else if (path.startsWith("/app/")) {
                send(ex, file(path.substring(1)));
            } else if (path.startsWith("/ota_file/")) {
                send(ex, file("ota/" + path.substring("/ota_file/".length())));
            } else if (path.startsWith("/load_audio_file/")) {
                send(ex, file("music_file/" + path.substring("/load_audio_file/".length())));
            } else if (path.equals("/load_audio_file_c/")) {
                send(ex, file("music_file/" + param(query, "wav_name")));
            } else if (path.equals("/upload_hci_log_fffile/") && ex.getRequestMethod().equals("POST")) {
                upload(ex);
            } else {
                status(ex, 404);
            }
        } finally {
            requests.add(ex.getRequestMethod() + " " + path);
            System.out.println("AppServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    private void offerApk(HttpExchange ex, String model) throws IOException {
        File best = null;
        String bestVersion = null;
        File dir = model == null ? null : file("app/" + model);
        File[] apks = dir == null ? null : dir.listFiles();
        for (File f : apks == null ? new File[0] : apks) {
            Matcher m = APK.matcher(f.getName());
            if (f.isFile() && m.matches() && (best == null || compare(m.group(1), bestVersion) > 0)) {
                best = f;
                bestVersion = m.group(1);
            }
        }
        if (best == null) {
            status(ex, 404);
            return;
        }
        File notes = new File(best.getParentFile(), best.getName().replaceAll("\\.apk$", ".txt"));
        String changes = notes.isFile() ? new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8) : "";
        String link;
        try {
            link = new URI("http", ex.getRequestHeaders().getFirst("Host"),
                    "/app/" + model + "/" + best.getName(), null, null).toASCIIString();
        } catch (Exception e) {
            throw new IOException(e);
        }
        json(ex, "{\"version\":" + quote(bestVersion) + ",\"change_list\":" + quote(changes.trim())
                + ",\"download_link\":" + quote(link) + "}");
    }

    /** Stores each file part of a multipart/form-data body in hci_log/ under its own (base) name. */
    private void upload(HttpExchange ex) throws IOException {
        try {
            Thread.sleep(uploadDelay);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] body = readAll(ex.getRequestBody());
        if (b < 0) {
            status(ex, 400);
            return;
        }
        byte[] delimiter = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        List<String> stored = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (m.find()) {
                File dir = new File(folder, "hci_log");
                dir.mkdirs();
                String name = new File(m.group(1)).getName();
                try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
                }
                stored.add(name);
            }
            at = next;
        }
        if (stored.isEmpty()) {
            status(ex, 400);
        } else {
            json(ex, "{\"stored\":" + array(stored) + "}");
        }
    }

    /** A file inside the folder, or null for a name that leaves it. */
    private File file(String relative) throws IOException {
        File f = new File(folder, relative).getCanonicalFile();
        return f.getPath().startsWith(folder.getPath() + File.separator) ? f : null;
    }

    private static void list(File dir, String prefix, List<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                list(f, prefix + f.getName() + "/", out);
            } else {
                out.add(prefix + f.getName());
            }
        }
    }

    private void send(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            status(ex, 404);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            if (dropAfter >= 0) {
                out.write(Files.readAllBytes(f.toPath()), 0, dropAfter);
                out.flush();
                throw new IOException("connection dropped");
            }
            Files.copy(f.toPath(), out);
        }
    }

    private static void json(HttpExchange ex, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void status(HttpExchange ex, int code) throws IOException {
        ex.sendResponseHeaders(code, -1);
    }

    private static String param(String query, String name) throws UnsupportedEncodingException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String array(List<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (String item : items) {
            sb.append(sb.length() > 1 ? "," : "").append(quote(item));
        }
        return sb.append(']').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    /** Dot-separated numbers compared one by one ("1.10" > "1.9"). */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
