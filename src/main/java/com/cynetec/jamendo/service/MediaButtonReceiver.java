/*
 * Turns media-button broadcasts into playback commands on the application's shared player engine.
 * Next, previous and stop act only while the engine is playing, while play/pause and the headset
 * hook toggle between pausing and playing.
 */
package com.cynetec.jamendo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.fenvarex.tingshu.MOWTingShuApplication;
import com.cynetec.jamendo.media.PlayerEngine;

public class MediaButtonReceiver extends BroadcastReceiver {  
    private static String TAG = "MediaButtonReceiver";  
    @Override  
    public void onReceive(Context context, Intent intent) {  
        // The engine is fetched before the action is checked and may be null, so every command
        // below tests it first.
        PlayerEngine pe= MOWTingShuApplication.getInstance().getPlayerEngineInterface();
        String intentAction = intent.getAction();  
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT); 
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {  
            int keyCode = keyEvent.getKeyCode();  
            int keyAction = keyEvent.getAction();  
            // Matching only ACTION_UP means a single press and release sends one command rather
            // than two.
            if(KeyEvent.KEYCODE_MEDIA_NEXT == keyCode && keyAction == KeyEvent.ACTION_UP){  
            	if(pe!=null && pe.isPlaying())
            	{
            		pe.next();
            	}
            }  
            // When nothing is playing, including when paused or stopped, this starts playback
            // instead of pausing.
            if(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode && keyAction == KeyEvent.ACTION_UP){  
            	if(pe!=null && pe.isPlaying())
            	{
            		pe.pause();
            	}else if(pe!=null){
            		pe.play();
            	}
            }  
            // The headset hook toggles the same way as the play/pause key.
            if(KeyEvent.KEYCODE_HEADSETHOOK == keyCode && keyAction == KeyEvent.ACTION_UP){  
            	if(pe!=null && pe.isPlaying())
            	{
            		pe.pause();
            	}else if(pe!=null){
            		pe.play();
            	}
            }  
            // While paused, previous is ignored.
            if(KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode && keyAction == KeyEvent.ACTION_UP){  
            	if(pe!=null && pe.isPlaying())
            	{
            		pe.prev();
            	}
            }  
            if(KeyEvent.KEYCODE_MEDIA_STOP == keyCode && keyAction == KeyEvent.ACTION_UP){  
            	if(pe!=null && pe.isPlaying())
            	{
            		pe.stop();
            	}
            }  
        }  
        else if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        {
        }
    }  
  
}
