package com.cynetec.jamendo.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

/**
 * Keeps the app running for playback; action "Init" routes the media buttons to
 * MediaButtonReceiver, which drives the application's player engine.
 */
public class PlayerService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "Init".equals(intent.getAction())) {
			((AudioManager) getSystemService(AUDIO_SERVICE))
					.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
