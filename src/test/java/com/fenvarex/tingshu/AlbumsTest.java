/*
 * Tests AlbumsActivity in its category mode (showArtist 0) and its artist mode (showArtist 1)
 * against a fresh BackendServer per test. The static helpers drive the pull-to-refresh ListView
 * with synthesized touch events. drag makes the gesture, pullUp loads the next page, and
 * failedRefresh checks that a refresh that cannot reach the backend still leaves the list
 * consistent and stops the header spinner. ChaptersTest reuses pullUp and failedRefresh on its
 * chapter list.
 */
package com.fenvarex.tingshu;

import static com.fenvarex.tingshu.ForumTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.fenvarex.tingshu.activity.AlbumsActivity;
import com.fenvarex.tingshu.activity.ChaptersActivity;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.model.Artist;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 听书馆's album lists: by category and by artist. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startBackend();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Pulls the list down by {@code dy} pixels (negative: up) as a finger does, from inside the list. */
	static void drag(ListView list, float dy) {
		// All events share downTime t and step 10 ms apart, ending with UP at t+120. The start y
		// stays inside the list. For example, a 400 px list gives y = 200; with dy = 600 the ten
		// moves go 260, 320 … 800, then UP at 800.
		long t = System.currentTimeMillis();
		float y = Math.min(300, list.getHeight() / 2f);
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y + dy * i / 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y + dy, 0));
	}

	/** Pulls the list down with the backend gone: the list hears that its rows were dropped before the reply, and the failure stops the header. */
	static void failedRefresh(ListView list) throws Exception {
		BackendServer.useProxy(1);
		// The pull-down refresh starts from the top of the list; the 20 ms pass lets the new
		// position lay out.
		list.setSelection(0);
		TestApp.pass(20);
		drag(list, 600);
		View spinner = list.findViewById(R.id.xlistview_header_progressbar);
		// The header spinner must show right after the drag.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// Lets the list's 2 s delay pass before checking the adapter and the header.
		TestApp.pass(2000);
		assertEquals(list.getAdapter().getCount(), list.getCount()); // else a touch or scroll asks for rows that are gone
		TestApp.waitFor(() -> {
			list.computeScroll(); // a frame of the header's scroll, which shows its state
			return spinner.getVisibility() != View.VISIBLE;
		});
	}

	/** Scrolls to the end of the list and pulls it up; lets the list's 2 s delay pass. */
	static void pullUp(ListView list) {
		// Jumps near the last rows so the upward drag reaches the end of the list.
		list.setSelection(list.getCount() - 2);
		TestApp.pass(20);
		drag(list, -600);
		TestApp.pass(2000);
	}

	@Test
	public void categoryListPagesRefreshesMarksFavouritesAndOpensAnAlbum() throws Exception {
		Album favourite = new Album();
		favourite.setAlbumId(5);
		// Album 5 is stored as a favourite before the screen opens, so the list can mark it; row 1
		// must stay unmarked.
		new DatabaseImpl(RuntimeEnvironment.getApplication()).addToFavoritesAlbum(favourite);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumsActivity.class);
		// Category mode: the title reads "全部" and the artist panel is gone.
		intent.putExtra("showArtist", 0);
		intent.putExtra("albumType", 1);
		intent.putExtra("contentType", 0);
		AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().visible().get();
		final ListView list = (ListView) activity.findViewById(R.id.xListView);
		assertEquals("全部", ((TextView) activity.findViewById(R.id.textView_name)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.RelativeLayout_artist).getVisibility());
		TestApp.waitFor(() -> rows(list) == 8);
		View row = list.getAdapter().getView(5, null, list);
		assertEquals("杨家将", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
		assertEquals("共 2 回", ((TextView) row.findViewById(R.id.item_hui)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_yishoucang).getVisibility());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.item_yishoucang).getVisibility());

		// The first page has 8 rows and the next page adds 7, giving 15. A further pull adds none,
		// so the list stays at 15.
		pullUp(list);
		TestApp.waitFor(() -> rows(list) == 15);
		pullUp(list);
		assertEquals(15, rows(list));

		// A pull-down refresh replaces the paged rows, bringing the count back to the first page's
		// 8.
		list.setSelection(0);
		TestApp.pass(20);
		drag(list, 600);
		TestApp.pass(2000);
		TestApp.waitFor(() -> rows(list) == 8);

		// Opening a row starts ChaptersActivity with that row's Album as a Parcelable extra.
		list.performItemClick(null, 2, 2);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChaptersActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("隋唐演义", ((Album) next.getParcelableExtra("album")).getAlbumName());
		// Run last, because it cuts the list off from the backend.
		failedRefresh(list);
	}

	@Test
	public void artistListShowsTheArtistAndExpandsTheResume() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumsActivity.class);
		intent.putExtra("showArtist", 1);
		// Artist mode takes the Artist, built from store row 9, as an extra; its name, album count
		// and resume fill the panel.
		intent.putExtra("artist", new Gson().fromJson(server.store.find("artists", "artistId", 9), Artist.class));
		AlbumsActivity activity = Robolectric.buildActivity(AlbumsActivity.class, intent).setup().visible().get();
		final ListView list = (ListView) activity.findViewById(R.id.xListView);
		TestApp.waitFor(() -> rows(list) == 2);
		TestApp.pass(20);
		assertTrue(list.getHeight() > 0);
		assertEquals("楚乐乐", ((TextView) activity.findViewById(R.id.textView_name)).getText().toString());
		assertEquals("专辑列表（共2部）", ((TextView) activity.findViewById(R.id.textView_count)).getText().toString());
		assertEquals("5.7万", ((TextView) activity.findViewById(R.id.item_download)).getText().toString());
		// Position 0 of the adapter is the list header, so position 2 is the second of the two
		// albums.
		assertEquals("笑话连篇", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.item_title)).getText().toString());
		TextView resume = (TextView) activity.findViewById(R.id.textView_artist);
		assertEquals("单口相声演员。", resume.getText().toString());
		// Expanding lifts the line limit to Integer.MAX_VALUE and hides the expand button.
		activity.findViewById(R.id.imageButton_zhankai).performClick();
		assertEquals(Integer.MAX_VALUE, resume.getMaxLines());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButton_zhankai).getVisibility());
		// Passes 100 ms on each poll until the artist picture has loaded.
		TestApp.waitFor(() -> {
			TestApp.pass(100);
			return ((android.widget.ImageView) activity.findViewById(R.id.imageView_artist)).getDrawable() != null;
		});
	}
}
