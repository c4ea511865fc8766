/*
 * Clips the normal ImageView drawing to the largest circle centred in the view.
 */
package com.fenvarex.tingshu.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView drawn as a circle. */
public class CircleImageView extends ImageView {
	private final Path mPath = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is the smaller half-side, so a 100×60 view gets a circle of radius 30.
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// Rebuilt on each draw, since the view's size may have changed.
		mPath.reset();
		mPath.addCircle(cx, cy, Math.min(cx, cy), Path.Direction.CW);
		// save and restore keep the clip from applying to anything drawn after the image.
		canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
