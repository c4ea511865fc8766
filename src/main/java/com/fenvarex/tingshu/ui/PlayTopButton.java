/*
 * An ImageButton that starts or stops its animation based on the player engine's playing state
 * when told to.
 */
package com.fenvarex.tingshu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;

/** The title bar button that leads to the player; it animates while something plays. */
public class PlayTopButton extends ImageButton {

	public PlayTopButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called whenever the play state may have changed; the button never checks it by
	 * itself.
	 */
	public void updateAnimState() {
		if (MOWTingShuApplication.getInstance().getPlayerEngineInterface().isPlaying()) {
			// Skips the start when an animation is already set, so repeated calls do not restart
			// it from the beginning.
			if (getAnimation() == null) {
				startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.playtop_anim));
			}
		} else {
			// Clears the animation, so the next call while playing starts it again.
			clearAnimation();
		}
	}
}
