/*
 * Adds a pull-down header that starts a refresh and a footer that loads more when it is pulled up
 * past a threshold or tapped. Touch moves change the header content's height or the footer's
 * bottom margin, divided by PULL_RATIO so the pull resists the finger. On release, thresholds
 * decide whether to notify the listener, and one Scroller animates the released part back;
 * mScrollingHeader tells computeScroll which part that is. The refreshing and loading flags stay
 * set until the caller calls stopRefresh or stopLoadMore, and while they are set a second
 * notification is blocked.
 */
package com.fenvarex.tingshu.ui;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.fenvarex.tingshu.R;

/**
 * A ListView with a pull-down refresh header (its one header row, added before any other) and
 * a load-more footer that is pulled up or tapped. Neither row delivers item clicks.
 */
public class XListView extends ListView {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Finger travel is divided by this, so a 90 px drag changes the header or footer by 50 px.
	 */
	private static final float PULL_RATIO = 1.8f;
	/**
	 * Footer bottom margin in pixels; past it, a release loads more and the hint reads ready.
	 */
	private static final int LOAD_MORE_DELTA = 50;

	private final Scroller mScroller;
	private final View mHeaderContent, mHeaderArrow, mHeaderProgress, mFooterContent, mFooterProgress;
	private final TextView mHeaderHint, mHeaderTime, mFooterHint;
	/**
	 * Full header height; a pulled height above it means a release will refresh.
	 */
	private final int mHeaderHeight;
	private IXListViewListener mListener;
	/**
	 * -1 means no DOWN has been seen yet, so a MOVE without one adds no delta.
	 */
	private float mLastY = -1;
	/**
	 * Tells computeScroll whether the Scroller's value is a header height or a footer margin; only
	 * one animation runs at a time.
	 */
	private boolean mScrollingHeader;
	private boolean mEnablePullRefresh = true, mPullRefreshing, mEnablePullLoad, mPullLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		View header = inflate(context, R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		// Pulling changes the content's own height, so the full height is read from its first
		// child, whose layout height must be a fixed pixel value.
		mHeaderHeight = ((ViewGroup) mHeaderContent).getChildAt(0).getLayoutParams().height;
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = header.findViewById(R.id.xlistview_header_progressbar);
		// False makes the header unselectable, so it gives no item clicks; it is added before any
		// other header, so it sits at position 0, which the pull check relies on.
		addHeaderView(header, null, false);

		View footer = inflate(context, R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Hidden until setPullLoadEnable(true).
		mFooterContent.setVisibility(GONE);
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? VISIBLE : GONE);
		if (enable) {
			// Reapplying the state keeps the spinner showing if a load is still running when the
			// footer reappears.
			setFooterState(mPullLoading);
		}
	}

	public void stopRefresh() {
		// Does nothing when no refresh is running; otherwise the header scrolls away.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(false);
		}
	}

	/** Shows when the list was last refreshed; time is in milliseconds. */
	public void setRefreshTime(String time) {
		// The string must hold a decimal count of milliseconds; anything else makes parseLong
		// throw NumberFormatException.
		mHeaderTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(time))));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates keep the delta free of the list's own scrolling.
			float deltaY = mLastY == -1 ? 0 : ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header is pulled when the top row is visible and either the header is already
			// open or the finger moves down; an open header also shrinks on upward moves.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RATIO));
				// Keeps the list pinned to its top while the header grows.
				setSelection(0);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& (getFooterMargin() > 0 || deltaY < 0)) {
				// Upward moves give a negative delta, so subtracting raises the margin; a 90 px
				// upward drag adds 50 px.
				setFooterMargin(getFooterMargin() - (int) (deltaY / PULL_RATIO));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getHeaderHeight() > 0) {
				// A refresh starts only when released past full height with no refresh already
				// running.
				if (mEnablePullRefresh && !mPullRefreshing && getHeaderHeight() > mHeaderHeight) {
					mPullRefreshing = true;
					setHeaderState();
					if (mListener != null) {
						mListener.onRefresh();
					}
				}
				// Runs in both cases: the header animates to full height while refreshing,
				// otherwise to zero.
				resetHeaderHeight();
			}
			if (getFooterMargin() > 0) {
				// A margin of 60 passes the threshold of 50 and starts loading; a margin of 40
				// only springs back.
				if (getFooterMargin() > LOAD_MORE_DELTA) {
					startLoadMore();
				}
				mScrollingHeader = false;
				// Animates the margin from its current value to zero over 400 ms.
				mScroller.startScroll(0, getFooterMargin(), 0, -getFooterMargin(), 400);
				invalidate();
			}
			break;
		}
		// Always passed on, so ordinary list scrolling and clicks still work.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation ends, which stops the
		// postInvalidate loop.
		if (mScroller.computeScrollOffset()) {
			if (mScrollingHeader) {
				setHeaderHeight(mScroller.getCurrY());
			} else {
				setFooterMargin(mScroller.getCurrY());
			}
			postInvalidate();
		}
		super.computeScroll();
	}

	private void startLoadMore() {
		// Blocks a second load while one is running, whether it came from a pull or a tap.
		if (mEnablePullLoad && !mPullLoading) {
			mPullLoading = true;
			setFooterState(true);
			if (mListener != null) {
				mListener.onLoadMore();
			}
		}
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Negative heights are clamped to zero, so an upward drag stops at a closed header.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
		// The arrow and hint are updated on every height change.
		setHeaderState();
	}

	/** Scrolls the header back: to its full height while refreshing, else away. */
	private void resetHeaderHeight() {
		int height = getHeaderHeight();
		int target = mPullRefreshing ? mHeaderHeight : 0;
		// There is nothing to animate when the header is closed, or when refreshing and already at
		// or below full height, so only the hint and arrow are updated.
		if (height == 0 || (mPullRefreshing && height <= mHeaderHeight)) {
			setHeaderState();
			return;
		}
		mScrollingHeader = true;
		mScroller.startScroll(0, height, 0, target - height, 400);
		invalidate();
	}

	private void setHeaderState() {
		// Pulled beyond full height; the arrow turns 180 degrees to show that releasing will
		// refresh.
		boolean ready = getHeaderHeight() > mHeaderHeight;
		mHeaderProgress.setVisibility(mPullRefreshing ? VISIBLE : INVISIBLE);
		mHeaderArrow.setVisibility(mPullRefreshing ? INVISIBLE : VISIBLE);
		mHeaderArrow.setRotation(ready ? 180 : 0);
		mHeaderHint.setText(mPullRefreshing ? R.string.xlistview_header_hint_loading
				: ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	private int getFooterMargin() {
		return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.bottomMargin = Math.max(margin, 0);
		mFooterContent.setLayoutParams(lp);
		// While loading, the hint is hidden and its text is left alone.
		if (!mPullLoading) {
			mFooterHint.setText(lp.bottomMargin > LOAD_MORE_DELTA ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}

	private void setFooterState(boolean loading) {
		mFooterProgress.setVisibility(loading ? VISIBLE : INVISIBLE);
		mFooterHint.setVisibility(loading ? INVISIBLE : VISIBLE);
		// Back to the normal hint; setFooterMargin switches it to ready while the footer is
		// pulled.
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}
}
