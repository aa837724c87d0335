/*
 * Fetches audio file names from the server and shows each in a ListView row whose button downloads
 * the file into the "talrator" folder on external storage, or deletes it once it is there; two
 * bulk buttons do the same for the whole list. Worker threads and OkHttp callbacks reach the views
 * only through runOnUiThread or by posting messages to handler. There, code 100 refreshes the
 * list, code 101 also re-enables the bulk download button, and any message object is shown as a
 * toast. The shared flag isDownloadSingle is false only during a bulk download. While it is false,
 * a one-second refresh loop keeps running and per-file success toasts are muted. downloadFile,
 * fileIsExists and deleteSingleFile check each path built from a name to stay inside the folder
 * before they use it.
 */
package com.talrator.autotest.Activity;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.HttpUtils;
import com.talrator.autotest.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the audio file names offered by the server and lets each one be downloaded to, or deleted
 * from, the "talrator" folder on external storage, one at a time or all at once.
 */
public class DownloadMusicActivity extends BaseActivity {

    private ListView musicListView;
    private ServiceMusicListAdapter musicListAdapter;
    /**
     * Backs the adapter: row positions index into it, and it is replaced as a whole when the
     * server list arrives.
     */
    private ArrayList<String> musicList = new ArrayList<>();
    private Button download_button, delete_button;
    /**
     * Name passed in the "isPlayAudio" intent extra; deleteSingleFile refuses to delete a file
     * with this exact name. If the extra is absent this is null, and String.equals(null) is false,
     * so nothing is blocked.
     */
    private String currentPlayAudio = "";
    /**
     * False only between a bulk download click and the end of its loop; it is read by refreshUI,
     * downloadFile and row clicks across threads.
     */
    private boolean isDownloadSingle = true;

    @Override
    protected void setAcktionBar(ActionBar bar) {
        super.setAcktionBar(bar);
        TextView textViewTitle = bar.getCustomView().findViewById(R.id.actionbar_title);
        textViewTitle.setText("Music File");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_music);

        initView();
        getMusicListFromService();
        // Safe to read after getMusicListFromService because that request is asynchronous, so no
        // list callback can run before this assignment.
        currentPlayAudio = getIntent().getStringExtra("isPlayAudio");

    }

    private void initView(){
        musicListView = findViewById(R.id.list_service_music_id);
        musicListAdapter = new ServiceMusicListAdapter();
        musicListView.setAdapter(musicListAdapter);

        download_button = findViewById(R.id.download_music_all);
        delete_button = findViewById(R.id.delete_music_all);

        download_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a second tap that follows the first too closely, as judged by
                // HttpUtils.isFastDoubleClick.
                if (HttpUtils.isFastDoubleClick()) {
                    return;
                }
                // The button stays disabled until message 101 arrives at the end of the loop
                // below.
                download_button.setEnabled(false);
                isDownloadSingle = false;
                // Must follow the flag change above, since refreshUI's loop exits at once if
                // isDownloadSingle is still true.
                refreshUI();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Files already on disk are skipped. downloadFile only enqueues a request,
                        // so the one-second sleep spaces the requests out rather than waiting for
                        // each file. For example, three missing names take about three seconds of
                        // loop time.
                        for (int i = 0;i<musicList.size();i++){
                            if (!fileIsExists(musicList.get(i))){
                                try {
                                    Thread.sleep(1000);
                                    downloadFile(musicList.get(i));
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        // Ends refreshUI's polling loop and lets later single downloads post their
                        // own success toasts.
                        isDownloadSingle = true;
                        Message message = Message.obtain();
                        message.what = 101;
                        message.obj = "全部下载成功！";
                        handler.sendMessage(message);
                    }
                }).start();
            }
        });

        delete_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HttpUtils.isFastDoubleClick()) {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // deleteSingleFile returns false for missing files, the playing file or
                        // names outside the folder; those results are ignored here, so the final
                        // toast is sent in every case.
                        for (int i = 0;i<musicList.size();i++){
                            deleteSingleFile(musicList.get(i));
                        }
                        Message message = Message.obtain();
                        message.what = 100;
                        message.obj = "全部删除成功！";
                        handler.sendMessage(message);
                    }
                }).start();
            }
        });
    }

    /**
     * Created on the activity's main thread, so handleMessage runs there and may touch views and
     * the adapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages with no obj, such as refresh ticks, update the list without a toast.
            if (msg.obj != null){
                Toast.makeText(DownloadMusicActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
            }
            switch (msg.what){
                case 100:
                    musicListAdapter.notifyDataSetChanged();
                    break;
                case 101:
                    download_button.setEnabled(true);
                    musicListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    /**
     * Posts message 100 about once a second while a bulk download runs, so rows switch labels as
     * each file lands on disk. It stops on the first check after isDownloadSingle turns true.
     */
    private void refreshUI(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isDownloadSingle){
                    Message message = Message.obtain();
                    message.what = 100;
                    handler.sendMessage(message);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();

    }


    /**
     * Expects a JSON object whose "music_name" value is a string holding a JSON array of file
     * names. An empty array keeps the previous list and posts no refresh. musicList is replaced on
     * the UI thread, and the later message 100 tells the adapter.
     */
    private void getMusicListFromService(){
        String requestURL = HttpUtils.URL +"/music_file/";
        LogUtils.e("URL = "+requestURL);
        HttpUtils.sendOkHttpRequest(requestURL, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read into memory before parsing; a JSONException from
                // malformed text is only printed, leaving the list unchanged.
                final String responseData = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    String music_name = jsonObject.getString("music_name");

                    JSONArray jsonArray = new JSONArray(music_name);
                    // Names keep server order, and duplicates are kept as separate rows.
                    if(jsonArray.length() > 0){
                        final ArrayList<String> names = new ArrayList<>();
                        for(int i = 0;i<jsonArray.length();i++){
                            names.add(jsonArray.getString(i));
                        }
                        // musicList backs the adapter, so it changes on the UI thread only; message
                        // 100, queued behind this, then tells the adapter.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                musicList.clear();
                                musicList.addAll(names);
                            }
                        });
                        // Sent without obj, so it refreshes the list silently.
                        Message message = Message.obtain();
                        message.what = 100;
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void downloadMusic(String url) {
        url = HttpUtils.URL +"/load_audio_file/"+url;
        LogUtils.e("url = "+url);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationInExternalPublicDir("", url.substring(url.lastIndexOf("/") + 1));
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        downloadManager.enqueue(request);
    }

    private void download(String url){

        String myUrl = HttpUtils.URL +"/load_audio_file/"+url;
        String path = Environment.getExternalStorageDirectory() + "/talrator/";

        FileDownloader.getImpl().create(myUrl)
                .setPath(path,false)
                .setCallbackProgressTimes(300)
                .setMinIntervalUpdateSpeed(400)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        LogUtils.e("completed--");
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        LogUtils.e("error--");
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }

                    @Override
                    protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {

                    }

                }).start();
    }

    /**
     * The name is sent as the wav_name query parameter and reused as the local file name under
     * "talrator". The callback runs off the UI thread, so results reach the UI only through handler
     * messages.
     */
    public void downloadFile(final String musicName){
        // The name is inserted into the query string as given.
        String url = HttpUtils.URL + "/load_audio_file_c/?wav_name="+musicName;
        LogUtils.e("url = "+url);
        OkHttpClient okhttpclient = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        okhttpclient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.i("DOWNLOAD", "download failed");
                Message message = Message.obtain();
                message.what = 100;
                message.obj = "下载失败！";
                handler.sendMessage(message);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                // A fresh 20 MiB buffer (1024 × 1024 × 20 = 20,971,520 bytes) is allocated for
                // every response, and each read fills at most that much.
                byte[] buf = new byte[1024 * 1024 * 20];
                int len = 0;
                FileOutputStream fos = null;

                // The folder itself is not created here, so opening the output stream fails if
                // "talrator" does not exist.
                String path = Environment.getExternalStorageDirectory() + "/talrator/";
                try {
                    // An error status (not found, server error) brings no audio to save.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    File file = new File(path, musicName);
                    // A name such as "../x.wav" resolves to a file beside the folder and is
                    // rejected before anything is opened.
                    if (!isInsideFolder(new File(path), file)) {
                        throw new IOException("invalid file name: " + musicName);
                    }
                    // Overwrites any existing file with the same name.
                    fos = new FileOutputStream(file);
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    Log.i("DOWNLOAD",musicName + "download success");
                    // During a bulk download the flag is false, so per-file success toasts are
                    // skipped; failures below still post one each.
                    if (isDownloadSingle){
                        Message message = Message.obtain();
                        message.what = 100;
                        message.obj = "下载完成！";
                        handler.sendMessage(message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("DOWNLOAD","download failed");
                    // A file cut short by a dropped connection is not kept as a download. fos is
                    // set only once the name has passed the folder check.
                    if (fos != null) {
                        new File(path, musicName).delete();
                    }
                    Message message = Message.obtain();
                    message.what = 100;
                    message.obj = "下载失败！";
                    handler.sendMessage(message);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns true only for a name that resolves inside "talrator" and exists there; it may also
     * be a directory. Any exception while building or checking the path counts as absent.
     */
    private boolean fileIsExists(String musicName){
        String filePath = Environment.getExternalStorageDirectory() + "/talrator/" + musicName;
        try{
            File f=new File(filePath);
            if(!isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/talrator/"), f)){
                return false;
            }
            if(!f.exists()){
                return false;
            }
        }catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Canonical paths resolve "." and ".." segments and symlinks. The appended separator means the
     * folder itself, or a sibling like "/talrator2/x", does not count as inside. Failing to resolve
     * a path counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            // For example, with base "/sdcard/talrator", the target "/sdcard/talrator/a.wav"
            // passes, while "/sdcard/talrator2/a.wav" fails because it lacks "talrator/".
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true only when a regular file inside "talrator" was removed. Callers on worker
     * threads rely on the toast being posted through runOnUiThread.
     */
    public boolean deleteSingleFile(String musicName) {
        if (musicName.equals(currentPlayAudio)){
            // may be called from a worker thread, so show the toast on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DownloadMusicActivity.this,"正在播放中，不能删除 ！",Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }
        String path = Environment.getExternalStorageDirectory() + "/talrator/" + musicName;
        File file = new File(path);
        if (!isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/talrator/"), file)) {
            LogUtils.e("删除文件失败：" + path + "不在目录中！");
            return false;
        }
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                LogUtils.e("删除文件" + path + "成功！");
                return true;
            } else {
                LogUtils.e("删除文件" + path + "失败！");
                return false;
            }
        } else {
            LogUtils.e("删除文件失败：" + path + "不存在！");
            return false;
        }
    }

    /**
     * Caches a row's two views on the row view's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView itemName;
        Button itemBtn;

    }

    /**
     * Reads musicList directly, so every change to that list must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    private class ServiceMusicListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        public ServiceMusicListAdapter() {
            super();
            mInflator = DownloadMusicActivity.this.getLayoutInflater();
        }

        public void clear() {
            musicList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return musicList.size();
        }

        @Override
        public Object getItem(int i) {
            return musicList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable when the list is replaced.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Rows are inflated with a null parent, so the layout parameters of the root in
                // the row layout are not applied.
                view = mInflator.inflate(R.layout.list_service_music_item, null);
                viewHolder = new ViewHolder();
                viewHolder.itemName = view.findViewById(R.id.music_name_id);
                viewHolder.itemBtn = view.findViewById(R.id.music_btn_id);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.itemName.setText(musicList.get(i));
            viewHolder.itemBtn.setTag(i);
            // The label reflects the disk at bind time; a download finishing later shows only
            // after the next refresh.
            if (fileIsExists(musicList.get(i))){
                viewHolder.itemBtn.setText("删除");
            }else {
                viewHolder.itemBtn.setText("下载");
            }

            viewHolder.itemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Existence is checked again at click time rather than trusting the label, so
                    // a stale label still leads to the right action.
                    if (fileIsExists(musicList.get(i))){
                        Message message = Message.obtain();
                        // If deletion fails, obj stays null, so the list refreshes without a
                        // toast.
                        if (deleteSingleFile(musicList.get(i))){
                            message.obj = "删除成功！";
                        }
                        message.what = 100;
                        handler.sendMessage(message);
                    }else {
                        ((Button) view).setText("下载中...");
                        // Makes a row download while a bulk download runs turn the flag back on.
                        // That ends refreshUI's loop early and re-enables per-file success toasts.
                        isDownloadSingle = true;
                        downloadFile(musicList.get(i));
                    }

                }

            });

            return view;
        }
    }
}
