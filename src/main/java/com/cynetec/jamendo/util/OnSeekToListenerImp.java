/*
 * A touch listener that is also its own delayed task. ACTION_DOWN schedules run, which sets
 * mSeeking and reposts itself. ACTION_UP cancels it and, if run never fired, treats the touch as a
 * tap. Everything runs on the main looper, so mSeeking needs no locking.
 */
package com.cynetec.jamendo.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.cynetec.jamendo.media.PlayerEngine;

/**
 * For the next/previous buttons: a tap changes the chapter; holding the button seeks 10 s
 * forward or back every 300 ms, starting after 500 ms.
 */
public class OnSeekToListenerImp implements View.OnTouchListener, Runnable {

	private final PlayerEngine mEngine;
	private final SeekToMode mMode;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSeeking;

	public OnSeekToListenerImp(Activity activity, PlayerEngine engine, SeekToMode mode) {
		mEngine = engine;
		mMode = mode;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reset here so that a hold from an earlier touch does not suppress this tap.
			mSeeking = false;
			mHandler.postDelayed(this, 500);
			break;
		case MotionEvent.ACTION_UP:
			mHandler.removeCallbacks(this);
			if (!mSeeking) {
				if (mMode == SeekToMode.EForward) {
					mEngine.next();
				} else {
					mEngine.prev();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(this);
			break;
		}
		// Returning false leaves the event to the view's own handling.
		return false;
	}

	@Override
	public void run() {
		mSeeking = true;
		int step = mMode == SeekToMode.EForward ? 10000 : -10000;
		// The position is clamped at 0: rewinding from 4000 gives max(0, -6000) = 0.
		mEngine.seekTo(Math.max(0, mEngine.getPosition() + step));
		mHandler.postDelayed(this, 300);
	}
}
