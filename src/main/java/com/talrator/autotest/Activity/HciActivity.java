/*
 * Lists the .cfa and .log files found directly in the log/bluetooth folder on external storage,
 * with an upload button on each row. Tapping the button uploads the file on a worker thread under
 * a name built from the device model and the stored PID and version. After a successful upload it
 * deletes the local copy and rescans the folder on the UI thread. getFiles also sets the title
 * text, so it must run on the UI thread, and it returns a new list that replaces hciFiles. The
 * adapter reads that field on every call, so the new list takes effect on the next
 * notifyDataSetChanged.
 */
package com.talrator.autotest.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.CommonHelper.HttpUtils;
import com.talrator.autotest.R;
import com.talrator.autotest.UtilsPageage.ClientUploadUtils;

import java.io.File;
import java.util.ArrayList;

public class HciActivity extends BaseActivity {

    private Button getHciBtn;
    private HciListAdapter adapter;
    private ListView hciList;
    private TextView hciTitleView,tipTextView;
    /**
     * Ends with a slash; row names are cut from absolute paths and rejoined with this folder for
     * upload.
     */
    private String path = Environment.getExternalStorageDirectory() + "/log/bluetooth/";
    private ArrayList<String> hciFiles = new ArrayList<>();
    /**
     * Source of the "PID" and "version" values used in upload names; both default to an empty
     * string.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void setAcktionBar(ActionBar bar) {
        super.setAcktionBar(bar);
        TextView textViewTitle = bar.getCustomView().findViewById(R.id.actionbar_title);
        textViewTitle.setText("HCI");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hci);
        hciTitleView = findViewById(R.id.hci_title_id);
        getHciBtn = findViewById(R.id.get_hci_id);
        hciList = findViewById(R.id.hci_listView);
        tipTextView = findViewById(R.id.tip_view_id);

        adapter = new HciListAdapter();
        hciList.setAdapter(adapter);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);

        String tip = "获取方式（仅针对三星部分手机）\n1.进入手机系统设置界面—>打开开发者选项—>启用蓝牙HCI信息手机日志—>重启蓝牙开关（或进入并退出飞行模式）\n2.在拨号界面键入*#9900#—>点击run dumpstate/locat—>等待完成后点击copy to sdcard，HCI日志将复制到sd卡的log/bluetooth目录下";
        tipTextView.setText(tip);

        getHciBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Runs once per creation, so files copied into the folder later appear only after an
        // upload triggers a rescan or the screen is reopened.
        hciFiles = getFiles();
        adapter.notifyDataSetChanged();
    }

    private ArrayList<String> getFiles(){
        ArrayList<String> btFiles = new ArrayList<>();
        // 创建一个File对象
        File file = new File(path);
        // 列出file目录下所有文件和目录
        File[] listFiles = file.listFiles();
        // listFiles returns null when the folder does not exist or cannot be read, which is shown
        // the same as an empty folder.
        if (listFiles == null){
            hciTitleView.setText("HCI List is Empty !");
            return btFiles;
        }
        for (int i = 0; i < listFiles.length; i++) {
            if (!listFiles[i].isDirectory()) {    //取出文件中的文件名
                String strFileNames = listFiles[i].getAbsolutePath();
                // The match ignores case and surrounding spaces, so "BTSNOOP.LOG" is listed;
                // subfolders are never entered.
                if (strFileNames.trim().toLowerCase().endsWith(".cfa")||
                        strFileNames.trim().toLowerCase().endsWith(".log")) {
                    btFiles.add(strFileNames);
                    Log.e("btvalidator...", "++++++++  " + strFileNames);
                }
            }
        }
        if (btFiles.size()>0){
            hciTitleView.setText("HCI List:");
        }else {
            hciTitleView.setText("HCI List is Empty !");
        }
        return btFiles;
    }


    /**
     * Returns false for missing paths and directories, as well as when the delete itself fails.
     */
    public boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static class ViewHolder {
        TextView itemName;
        Button itemBtn;

    }

    private class HciListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        public HciListAdapter() {
            super();
            mInflator = HciActivity.this.getLayoutInflater();
        }

        public void clear() {
            hciFiles.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return hciFiles.size();
        }

        @Override
        public Object getItem(int i) {
            return hciFiles.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.list_service_music_item, null);
                viewHolder = new ViewHolder();
                viewHolder.itemName = view.findViewById(R.id.music_name_id);
                viewHolder.itemBtn = view.findViewById(R.id.music_btn_id);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Keeps only the text after the last slash, e.g. "/sdcard/log/bluetooth/a.log" becomes
            // "a.log".
            final String hciFile = hciFiles.get(i).substring(hciFiles.get(i).lastIndexOf("/")+1,hciFiles.get(i).length());
            viewHolder.itemName.setText(hciFile);
            viewHolder.itemBtn.setTag(i);
            viewHolder.itemBtn.setText("上传");

            viewHolder.itemBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The PID and version are read at click time, so changes to the stored
                    // preferences apply to the next upload.
                    String requestURL = HttpUtils.URL + "/upload_hci_log_fffile/";
                    String pid = sharedPreferences.getString("PID","");
                    String version = sharedPreferences.getString("version","");
                    // The full path is captured now because hciFiles may be replaced before the
                    // upload finishes.
                    final String hciPath = hciFiles.get(i);
                    // The upload waits for the server, so it runs off the UI thread; the list is
                    // changed back on it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The remote name joins model, PID, version and file name with
                            // underscores; for model "M", PID "7", version "2" and file "a.log" it
                            // is "M_7_2_a.log".
                            boolean uploadResult = ClientUploadUtils.uploadFile(requestURL,Constants.getSystemModel()+"_"+pid+"_"+version+"_"+hciFile,path+"/"+hciFile);
                            // A failed upload leaves the file and the list untouched, with no
                            // message shown.
                            if (uploadResult){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The deletion result is ignored; the rescan shows
                                        // whatever is still on disk.
                                        deleteSingleFile(hciPath);
                                        hciFiles = getFiles();
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }).start();
                }

            });

            return view;
        }
    }
}
