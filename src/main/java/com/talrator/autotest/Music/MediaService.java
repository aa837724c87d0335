/*
 * Plays audio files from a list through one MediaPlayer, driven by a bound client through
 * MyBinder, by CONTROL_AUDIO broadcasts from HeadsetButtonReceiver, and by AUDIOFOCUS_CHANGE
 * broadcasts carrying a focus-change code. onCreate registers the three receivers and the
 * media-button component, and onDestroy undoes both and releases the player. Each start path first
 * requests focus through AudioFocusManager, then sets the shared state field, starts a thread that
 * reports the position every second, and broadcasts the new state on an update action. When a
 * track ends, the next one is chosen by playMode after a 2 s delay.
 */
package com.talrator.autotest.Music;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.talrator.autotest.AppLog.LogUtils;
import com.talrator.autotest.CommonHelper.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaService extends Service {
	private String TAG = "MediaService: ";
	/**
	 * Read by the position-reporting thread as its loop condition; onDestroy clears it so that
	 * loop ends.
	 */
	private boolean service_running = false;
	private MediaPlayer mediaPlayer;
	private Callback callback;
	private AudioManager mAudioManager = null;
	public static final String CONTROL_AUDIO = "com.talrator.autotest.CONTROL_AUDIO";
	private HeadsetButtonReceiver bluetoothReceiver;
	public static final String AUDIOFOCUS_CHANGE = "com.talrator.autotest.AUDIOFOCUS_CHANGE";
	private AudioFocusManager am;
	/**
	 * Starts true, so a focus gain that arrives before any loss also starts the player, provided
	 * focus is granted.
	 */
	private boolean isPausedByFocusLossTransient = true;
	private ControlAudioReceiver controlAudioReceiver;
	private AudioFocusReceiver audioFocusReceiver;
	private ComponentName componentName;
	/**
	 * Bound to the main looper, so the delayed auto-advance runs on the main thread; onDestroy
	 * removes its pending callbacks.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	@Override
	public void onCreate() {
		super.onCreate();
		service_running = true;
		mediaPlayer = new MediaPlayer();
		am = new AudioFocusManager(this);
		
		audioFocusReceiver = new AudioFocusReceiver();
		final IntentFilter am_filter = new IntentFilter();
		am_filter.addAction(MediaService.AUDIOFOCUS_CHANGE);
		registerReceiver(this.audioFocusReceiver, am_filter);
		
		controlAudioReceiver = new ControlAudioReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONTROL_AUDIO);
        registerReceiver(this.controlAudioReceiver, filter);
        
        bluetoothReceiver = new HeadsetButtonReceiver();
        IntentFilter receiver_filter = new IntentFilter();
        receiver_filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        receiver_filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(this.bluetoothReceiver, receiver_filter);
        
        componentName = new ComponentName(getPackageName(),
				HeadsetButtonReceiver.class.getName());
        // The field is null on creation, so this always fetches the system AudioManager here.
        if(mAudioManager == null)  
            mAudioManager=(AudioManager)getSystemService(AUDIO_SERVICE);  
        // Registered by component name, so media-button events are routed to the
        // HeadsetButtonReceiver class rather than to the instance registered above.
        mAudioManager.registerMediaButtonEventReceiver(componentName);
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return new MyBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Focus is abandoned here too: a pause for a transient focus loss keeps it.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		am.abandonAudioFocus();
		// Drops any pending auto-advance so it cannot call newplay after the player is released
		// just below.
		handler.removeCallbacksAndMessages(null);
		mediaPlayer.release();
		mediaPlayer = null;
		service_running = false;
		
		mAudioManager.unregisterMediaButtonEventReceiver(componentName);
		unregisterReceiver(this.audioFocusReceiver);
        unregisterReceiver(this.controlAudioReceiver);
        unregisterReceiver(this.bluetoothReceiver);
		mAudioManager = null; 
		
		super.onDestroy();
	}

	public interface Callback {
		void onDataChange(int number);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public Callback getCallback() {
		return callback;
	}
	/**
	 * A pause for a transient focus loss keeps focus (abandonFocus false), so the system hands it
	 * back with a focus gain.
	 */
	public void musicPause(boolean abandonFocus) {
		
		LogUtils.e("musicPause--");
		// Only the two playing states can be paused; in idle or pause this returns with no
		// broadcast.
		if (state != STATE_PLAYING && state != STATE_RESUME_PLAYING)
			return;

		mediaPlayer.pause();	
		if (abandonFocus)
			am.abandonAudioFocus();
		state = STATE_PAUSE;
		Intent updateIntent = new Intent(
				"org.crazyit.action.UPDATE_ACTION");
		updateIntent.putExtra("playState", state);
		sendBroadcast(updateIntent); // 广播通知更新状态
		
	}
	
	public void musicPlay() {
		
		LogUtils.e("musicPlay--");
		// If focus is refused nothing changes: the player stays stopped, state keeps its value and
		// no broadcast is sent.
		if (am.requestAudioFocus()) {
			mediaPlayer.start();
			startThread();
			state = STATE_PLAYING;
			Intent updateIntent = new Intent(
					"org.crazyit.action.UPDATE_ACTION");
			updateIntent.putExtra("position", Constants.currentPlayIndex);
			updateIntent.putExtra("playState", state);
			sendBroadcast(updateIntent); // 广播通知更新状态
		}
		
	}
	
	public void musicResumePlay() {
		
		LogUtils.e("musicResumePlay--");
		if (am.requestAudioFocus()) {
			mediaPlayer.start();
			startThread();
			// Same as musicPlay except the state reported is STATE_RESUME_PLAYING.
			state = STATE_RESUME_PLAYING;
			Intent updateIntent = new Intent(
					"org.crazyit.action.UPDATE_ACTION");
			updateIntent.putExtra("position", Constants.currentPlayIndex);
			updateIntent.putExtra("playState", state);
			sendBroadcast(updateIntent); // 广播通知更新状态
		}
		
	}
	public void musicStop() {

		LogUtils.e("musicStop--");
		// Returns early when idle, so a second stop neither abandons focus again nor calls stop on
		// the player.
		if (state == STATE_IDLE)
			return;
		am.abandonAudioFocus();
		mediaPlayer.stop();
		state = STATE_IDLE;
		Intent updateIntent = new Intent(
				"org.crazyit.action.UPDATE_ACTION");
		updateIntent.putExtra("playState", state);
		sendBroadcast(updateIntent); // 广播通知更新状态
	}
	
	public void nextMusic() {
		// Changes neither Constants.currentPlayIndex nor the data source; it starts whatever the
		// player already holds and flags the broadcast with mediaNext.
		if (am.requestAudioFocus()) {

			mediaPlayer.start();
			startThread();
			state = STATE_PLAYING;
			Intent updateIntent = new Intent(
					"org.crazyit.action.UPDATE_ACTION");
			updateIntent.putExtra("playState", state);
			updateIntent.putExtra("mediaNext", true);
			sendBroadcast(updateIntent); // 广播通知更新状态
		}
	}

	// 播放期间每秒通过回调上报当前播放位置
	public void startThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Ends once playback pauses or stops, or once the service is destroyed; each start
				// launches a new thread.
				while (service_running && mediaPlayer.isPlaying()) {
					if (callback != null) {
						callback.onDataChange(mediaPlayer.getCurrentPosition());
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	public class MyBinder extends Binder {	
		private List<AudioModel> myMusicList = new ArrayList<AudioModel>();	
		/**
		 * Read by playByMode in LOOP mode: 1 moves to the previous track, 2 to the next; starts at
		 * 2.
		 */
		public int click_next_or_previous = 2;
		public PlayModeEnum playMode = PlayModeEnum.LOOP;       //默认播放模式为列表循环 

		public void initlist(List<AudioModel> list) {
			// Keeps the caller's list object itself, so later changes the caller makes to it are
			// seen here.
			myMusicList = list;
		}

		public void newplay(int currrentListItem) {

			// Set before loading, so the shared index names the requested item even if preparing
			// it fails below.
			Constants.currentPlayIndex = currrentListItem;

			try {
				// A used player must be reset before a new data source can be set.
				mediaPlayer.reset();
				AudioModel currentItemMusic =  myMusicList.get(currrentListItem);
				mediaPlayer.setDataSource(currentItemMusic.getAudioName());
				// Prepares synchronously, so this call blocks until the file is loaded.
				mediaPlayer.prepare();		
				musicPlay();

				// Each newplay installs a new listener that replaces the previous one.
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() { // 当歌曲播放完成后，自动发送广播，使自动播放下一首功能一直循环

					public void onCompletion(final MediaPlayer mp) { 
						// 当歌曲播放完成后，自动发送广播，使自动播放下一首功能一直循环
						if (!mediaPlayer.isPlaying()) {

								// Leaves a 2 s gap between tracks, posted so that the thread that
								// delivers the completion callback is not blocked meanwhile.
								handler.postDelayed(new Runnable() {
								public void run() {
									MyBinder.this.playByMode();
									Intent i = new Intent(
											"org.crazyit.action.UPDATE_ACTION");
									// Sent after playByMode, so "update" carries the newly chosen
									// index.
									i.putExtra("update", Constants.currentPlayIndex);
									sendBroadcast(i );
									LogUtils.e("自动播放新歌曲了");
								}
								}, 2000);
								
						}
					}
				});
				
				} catch (IllegalArgumentException e) {
				// These four exceptions are printed and swallowed, so the state is not updated and
				// no broadcast is sent for a track that failed to load.
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void pause() {
			musicPause(true);
		}

		public void resumePlay() {
			musicResumePlay();
		}
		

		public void stop() {
			musicStop();
		}

		public int getMusicDuration() {
			return mediaPlayer.getDuration();
		}

		public void setPosition(int currentProgress) {
			// Position is in milliseconds, the same unit the position thread reports.
			mediaPlayer.seekTo(currentProgress);
		}

		public boolean isPlayStatus() {
			return mediaPlayer.isPlaying();
		}

		public void playByMode() {
			
			switch (playMode) {
			case SINGLE:                                               //单曲循环
				newplay(Constants.currentPlayIndex);
				break;
			case SHUFFLE:                                              //随机播放
				// Picks uniformly from 0 to size−1 and may pick the current track again: with 5
				// tracks and a random value of 0.73, 0.73×5 = 3.65 truncates to index 3.
				Constants.currentPlayIndex = (int) (Math.random() * myMusicList.size());
				newplay(Constants.currentPlayIndex);
				break;
			case LOOP:                                                 //列表循环
				// Wraps around the ends: with 5 tracks, next from 4 goes to 0 and previous from 0
				// goes to 4; next from past the end (files deleted since) goes to 0. In a one-track
				// list, next and previous replay index 0.
				if (Constants.currentPlayIndex >= (myMusicList.size() - 1)) { // 如果当前歌曲是列表中的最后一首
					if (click_next_or_previous == 1) {
						Constants.currentPlayIndex = Math.max(Constants.currentPlayIndex - 1, 0); // 歌曲序号减一
						newplay(Constants.currentPlayIndex);
					} else if (click_next_or_previous == 2) {
						Constants.currentPlayIndex = 0; // 指针指向第一首歌曲
						newplay(Constants.currentPlayIndex);
					}
				} else if (Constants.currentPlayIndex == 0) { // 如果当前歌曲是列表中的第一首，但播放列表中不止一首歌
					if (click_next_or_previous == 1) {
						Constants.currentPlayIndex = myMusicList.size() - 1; // 指针指向最后一首歌曲
						newplay(Constants.currentPlayIndex);
					} else if (click_next_or_previous == 2) {
						Constants.currentPlayIndex = Constants.currentPlayIndex + 1; // 歌曲序号加一
						newplay(Constants.currentPlayIndex);
					}
				} else { // 表中有不止一首歌，并且当前歌曲不是最后一首，也不是第一首
					if (click_next_or_previous == 1) {
						// No index update is needed here, since newplay stores the index it is
						// given.
						newplay(Constants.currentPlayIndex - 1);
					} else if (click_next_or_previous == 2) {
						newplay(Constants.currentPlayIndex + 1);
					}
				}
				break;
			// Any other mode leaves playback where it is once the track ends.
			default:
				break;
			}
	   }
		

		/**
		 * 音量增大
		 */
		public void volumeUp() {
			// Raises the music stream by one step and plays the system feedback sound.
			mAudioManager.adjustStreamVolume(
		            AudioManager.STREAM_MUSIC, 
		            AudioManager.ADJUST_RAISE,
		            AudioManager.FLAG_PLAY_SOUND);
		}

		/**
		 * 音量减小
		 */
		public void volumeDown() {
			mAudioManager.adjustStreamVolume(
		            AudioManager.STREAM_MUSIC, 
		            AudioManager.ADJUST_LOWER,
		            AudioManager.FLAG_PLAY_SOUND);
		}	

	}

	// 音频焦点改变广播接收器
	private class AudioFocusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields -4, which matches none of the cases below, so such a
			// broadcast is ignored.
			int focusChange = intent.getIntExtra("focusChange", -4);

			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				Log.d(TAG, "AUDIOFOCUS_GAIN");
				// Asks for focus again and resumes only when the earlier pause came from a
				// transient loss.
				if (am.requestAudioFocus() && isPausedByFocusLossTransient) {
					mediaPlayer.start();
					startThread();
					state = STATE_RESUME_PLAYING;
					Intent updateIntent = new Intent(
							"org.crazyit.action.UPDATE_ACTION");
					updateIntent.putExtra("playState", state);
					sendBroadcast(updateIntent); // 广播通知更新状态
				}
				// Restores full volume after a duck to 0.5, whether or not playback resumes.
				mediaPlayer.setVolume(1.0f, 1.0f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
				// Set before pausing so the next focus gain resumes playback; focus is kept for that
				// gain to arrive.
				isPausedByFocusLossTransient = true;
				musicPause(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
				// A duck lowers the volume by half and keeps playing, with no state change or
				// broadcast.
				mediaPlayer.setVolume(0.5f, 0.5f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				Log.d(TAG, "AUDIOFOCUS_LOSS");
				musicStop();
				// Cleared after stopping, so a later focus gain does not restart playback on its
				// own.
				isPausedByFocusLossTransient = false;
				break;
			}
		}
	}

	private class ControlAudioReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int control =
					intent.getIntExtra("controlAudio", 0);
			LogUtils.e("controlAudio = " + control);
			switch (control) {
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				nextMusic();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				// A button pause gives up focus as well, unlike a pause caused by a transient
				// focus loss.
				musicPause(true);
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				musicPlay();
				break;
			}
			
		}
	}
	
	/**
	 * Shared by every play, pause and stop path and by the focus receiver; it starts idle.
	 */
	private int state = STATE_IDLE;
	public static final int STATE_IDLE = 1;

	public static final int STATE_PLAYING = 2;

	public static final int STATE_PAUSE = 3;
	/**
	 * Marks playback restarted after a pause; musicPause treats it the same as STATE_PLAYING.
	 */
	public static final int STATE_RESUME_PLAYING = 4;
	
}
