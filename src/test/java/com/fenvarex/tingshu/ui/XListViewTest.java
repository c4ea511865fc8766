/*
 * Drives an XListView under Robolectric, inside a real activity layout, with made-up touch
 * gestures and checks which listener callbacks fire. setUp gives the list one extra header, three
 * rows, a refresh/load-more listener and an item-click listener. All of these listeners append to
 * calls, so each test asserts on the order of the recorded strings. touch() turns a list position
 * into a press on that row, an optional five-step drag, and a release.
 */
package com.fenvarex.tingshu.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pulls and taps on the list that pages the screens: what reaches the screen's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {
	private XListView list;
	/**
	 * Each callback appends one string here, so a single toString() checks both which callbacks
	 * fired and in what order. JUnit makes a fresh instance for each test, so the list starts
	 * empty.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.activity_subjectdetail);
		list = (XListView) activity.findViewById(R.id.xListView);
		// The list already has a header of its own, so after this one the rows sit at positions 2
		// to 4 and the footer at 5. The positions passed to touch() in the tests count on that.
		list.addHeaderView(new TextView(activity));
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c" }));
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				calls.add("refresh");
			}

			public void onLoadMore() {
				calls.add("more");
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				calls.add("item " + position);
			}
		});
		list.setPullLoadEnable(true);
		// Runs the tasks waiting on the main looper, so the rows are laid out before touch() looks
		// them up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger going down on the row at {@code position}, moved by {@code dy}, and lifted. */
	private void touch(int position, int dy) {
		// getChildAt counts only the children on screen, so the adapter position is shifted by the
		// first visible one. A position that is off screen gives null, and the next line throws.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// With dy 0 the moves are skipped and the gesture is a plain tap. Otherwise five moves, 10
		// ms apart, cover dy in equal integer steps; dy 20 gives 4, 8, 12, 16, 20.
		for (int i = 1; i <= 5 && dy != 0; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 10, y + dy * i / 5, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, y + dy, 0));
		TestApp.pass(1000);
	}

	@Test
	public void ownHeaderComesFirstAndOnlyItemsAreClicked() {
		assertEquals(2, list.getHeaderViewsCount());
		// Position 0 is the list's own header: it carries no item and is disabled, so a tap there
		// cannot reach onItemClick.
		assertTrue(list.getItemAtPosition(0) == null && !list.getAdapter().isEnabled(0));
		touch(2, 0);
		// Position 5 lies past the two headers and three rows, so it is the footer. Tapping it
		// calls onLoadMore and not the item listener, which is why the log has no "item 5".
		touch(5, 0);
		assertEquals("[item 2, more]", calls.toString());
	}

	@Test
	public void aShortPullIsNoRefreshAndARefreshUnderWayIsNotStartedAgain() {
		// A 20-pixel pull is too short to start a refresh.
		touch(2, 20);
		assertTrue(calls.isEmpty());
		touch(2, 400);
		// This second long pull comes while the first refresh is still under way, so it adds
		// nothing to calls.
		touch(2, 400);
		assertEquals("[refresh]", calls.toString());
		// A pull starts a new refresh only after stopRefresh and the wait that follows it.
		list.stopRefresh();
		TestApp.pass(1000);
		touch(2, 400);
		assertEquals("[refresh, refresh]", calls.toString());
	}
}
