/*
 * Turns Bluetooth disconnects and media-button key releases into CONTROL_AUDIO broadcasts whose
 * "controlAudio" extra holds a key code, which MediaService's ControlAudioReceiver maps to play,
 * pause or next. A disconnect always sends pause; a released play, pause or next key sends the
 * matching code, and every other key is ignored. A static listener can also be set, and the
 * Handler maps message codes 1 to 5 onto its methods.
 */
package com.talrator.autotest.Music;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.talrator.autotest.AppLog.LogUtils;

public class HeadsetButtonReceiver extends BroadcastReceiver {

	/**
	 * 耳机消息接收广播 
	 * 
	 * */
	public static interface onHeadsetListener{
		public void playOrPause();
		public void playNext();
		public void playPrevious();
		public void receiverPause();
		public void receiverPlay();
	}
	
	/**
	 * Static, so every instance of this receiver shares one listener, and the last
	 * setOnHeadsetListener call replaces it for all of them.
	 */
	private static onHeadsetListener headsetListener;
	
		@Override
	public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();
		Log.e("btvalidator...", "----------onReceive------------"+action);
        if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            // Get the connection status.
        	int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                    BluetoothAdapter.STATE_DISCONNECTED);
            if( state==BluetoothAdapter.STATE_DISCONNECTED){
            	Intent iMedia = new Intent(MediaService.CONTROL_AUDIO);
				iMedia.putExtra("controlAudio", KeyEvent.KEYCODE_MEDIA_PAUSE/*127*/);
				context.sendBroadcast(iMedia);
            }
               

        }
		
		 // The two actions differ, so at most one of the two branches runs for a given broadcast.
		 if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {  
             
             KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);  
            Log.e("btvalidator...", "test test......"+event.getKeyCode()+"  "+event.getAction());
             // Acts only on the key release, so one press-and-release sends a single command, not
             // two.
             if (event.getAction() == KeyEvent.ACTION_UP) {  
                 switch (event.getKeyCode()) {
                 
                 case KeyEvent.KEYCODE_MEDIA_PLAY:
                	
                	 Intent iMedia = new Intent(MediaService.CONTROL_AUDIO);
	 				 iMedia.putExtra("controlAudio", KeyEvent.KEYCODE_MEDIA_PLAY/*126*/);
	 	    		 context.sendBroadcast(iMedia);
	 	    		 LogUtils.e("sendBroadcast--KEYCODE_MEDIA_PLAY");
                	 
                	 break;
                	 
                 case KeyEvent.KEYCODE_MEDIA_PAUSE:
 	    			 Intent pauseIntent = new Intent(MediaService.CONTROL_AUDIO);
 	    			 pauseIntent.putExtra("controlAudio", KeyEvent.KEYCODE_MEDIA_PAUSE/*127*/);
 	    			 context.sendBroadcast(pauseIntent);
 	    			 LogUtils.e("sendBroadcast--KEYCODE_MEDIA_PAUSE");
                	  
                	  break;
	 				 
                 case KeyEvent.KEYCODE_MEDIA_NEXT:  
                     Intent nextIntent = new Intent(MediaService.CONTROL_AUDIO);
 	    			 nextIntent.putExtra("controlAudio", KeyEvent.KEYCODE_MEDIA_NEXT/*87*/);
 	    			 context.sendBroadcast(nextIntent);
 	    			 LogUtils.e("sendBroadcast--KEYCODE_MEDIA_NEXT");
                     break;  
                 }  
             }  
         }  
         
	}
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			try {
				// Codes: 1 toggles play/pause, 2 next, 3 previous, 4 pause, 5 play; any other
				// value does nothing. Any exception from the listener, including a
				// NullPointerException when none has been set, is caught and printed.
				if(msg.what == 1){
					headsetListener.playOrPause();
				}else if(msg.what == 2){
					headsetListener.playNext();
				}else if(msg.what == 3){
					headsetListener.playPrevious();
				}else if(msg.what == 4){
					headsetListener.receiverPause();
				}else if(msg.what == 5){
					headsetListener.receiverPlay();
				}
					
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	
	public void setOnHeadsetListener(onHeadsetListener listener){
		headsetListener = listener;
	}

}
