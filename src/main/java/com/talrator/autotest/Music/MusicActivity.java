/*
 * Builds a paged list of the audio files found in the talrator folder and passes user actions to
 * MediaService through its binder. onCreate registers a receiver for UPDATE_ACTION broadcasts,
 * starts and binds the service, then wires the views; onResume rescans the folder and replays the
 * stored page's button click to rebuild the visible slice. When the binding arrives,
 * onServiceConnected hands the full list to the binder and restores the status text and
 * single-play mode. Track positions sent to the service are indexes into the full list, computed
 * as page times five plus row. Service broadcasts update the status text, the operation log and
 * the keep-screen-on flag, and most paths end by refreshing the adapter so each row's button shows
 * play or pause.
 */
package com.talrator.autotest.Music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.talrator.autotest.Activity.BaseActivity;
import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.Constants;
import com.talrator.autotest.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Screen that lists audio files from the talrator folder on external storage, five per page, and
 * drives playback through the bound MediaService. The page and play position live in static
 * Constants fields, so they survive this activity being recreated.
 */
public class MusicActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, ServiceConnection {
    /**
     * Prefix for the Log.d calls in the broadcast receiver.
     */
    private String TAG = "MusicActivity: ";

    /**
     * Folder scanned by getMP3FileInfo, built from the external storage root and ending in a
     * slash.
     */
    private String mPath = Environment.getExternalStorageDirectory() + "/talrator/";
    /**
     * Full scan result; indexes into this list are the play positions shared with the service
     * through initlist and Constants.currentPlayIndex.
     */
    private ArrayList<AudioModel> mp3Files = new ArrayList<AudioModel>();  //表示音频列表
    /**
     * Slice of mp3Files that the adapter shows; only the page buttons refill it, and row i stands
     * for mp3Files index Constants.currentPage * 5 + i.
     */
    private ArrayList<AudioModel> currentMusicList = new ArrayList<AudioModel>(); //表示当前页面音频列表
    /**
     * Timestamp prefix for every line written to the operation log view.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the row click handler,
     * getView and onCheckedChanged check it for null before use.
     */
    private MediaService.MyBinder myBinder;
    /**
     * Page size; with five page buttons only the first 25 files can be shown, page 5 covering
     * indexes 20 to 24.
     */
    private int Number_of_music_per_page = 5;//每个页面的音频数量
    /**
     * File name last written to the log as playing; the receiver compares against it so a track
     * change is logged once.
     */
    private String currentMusic = "";

    /**
     * Holds the play_mode_single flag written by onCheckedChanged and read on resume and on
     * connect.
     */
    private SharedPreferences sharedPreferences;

    private EditText operationLogTV;
    private EditText statusHintTV;
    private Button volumeUpBtn, volumeDownBtn, nextBtn;
    private Button page_btn1, page_btn2, page_btn3, page_btn4, page_btn5;

    /**
     * Its checked button selects LOOP or SINGLE through onCheckedChanged.
     */
    private RadioGroup playModeGroup;


    private ListView musicListView;
    private MusicListAdapter musicListAdapter;
    MusicActivityReceiver musicActivityReceiver;

    /**
     * Action the receiver registered in bindServiceAndregisterReceiver listens for; its intents
     * carry a playState int and may carry a mediaNext boolean.
     */
    public static final String UPDATE_ACTION = "org.crazyit.action.UPDATE_ACTION";  //广播的练习

    @Override
    protected void setAcktionBar(ActionBar mActionBar) {
        // Expects the custom action bar view to contain an actionbar_title text view.
        super.setAcktionBar(mActionBar);
        TextView textView = mActionBar.getCustomView().findViewById(R.id.actionbar_title);
        textView.setText("Music");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        sharedPreferences = getSharedPreferences(Constants.preferenceName, Context.MODE_PRIVATE);
        // The receiver is registered and the service bound before initView runs, but the
        // connection callback is delivered on the main thread after onCreate returns, so the views
        // exist by then.
        bindServiceAndregisterReceiver();
        initView();
    }

    private void initView() {
        operationLogTV = findViewById(R.id.audio_operation_log_id);
        volumeUpBtn = findViewById(R.id.volume_up_id);
        volumeDownBtn = findViewById(R.id.volume_down_id);
        nextBtn = findViewById(R.id.next_id);
        statusHintTV = findViewById(R.id.play_status_id);
        musicListView = findViewById(R.id.list_music_id);
        musicListAdapter = new MusicListAdapter();
        musicListView.setAdapter(musicListAdapter);
        page_btn1 = findViewById(R.id.page_btn1);
        page_btn2 = findViewById(R.id.page_btn2);
        page_btn3 = findViewById(R.id.page_btn3);
        page_btn4 = findViewById(R.id.page_btn4);
        page_btn5 = findViewById(R.id.page_btn5);
        // The disabled page button marks the selected page; page 1 starts selected.
        page_btn1.setEnabled(false);
        playModeGroup = findViewById(R.id.radioGroup_gender);
        playModeGroup.setOnCheckedChangeListener(this);
        initListener();
    }

    private void initListener() {

        //切换下一首
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  click the next button");
                LogUtils.saveLog(MusicActivity.this, true, true, System.currentTimeMillis(), "click the next button");
                // Leaves the choice of next track to the binder's playByMode; the refresh that
                // follows lets getView re-read Constants.currentPlayIndex.
                myBinder.playByMode();
                musicListAdapter.notifyDataSetChanged();
            }
        });

        //音量增大
        volumeUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myBinder.volumeUp();
            }
        });

        //音量减小
        volumeDownBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myBinder.volumeDown();
            }
        });


        // Page 1 has no size check, so it always applies, giving an empty page when no files were
        // found.
        page_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page_btn1.setEnabled(false);
                page_btn2.setEnabled(true);
                page_btn3.setEnabled(true);
                page_btn4.setEnabled(true);
                page_btn5.setEnabled(true);
                currentMusicList.clear();
                int i = 0;
                // Copies indexes 0 to 4, stopping early at the end of the list; with 3 files the
                // page shows 3 rows.
                while (i < mp3Files.size() && i <= Number_of_music_per_page - 1) {
                    currentMusicList.add(mp3Files.get(i));
                    i++;
                }
                // Stored statically so refreshList and the row click handler use the same page.
                Constants.currentPage = 0;
                musicListAdapter.notifyDataSetChanged();
            }
        });

        page_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 2 needs at least 6 files so index 5 exists; otherwise only a toast is shown
                // and the page, buttons and currentPage stay as they were.
                if (mp3Files.size() < (Number_of_music_per_page + 1)) {
                    Toast.makeText(MusicActivity.this, "没有数据", Toast.LENGTH_SHORT).show();
                    return;
                }
                page_btn1.setEnabled(true);
                page_btn2.setEnabled(false);
                page_btn3.setEnabled(true);
                page_btn4.setEnabled(true);
                page_btn5.setEnabled(true);
                currentMusicList.clear();
                int i = Number_of_music_per_page;
                // With 7 files this copies indexes 5 and 6, so the page shows two rows.
                while (i < mp3Files.size() && i <= Number_of_music_per_page * 2 - 1) {
                    currentMusicList.add(mp3Files.get(i));
                    i++;
                }
                Constants.currentPage = 1;
                musicListAdapter.notifyDataSetChanged();
            }
        });


        page_btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 3 needs at least 11 files so index 10 exists.
                if (mp3Files.size() < (Number_of_music_per_page * 2 + 1)) {
                    Toast.makeText(MusicActivity.this, "没有数据", Toast.LENGTH_SHORT).show();
                    return;
                }
                page_btn1.setEnabled(true);
                page_btn2.setEnabled(true);
                page_btn3.setEnabled(false);
                page_btn4.setEnabled(true);
                page_btn5.setEnabled(true);

                currentMusicList.clear();
                int i = Number_of_music_per_page * 2;
                // Covers indexes 10 to 14, cut short at the end of mp3Files.
                while (i < mp3Files.size() && i <= Number_of_music_per_page * 3 - 1) {
                    currentMusicList.add(mp3Files.get(i));
                    i++;
                }
                Constants.currentPage = 2;
                musicListAdapter.notifyDataSetChanged();
            }
        });


        page_btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 4 needs at least 16 files so index 15 exists.
                if (mp3Files.size() < (Number_of_music_per_page * 3 + 1)) {
                    Toast.makeText(MusicActivity.this, "没有数据", Toast.LENGTH_SHORT).show();
                    return;
                }
                page_btn1.setEnabled(true);
                page_btn2.setEnabled(true);
                page_btn3.setEnabled(true);
                page_btn4.setEnabled(false);
                page_btn5.setEnabled(true);

                currentMusicList.clear();
                int i = Number_of_music_per_page * 3;
                // Covers indexes 15 to 19, cut short at the end of mp3Files.
                while (i < mp3Files.size() && i <= Number_of_music_per_page * 4 - 1) {
                    currentMusicList.add(mp3Files.get(i));
                    i++;
                }
                Constants.currentPage = 3;
                musicListAdapter.notifyDataSetChanged();
            }
        });


        page_btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 5 needs at least 21 files so index 20 exists.
                if (mp3Files.size() < (Number_of_music_per_page * 4 + 1)) {
                    Toast.makeText(MusicActivity.this, "没有数据", Toast.LENGTH_SHORT).show();
                    return;
                }
                page_btn1.setEnabled(true);
                page_btn2.setEnabled(true);
                page_btn3.setEnabled(true);
                page_btn4.setEnabled(true);
                page_btn5.setEnabled(false);

                currentMusicList.clear();
                int i = Number_of_music_per_page * 4;
                // Covers indexes 20 to 24; files beyond index 24 never appear on any page.
                while (i < mp3Files.size() && i <= Number_of_music_per_page * 5 - 1) {
                    currentMusicList.add(mp3Files.get(i));
                    i++;
                }
                Constants.currentPage = 4;
                musicListAdapter.notifyDataSetChanged();
            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.e("onResume---");
        // Rescans on every resume so files added meanwhile are listed, then refreshList rebuilds
        // the slice for the stored page; if that page now has too few files its button only shows
        // a toast.
        getMP3FileInfo();
        refreshList();
        // Only when already bound; on a fresh start onServiceConnected sets the same status and
        // mode once the binding arrives.
        if (myBinder != null) {
            if (myBinder.isPlayStatus())
                statusHintTV.setText("播放中");
            else {
                statusHintTV.setText("未播放");
            }
            // Keeps only the part after the last '/', e.g. "/storage/emulated/0/talrator/a.mp3"
            // becomes "a.mp3". Only once a track has played and while the list still reaches it, as
            // in onServiceConnected.
            if (Constants.currentPlayIndex >= 0 && Constants.currentPlayIndex < mp3Files.size()) {
            currentMusic = mp3Files.get(Constants.currentPlayIndex).getAudioName().substring(mp3Files.get(Constants.currentPlayIndex).getAudioName().lastIndexOf("/") + 1);
            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  play " + currentMusic);
            }
            // Only SINGLE is restored here; when the flag is false the radio group and the
            // binder's mode are left unchanged.
            if (sharedPreferences.getBoolean("play_mode_single", false)) {
                playModeGroup.check(R.id.radioButton_sigle);
                myBinder.playMode = PlayModeEnum.SINGLE;
            }


        }
        musicListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The service was also started with startService, so unbinding here does not by itself
        // stop it.
        unbindService(this);
        if (musicActivityReceiver != null)
            unregisterReceiver(musicActivityReceiver);
        super.onDestroy();
    }

    /**
     * 获取 /talrator/ 文件夹下面的 音频 文件的信息
     */
    private void getMP3FileInfo() {
        // Creates the folder when missing; failures are ignored, and the null check in the loop
        // below covers a folder that still cannot be listed.
        if (!fileIsExists(mPath)) {
            try {
                File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "/talrator/");
                dir.mkdirs();
            } catch (Exception ignored) {
            }
        }
        // listFiles gives no sorted order, so the index of a file can change between scans.
        File[] files = (new File(mPath)).listFiles();
        mp3Files.clear();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].isDirectory()) {
                String fileAbsolutePath = files[i].getAbsolutePath();
                // Matches the extension of the whole path after trimming and lower-casing, so
                // "Song.MP3" counts; directories were skipped above.
                if (fileAbsolutePath.trim().toLowerCase().endsWith(".mp3") || fileAbsolutePath.trim().toLowerCase().endsWith(".mp4") || fileAbsolutePath.trim().toLowerCase().endsWith(".flac") || fileAbsolutePath.trim().toLowerCase().endsWith(".wav")) {
                    AudioModel audioModel = new AudioModel();
                    audioModel.setAudioName(fileAbsolutePath);
                    // Each entry starts with status false and type "0".
                    audioModel.setAudioStatus(false);
                    audioModel.setAudioType("0");
                    mp3Files.add(audioModel);
                }
            }
        }
        // An empty scan only shows a toast; the list and pages stay empty.
        if (mp3Files.size() == 0) {
            Toast.makeText(MusicActivity.this, "没有媒体文件", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 刷新当前页面的音频列表
     */
    private void refreshList() {
        // performClick runs the page button's own listener, so the slice, button states and
        // currentPage are rebuilt by the same code as a tap; any unknown value falls back to page
        // 1.
        switch (Constants.currentPage) {
            case 0:
                page_btn1.performClick();
                break;
            case 1:
                page_btn2.performClick();
                break;
            case 2:
                page_btn3.performClick();
                break;
            case 3:
                page_btn4.performClick();
                break;
            case 4:
                page_btn5.performClick();
                break;
            default:
                page_btn1.performClick();
                break;

        }
    }


    /**
     * 判断 /talrator/ 文件夹是否存在
     */
    private boolean fileIsExists(String folderPath) {
        // Returns false when the folder is missing or the existence check throws.
        try {
            String mPath = Environment.getExternalStorageDirectory() + "/talrator/";
            File f = new File(mPath);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 音频列表 适配器
     */
    private class MusicListAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        public MusicListAdapter() {
            super();
            mInflator = MusicActivity.this.getLayoutInflater();
        }

        /**
         * 清除MusicListAdapter的数据
         */
        public void clear() {
            // Empties the activity's shared currentMusicList itself, not a copy, so the page slice
            // is lost until a page button is run again.
            currentMusicList.clear();
            notifyDataSetChanged();
        }

        /**
         * 获取MusicListAdapter的数据
         */
        public ArrayList<AudioModel> getData() {
            // Returns the live list the adapter draws from, so changes to it show on the next
            // refresh.
            return currentMusicList;
        }

        @Override
        public int getCount() {
            return currentMusicList.size();
        }

        @Override
        public Object getItem(int i) {
            return currentMusicList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }


        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // The ListView recycles views; the holder keeps the lookups and the click listener
            // from the first inflation, and the button's tag holds the row it shows now.
            if (view == null) {
                view = mInflator.inflate(R.layout.list_service_music_item, null);
                viewHolder = new ViewHolder();
                viewHolder.itemName = view
                        .findViewById(R.id.music_name_id);
                viewHolder.itemBtn = view.findViewById(R.id.music_btn_id);
                viewHolder.itemBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is the row within the current page, set by getView each time the
                        // row is bound.
                        int i = (Integer) v.getTag();
                        LogUtils.e("position = " + i);
                        if (myBinder == null) {
                            return;
                        }
                        // Toggles only when something is loaded and the row is the current track,
                        // e.g. page 2 row 2 is index 5 * 1 + 2 = 7: with currentPlayIndex 7 it
                        // pauses or resumes, otherwise newplay(7) starts that file.
                        if (myBinder.getMusicDuration() > 0 && Constants.currentPlayIndex == (Constants.currentPage * Number_of_music_per_page + i)) {
                            if (!myBinder.isPlayStatus()) {
                                myBinder.resumePlay();
                            } else {
                                myBinder.pause();
                            }
                        } else {
                            myBinder.newplay(Constants.currentPage * Number_of_music_per_page + i);
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  click the play button");
                            LogUtils.saveLog(MusicActivity.this, true, true, System.currentTimeMillis(), "click the play button");
                        }
                        musicListAdapter.notifyDataSetChanged();
                    }
                });

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Must be reset on each bind, since a recycled view may have shown a different row
            // before.
            viewHolder.itemBtn.setTag(i);
            if (myBinder == null) {
                viewHolder.itemBtn.setText("播放");
            } else {
                // Only the current track's row shows the pause label, and only while the binder
                // reports playing; every other row shows the play label.
                if (Constants.currentPage * Number_of_music_per_page + i == Constants.currentPlayIndex) {
                    if (myBinder.isPlayStatus()) {
                        viewHolder.itemBtn.setText("暂停");
                    } else {
                        viewHolder.itemBtn.setText("播放");
                    }
                } else
                    viewHolder.itemBtn.setText("播放");
            }

            // Shows just the file name after the last slash of the stored full path.
            viewHolder.itemName.setText(currentMusicList.get(i).getAudioName().substring(currentMusicList.get(i).getAudioName().lastIndexOf("/") + 1));
            return view;
        }
    }



    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SharedPreferences.Editor edit = sharedPreferences.edit();

        switch (checkedId) {
            case R.id.radioButton_order:
                if (myBinder != null)
                    myBinder.playMode = PlayModeEnum.LOOP;
                edit.putBoolean("play_mode_single", false);
                // commit writes at once; the choice is kept even while unbound and is reapplied in
                // onResume or onServiceConnected.
                edit.commit();
                break;
            case R.id.radioButton_sigle:
                if (myBinder != null)
                    myBinder.playMode = PlayModeEnum.SINGLE;
                edit.putBoolean("play_mode_single", true);
                edit.commit();
                break;
        }
    }


    /**
     * 绑定Service和注册广播
     */
    private void bindServiceAndregisterReceiver() {
        // Registered before binding so state broadcasts sent once the service is up can reach this
        // screen.
        musicActivityReceiver = new MusicActivityReceiver();
        //创建IntentFilter
        IntentFilter filter = new IntentFilter();
        //指定BroadcastReceiver监听的Action
        filter.addAction(UPDATE_ACTION);
        //注册BroadcastReceiver
        registerReceiver(musicActivityReceiver, filter);
        Intent intent = new Intent(this, MediaService.class);
        // Started as well as bound, so the service keeps running after this activity unbinds in
        // onDestroy.
        startService(intent);  //启动Service
        bindService(intent, this, Context.BIND_AUTO_CREATE);    //绑定Service
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtils.e("onServiceDisconnected---");
        // Clearing the binder makes the null checks in the row handler, getView and
        // onCheckedChanged take their unbound paths.
        myBinder = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogUtils.e("onServiceConnected---");
        myBinder = (MediaService.MyBinder) service;
        // The file list reaches the service only when the scan has already found files.
        if (mp3Files.size() > 0 && myBinder != null) {
            //传送音频列表
            myBinder.initlist(mp3Files);
            //音频播放过时，显示当前播放的音频
            if (Constants.currentPlayIndex >= 0 && Constants.currentPlayIndex < mp3Files.size()) {
                currentMusic = mp3Files.get(Constants.currentPlayIndex).getAudioName().substring(mp3Files.get(Constants.currentPlayIndex).getAudioName().lastIndexOf("/") + 1);
                operationLogTV.setText(format.format(System.currentTimeMillis()) + "  play " + currentMusic);
            }
        }


        // Shows the service's current play state, since playback may have continued while this
        // screen was gone.
        if (myBinder.isPlayStatus()) {
            statusHintTV.setText("播放中");
        } else {
            statusHintTV.setText("未播放");
        }

        //设置音频播放模式
        if (sharedPreferences.getBoolean("play_mode_single", false)) {
            playModeGroup.check(R.id.radioButton_sigle);
            myBinder.playMode = PlayModeEnum.SINGLE;
        }
        // Redraws rows so the current track's button reflects the restored state.
        musicListAdapter.notifyDataSetChanged();
    }

    /**
     * 广播接收器
     */
    private class MusicActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //得到广播中得到的数据，并显示出来
            int playState = intent.getIntExtra("playState", -1);
            // A missing playState reads as -1 and falls to the default branch, so only the screen
            // flag and list refresh below run.
            switch (playState) {
                case MediaService.STATE_PAUSE: //暂停
                    statusHintTV.setText("暂停播放");
                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  music pause");
                    LogUtils.saveLog(MusicActivity.this, true, true, System.currentTimeMillis(), "music pause");
                    break;
                case MediaService.STATE_RESUME_PLAYING: //继续播放
                    statusHintTV.setText("播放中");
                    operationLogTV.setText(format.format(System.currentTimeMillis()) + "  music continues to play");
                    LogUtils.saveLog(MusicActivity.this, true, true, System.currentTimeMillis(), "music continues to play");
                    break;
                case MediaService.STATE_PLAYING: //开始播放
                    statusHintTV.setText("播放中");
                    if (intent.getBooleanExtra("mediaNext", false)) {//通过操作Media触发的播放状态
                        operationLogTV.setText(format.format(System.currentTimeMillis()) + "  click the next button");
                        LogUtils.saveLog(MusicActivity.this, true, true, System.currentTimeMillis(), "click the next button");
                        // A playing state that came from a media action triggers the binder's
                        // playByMode, logged like a tap on the next button.
                        myBinder.playByMode();
                    } else {//自动播放下一首的播放状态
                        // For automatic advances, compares the file name at currentPlayIndex with
                        // currentMusic so repeated broadcasts for the same track log it only once.
                        String current = mp3Files.get(Constants.currentPlayIndex).getAudioName().substring(mp3Files.get(Constants.currentPlayIndex).getAudioName().lastIndexOf("/") + 1);
                        if (!currentMusic.equals(current)) {
                            LogUtils.e(currentMusic + "---=---" + current);
                            operationLogTV.setText(format.format(System.currentTimeMillis()) + "  play " + current);
                            LogUtils.saveLog(MusicActivity.this, true, true, System.currentTimeMillis(), "play " + current);
                            currentMusic = current;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Keeps the screen on only while the binder reports playing and drops the flag
            // otherwise, so it follows every state broadcast.
            if (myBinder.isPlayStatus()) {
                Log.d(TAG, "music is playing == true");
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                Log.d(TAG, "music is playing == false");
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            /**
             * 刷新播放列表，主要是更新播放状态
             */
            musicListAdapter.notifyDataSetChanged();

        }
    }


    /**
     * Caches a row's views so recycled rows skip findViewById; it is stored as the row view's tag.
     */
    private static class ViewHolder {
        TextView itemName;
        Button itemBtn;
    }

}
