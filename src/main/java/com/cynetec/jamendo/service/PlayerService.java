/*
 * A long-lived service with no binding. A start with action "Init" registers MediaButtonReceiver
 * for the media buttons, and START_STICKY asks the system to recreate the service after it is
 * killed.
 */
package com.cynetec.jamendo.service;

import android.app.PendingIntent;
import android.app.Service;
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
		// A sticky restart delivers a null intent, so that restart does not register the receiver
		// again.
		if (intent != null && "Init".equals(intent.getAction())) {
			// mutable, so that the key event the system fills in reaches the receiver (Android 12 and later)
			Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(this, MediaButtonReceiver.class);
			((AudioManager) getSystemService(AUDIO_SERVICE))
					.registerMediaButtonEventReceiver(PendingIntent.getBroadcast(this, 0, button, PendingIntent.FLAG_MUTABLE));
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
