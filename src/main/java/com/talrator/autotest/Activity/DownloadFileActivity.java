/*
 * Fetches a list of OTA firmware paths from a server, filters it by a device keyword chosen
 * through six mutually exclusive buttons, and shows the matches in a list where each row can
 * download or delete a local copy. The server list arrives through Volley. On success it replaces
 * fileList and simulates a click on the charge5 button, so the first filter runs without user
 * input. fileList holds all paths and selfileList the filtered ones; the adapter reads selfileList
 * directly, so every change to it must be followed by notifyDataSetChanged. Downloads run on
 * OkHttp's worker thread, write into the zgmicroota folder of external storage, and report back
 * through a Handler that refreshes the list on the main thread; local files are named after the
 * server path with each slash turned into an underscore.
 */
package com.talrator.autotest.Activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.HttpUtils;
import com.talrator.autotest.CommonHelper.OtaJsonList;
import com.talrator.autotest.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class DownloadFileActivity extends BaseActivity {

    private ListView fileListView;
    private DownloadFileAdapter downloadFileAdapter;
    private Button boombox2_btn;
    private Button charge5_btn;
    private Button flip5_btn;
    private Button flip6_btn;
    private Button pulse4_btn;
    private Button xtreme3_btn;
    /**
     * Every path from the last successful server response; it is empty until that response
     * arrives, so a button click before then yields an empty list.
     */
    private ArrayList<String> fileList = new ArrayList<>();
    /**
     * The subset of fileList shown in the list; ListView positions index straight into it, and the
     * adapter keeps no copy of its own.
     */
    private ArrayList<String> selfileList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_file);
        initView();
        // The request is asynchronous, so the list stays empty until the response listener fills
        // fileList and triggers the first filter.
        getFileListFromService();
    }

    @Override
    protected void setAcktionBar(ActionBar actionBar) {
        super.setAcktionBar(actionBar);
        TextView actionbar_title = actionBar.getCustomView().findViewById(R.id.actionbar_title);
        actionbar_title.setText("OTA File");
    }



    private void initView() {

        boombox2_btn = findViewById(R.id.boombox2_id);
        charge5_btn = findViewById(R.id.charge5_id);
        flip5_btn = findViewById(R.id.flip5_id);
        flip6_btn = findViewById(R.id.flip6_id);
        pulse4_btn = findViewById(R.id.pulse4_id);
        xtreme3_btn = findViewById(R.id.xtreme3_id);

        fileListView = findViewById(R.id.list_file_id);
        downloadFileAdapter = new DownloadFileAdapter();
        fileListView.setAdapter(downloadFileAdapter);

        // Each of the six listeners disables its own button and enables the other five, so one
        // device filter at a time appears selected, then filters by that device keyword.
        boombox2_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boombox2_btn.setEnabled(false);
                charge5_btn.setEnabled(true);
                flip5_btn.setEnabled(true);
                flip6_btn.setEnabled(true);
                pulse4_btn.setEnabled(true);
                xtreme3_btn.setEnabled(true);
                searchOTAFile("boombox2");
            }
        });

        charge5_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boombox2_btn.setEnabled(true);
                charge5_btn.setEnabled(false);
                flip5_btn.setEnabled(true);
                flip6_btn.setEnabled(true);
                pulse4_btn.setEnabled(true);
                xtreme3_btn.setEnabled(true);
                searchOTAFile("charge5");
            }
        });

        flip5_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boombox2_btn.setEnabled(true);
                charge5_btn.setEnabled(true);
                flip5_btn.setEnabled(false);
                flip6_btn.setEnabled(true);
                pulse4_btn.setEnabled(true);
                xtreme3_btn.setEnabled(true);
                searchOTAFile("flip5");
            }
        });

        flip6_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boombox2_btn.setEnabled(true);
                charge5_btn.setEnabled(true);
                flip5_btn.setEnabled(true);
                flip6_btn.setEnabled(false);
                pulse4_btn.setEnabled(true);
                xtreme3_btn.setEnabled(true);
                searchOTAFile("flip6");
            }
        });

        pulse4_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boombox2_btn.setEnabled(true);
                charge5_btn.setEnabled(true);
                flip5_btn.setEnabled(true);
                flip6_btn.setEnabled(true);
                pulse4_btn.setEnabled(false);
                xtreme3_btn.setEnabled(true);
                searchOTAFile("pulse4");
            }
        });

        xtreme3_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boombox2_btn.setEnabled(true);
                charge5_btn.setEnabled(true);
                flip5_btn.setEnabled(true);
                flip6_btn.setEnabled(true);
                pulse4_btn.setEnabled(true);
                xtreme3_btn.setEnabled(false);
                searchOTAFile("xtreme3");
            }
        });

        // Builds the same local path the download writes to; when that file exists it only logs
        // the relative path, with no other effect.
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The slash-to-underscore mapping must match downloadFile and fileIsExists or the
                // file is not found; e.g. "flip5/v1.bin" maps to ".../zgmicroota/flip5_v1.bin".
                String filePath = Environment.getExternalStorageDirectory() + "/zgmicroota/" + selfileList.get(position).replace("/","_");
                File file = new File(filePath);
                if(file.exists()){
                    String fp = "/zgmicroota/" + selfileList.get(position).replace("/","_");
                    LogUtils.e("filepath = " + fp);
                }

            }
        });

    }

    /**
     * Rebuilds selfileList from every path in fileList that contains seldevice anywhere as a
     * substring, keeping server order; e.g. from "charge5/a.bin" and "flip5/b.bin", the keyword
     * "flip5" keeps only the second.
     */
    private void searchOTAFile(String seldevice){

        // Clearing first keeps a previous device's results out; an empty fileList leaves the list
        // empty.
        selfileList.clear();
        for(String file : fileList){
            if(file.contains(seldevice)){
                selfileList.add(file);
            }
        }
        downloadFileAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the path list once as a JSON object; Gson maps the body onto OtaJsonList, whose path
     * field becomes fileList.
     */
    private void getFileListFromService() {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(HttpUtils.URL + "/ota/", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();
                        OtaJsonList otaJsonList = gson.fromJson(response.toString(), OtaJsonList.class);
                        fileList = otaJsonList.path;
                        // performClick runs the charge5 listener synchronously on the main thread,
                        // where Volley delivers responses, so charge5 is the default filter.
                        charge5_btn.performClick();

                    }
                }, new Response.ErrorListener() {

            // Errors are swallowed, leaving fileList empty and no filter selected.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // 20000 ms initial timeout and up to 3 retries; with multiplier 1.0 Volley adds the
        // current timeout to itself on each retry, so attempts wait 20, 40, 80 and 160 seconds.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
        // A tag lets requests be cancelled as a group through RequestQueue.cancelAll.
        jsonObjReq.setTag("tag");
        requestQueue.add(jsonObjReq);

    }

    /**
     * Holds no data of its own: count, items and rows all read the outer selfileList, and each
     * row's button reflects whether the local copy exists when the row is bound.
     */
    private class DownloadFileAdapter extends BaseAdapter{

        private LayoutInflater mInflator;
        public DownloadFileAdapter(){
            mInflator = getLayoutInflater();
        }


        /**
         * Empties the shared filtered list, which also discards what searchOTAFile built.
         */
        public void clear() {
            selfileList.clear();
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return selfileList.size();
        }

        @Override
        public Object getItem(int i) {
            return selfileList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so they change whenever selfileList is refilled.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Reuses the music-list row layout; its name view and button serve as the file
                // name and the action button.
                view = mInflator.inflate(R.layout.list_service_music_item, null);
                viewHolder = new ViewHolder();
                viewHolder.itemName = view.findViewById(R.id.music_name_id);
                viewHolder.itemBtn = view.findViewById(R.id.music_btn_id);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Shows the local file name form rather than the raw server path.
            viewHolder.itemName.setText(selfileList.get(i).replace("/","_"));
            viewHolder.itemBtn.setTag(i);
            // The label is chosen from disk state on every bind, so a notifyDataSetChanged after a
            // download or delete flips it between the delete and download labels.
            if(fileIsExists(selfileList.get(i).replace("/","_"))){
                viewHolder.itemBtn.setText("删除");
            }else{
                viewHolder.itemBtn.setText("下载");
            }
            // A new listener is set on each bind so a recycled button always acts on its current
            // position i.
            viewHolder.itemBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // Checked again at click time, since the file may have appeared or gone since
                    // the row was drawn.
                    if(fileIsExists(selfileList.get(i).replace("/","_"))){

                        Message msg = Message.obtain();
                        if(deleteSingleFile(selfileList.get(i).replace("/","_"))){
                            msg.obj = "删除成功！";
                        }
                        // The refresh redraws the row, turning the label back to download once the
                        // file is gone.
                        downloadFileAdapter.notifyDataSetChanged();
                    }else{
                        ((Button)view).setText("下载中...");
                        // The in-progress label stays until the handler refreshes the list after
                        // the download ends; the raw path with slashes is passed because the
                        // download URL uses it.
                        downloadFile(selfileList.get(i));
                    }
                }
            });

            return view;
        }
    }

    /**
     * Caches a row's views in its tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView itemName;
        Button itemBtn;
    }

    /**
     * Returns true only when the named file exists in the zgmicroota folder; any exception during
     * the check counts as absent.
     */
    private boolean fileIsExists(String path){
        String filePath = Environment.getExternalStorageDirectory() + "/zgmicroota/" + path;
        try{
            File f=new File(filePath);
            if(!f.exists()){
                return false;
            }

        }catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Deletes every regular file whose name ends in ".bin", in any letter case, from the
     * zgmicroota folder, leaving subfolders and other extensions. Because downloadFile calls it
     * first, starting a download removes any firmware downloaded earlier.
     */
    public void cleanDir(){
        String cacheDir = Environment.getExternalStorageDirectory() + "/zgmicroota/";
        File[] files = new File(cacheDir).listFiles();
        // listFiles() returns null when the directory does not exist
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                continue;
            }
            String fname = files[i].getAbsolutePath();
            // Trimmed and lower-cased before the suffix test, so "FW.BIN" also matches.
            if(fname.trim().toLowerCase().endsWith(".bin")){
                File tf = new File(fname);
                // Re-checks the file, which could be removed between listing and deletion.
                if (tf.exists() && tf.isFile()){
                    if (tf.delete()){
                        LogUtils.e("删除文件" + fname + "成功！");
                    }else{
                        LogUtils.e("删除文件" + fname + "失败！");
                    }
                }else{
                    LogUtils.e("删除文件失败：" + fname + "不存在！");
                }
            }
        }
    }

    /**
     * Starts an asynchronous download of one server path and returns at once; results come back
     * only as handler messages with what 100. E.g. "pulse4/fw.bin" is fetched from URL +
     * "/ota_file/pulse4/fw.bin" and saved as "pulse4_fw.bin".
     */
    public void downloadFile(final String path){

        // Runs on the calling thread before the request is queued, so older .bin files are gone
        // even if this download then fails.
        cleanDir();
        final String otaName = path.replace("/","_");

        String url = HttpUtils.URL + "/ota_file/" + path;
        LogUtils.e("url = " + url);
        // A new client is built per download, and its callbacks run on OkHttp's worker thread, not
        // the main thread.
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.i("DOWNLOAD","download failed");
                Message msg = Message.obtain();
                msg.what = 100;
                msg.obj = "下载失败！";
                // Sent through the handler so the list refresh happens on the main thread rather
                // than this worker.
                handler.sendMessage(msg);

            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // A 20 MiB buffer is allocated per download; each read fills at most that much and
                // usually less.
                byte[] buf = new byte[1024*1024*20];
                int len = 0;
                FileOutputStream fos = null;
                // 储存下载文件的目录
                String savePath = Environment.getExternalStorageDirectory() + "/zgmicroota/";
                InputStream is = null;
                try {
                    // An error status (not found, server error) brings no firmware to save.
                    if (!response.isSuccessful()) {
                        // Throwing routes an HTTP error into the same catch as a stream error, so
                        // no file is created and a failure message is sent.
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    // contentLength is -1 when the server sends no length, which makes the logged
                    // progress negative; otherwise e.g. 5,000,000 of 20,000,000 bytes gives
                    // (int)(0.25 * 100) = 25.
                    long total = response.body().contentLength();
                    File file = new File(savePath, otaName);
                    // Creates or truncates the file; if the zgmicroota folder does not exist,
                    // opening throws and the catch path reports failure.
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Progress is only logged, not sent to the list.
                        int progress = (int) (sum * 1.0f / total * 100);
                        // 下载中
                        Log.d("TAG", "progress = " + progress);
                    }
                    fos.flush();
                    // 下载完成
                    Log.i("DOWNLOAD",otaName + " download success");
                    Message msg = Message.obtain();
                    msg.what = 100;
                    msg.obj = "下载完成！";
                    // The resulting refresh redraws rows so this file's button shows the delete
                    // label.
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("DOWNLOAD","download failed");
                    // A file cut short by a dropped connection is not kept as a download.
                    if (fos != null) {
                        new File(savePath, otaName).delete();
                    }
                    Message msg = Message.obtain();
                    msg.what = 100;
                    msg.obj = "下载失败！";
                    handler.sendMessage(msg);
                } finally {
                    // Each stream is closed in its own try so a failure closing one still closes
                    // the other; close errors are ignored.
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                    }

                }
            }
        });
    }

    /**
     * Deletes one file named relative to zgmicroota and returns true only if it existed, was a
     * regular file and was deleted, logging each outcome.
     */
    public boolean deleteSingleFile(String path) {
        String filePath = Environment.getExternalStorageDirectory() + "/zgmicroota/" + path;
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                LogUtils.e("删除文件" + filePath + "成功！");
                return true;
            } else {
                LogUtils.e("删除文件" + filePath + "失败！");
                return false;
            }
        } else {
            LogUtils.e("删除文件失败：" + filePath + "不存在！");
            return false;
        }
    }

    /**
     * Created during activity construction on the main thread, so this Handler binds to that
     * thread's Looper and handleMessage runs there, which lets the OkHttp callbacks update the
     * list. Code 100 means a download ended either way; msg.obj is not read here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                downloadFileAdapter.notifyDataSetChanged();
            }
        }
    };
}
