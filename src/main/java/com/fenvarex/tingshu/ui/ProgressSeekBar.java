/*
 * Draws the bar's progress, read as seconds, as an m:ss label inside a translucent rounded box
 * centred on the thumb, and can limit this to while a finger is on the bar. The setters only store
 * a value and invalidate, so onDraw uses the new values on the next frame. onTouchEvent records
 * whether a touch is under way before handing the event to SeekBar, and onDraw reads that flag
 * when hiding is on.
 */
package com.fenvarex.tingshu.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** A SeekBar that shows its progress (seconds) as m:ss in a box over the thumb. */
public class ProgressSeekBar extends SeekBar {
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mBox = new RectF();
	private int mPadLeft, mPadTop, mPadRight, mPadBottom, mImageX, mImageY, mTextX, mTextY;
	private boolean mHide, mTracking;

	public ProgressSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// Black with 0x99 alpha, so the track shows through the box.
		mBoxPaint.setColor(0x99000000);
	}

	/** Text size in sp. */
	public void setTextSize(int size) {
		// scaledDensity converts sp to pixels and follows the user's font-size setting; 12 sp at a
		// scaledDensity of 3 gives 36 px.
		mTextPaint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
		invalidate();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

	/** Space between the text and the edges of its box. */
	public void setMyPadding(int left, int top, int right, int bottom) {
		mPadLeft = left;
		mPadTop = top;
		mPadRight = right;
		mPadBottom = bottom;
		invalidate();
	}

	/** Offset of the box from the thumb's centre. */
	public void setImagePadding(int x, int y) {
		mImageX = x;
		mImageY = y;
		invalidate();
	}

	/** Offset of the text inside its box. */
	public void setTextPadding(int x, int y) {
		mTextX = x;
		mTextY = y;
		invalidate();
	}

	/** When true the box shows only while the thumb is dragged. */
	public void setIshide(boolean hide) {
		mHide = hide;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Every action except up and cancel counts as tracking, DOWN and MOVE included, so the box
		// appears at touch-down and goes when the finger lifts.
		mTracking = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		invalidate();
		return super.onTouchEvent(event);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no thumb there is no position to anchor the box to.
		if ((mHide && !mTracking) || getThumb() == null) {
			return;
		}
		int seconds = getProgress();
		// Minutes are neither padded nor wrapped into hours: 125 gives "2:05" and 3725 gives
		// "62:05".
		String text = seconds / 60 + ":" + String.format("%02d", seconds % 60);
		Rect thumb = getThumb().getBounds();
		// Thumb bounds are in track coordinates, so the view's left padding is added and the thumb
		// offset taken off to reach view coordinates.
		float cx = getPaddingLeft() - getThumbOffset() + thumb.centerX() + mImageX;
		float cy = getPaddingTop() + thumb.centerY() + mImageY;
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		float halfWidth = mTextPaint.measureText(text) / 2, halfHeight = (fm.descent - fm.ascent) / 2;
		// The box spans the measured text plus each side's padding around the centre point.
		mBox.set(cx - halfWidth - mPadLeft, cy - halfHeight - mPadTop, cx + halfWidth + mPadRight, cy + halfHeight + mPadBottom);
		canvas.drawRoundRect(mBox, 4, 4, mBoxPaint);
		// drawText places text by its baseline, so subtracting the midpoint of ascent and descent
		// puts the text's vertical middle on cy.
		canvas.drawText(text, cx + mTextX, cy - (fm.ascent + fm.descent) / 2 + mTextY, mTextPaint);
	}
}
