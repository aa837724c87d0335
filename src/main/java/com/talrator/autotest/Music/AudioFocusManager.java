/*
 * Requests and releases music-stream audio focus through the system AudioManager, and rebroadcasts
 * each focus change it receives as an app-specific intent. A caller builds it with a Context,
 * calls requestAudioFocus before playback and abandonAudioFocus afterwards. The same instance is
 * the registered listener, so both calls must be made on it.
 */
package com.talrator.autotest.Music;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    private String TAG = "AudioFocusManager: ";
    private AudioManager mAudioManager;
    private Context mContext;

    public AudioFocusManager(Context context) {
        mContext = context;
        mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Returns true only when the system grants focus right away; any other request result gives
     * false.
     */
    public boolean requestAudioFocus() {
        return mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonAudioFocus() {
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // One intent is shared by all cases, and its extra carries the AudioManager constant
        // unchanged. Change codes not listed below send no broadcast.
        Intent intent = new Intent("com.talrator.autotest.AUDIOFOCUS_CHANGE");
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                intent.putExtra("focusChange", AudioManager.AUDIOFOCUS_GAIN);
                mContext.sendBroadcast(intent);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                intent.putExtra("focusChange", AudioManager.AUDIOFOCUS_LOSS);
                mContext.sendBroadcast(intent);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                intent.putExtra("focusChange", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                mContext.sendBroadcast(intent);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                intent.putExtra("focusChange", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
                mContext.sendBroadcast(intent);
                break;
        }
    }
}
