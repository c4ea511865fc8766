/*
 * Checks the subject detail screen for seeded subject 1, with a session for user 2 built by Gson
 * so no login request is needed. The one test reads the header and first album row, pages by
 * pulling up, opens an album by a real tap, adds and removes a favourite, and plays an album whose
 * playlist and chapter progress were saved beforehand. tearDown clears the session because AppData
 * is shared across tests.
 */
package com.fenvarex.tingshu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.fenvarex.tingshu.activity.ChaptersActivity;
import com.fenvarex.tingshu.activity.PlayerActivity;
import com.fenvarex.tingshu.activity.SubjectDetailActivity;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Session;
import com.fenvarex.tingshu.model.Subject;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A subject's albums: header, paging, opening, playing and favouring an album. */
@RunWith(RobolectricTestRunner.class)
public class SubjectDetailTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startBackend();
		// User id 2 matters: the backend records this user's favourites under the key "2".
		AppData.getInstance().session = new Gson().fromJson("{\"userId\":2}", Session.class);
	}

	@After
	public void tearDown() {
		server.stop();
		AppData.getInstance().session = null;
	}

	@Test
	public void subjectAlbumsPageOpenPlayAndFavour() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubjectDetailActivity.class);
		// The subject is built from the backend's own record, so the screen and the backend agree
		// on its data.
		intent.putExtra("subject", new Gson().fromJson(server.store.find("subjects", "subjectId", 1), Subject.class));
		// visible() lets the list lay out rows, so getChildAt returns views.
		SubjectDetailActivity activity = Robolectric.buildActivity(SubjectDetailActivity.class, intent).setup().visible().get();
		final ListView list = (ListView) activity.findViewById(R.id.xListView);
		// The count is 8 albums plus 3 entries that are not albums; the first album sits at
		// position 2, as the row lookups show.
		TestApp.waitFor(() -> list.getAdapter().getCount() == 8 + 3);
		TestApp.pass(20);
		assertEquals("英雄传奇", ((TextView) activity.findViewById(R.id.TextView_name)).getText().toString());
		// getChildAt takes an index among the shown rows, so the first visible position is
		// subtracted from the adapter position.
		View row = list.getChildAt(2 - list.getFirstVisiblePosition());
		assertEquals("三国演义", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
		assertEquals("共 32 回", ((TextView) row.findViewById(R.id.item_hui)).getText().toString());
		// Pulling up loads the next page, taking the albums from 8 to 10.
		AlbumsTest.pullUp(list);
		TestApp.waitFor(() -> list.getAdapter().getCount() == 10 + 3);

		// A click at position 1, which is not an album, starts nothing: the next start read below
		// is the chapters screen from the tap.
		list.performItemClick(null, 1, 1);
		// Scrolls so the second album's row, at position 3, is laid out for the tap.
		list.setSelection(3);
		TestApp.pass(20);
		// a finger's tap on a row, beside its buttons, opens the album
		float y = list.getChildAt(3 - list.getFirstVisiblePosition()).getTop() + 20;
		long t = SystemClock.uptimeMillis();
		// Down then up 50 ms later at one point is a tap; the 1000 ms pass lets the list deliver
		// the click it posts.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
		TestApp.pass(1000);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChaptersActivity.class.getName(), next.getComponent().getClassName());
		// Position 3 is the second album, id 2.
		assertEquals(2, ((Album) next.getParcelableExtra("album")).getAlbumId());

		list.setSelection(0);
		TestApp.pass(20);
		// Back at the top, the row at position 2 is album 1 again.
		row = list.getChildAt(2 - list.getFirstVisiblePosition());
		row.findViewById(R.id.imageButton_collection).performClick();
		TestApp.waitFor(() -> "专辑收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// The backend stores user 2's favourites as album ids; the button's picture switches to
		// the collected one.
		assertEquals("[1]", server.store.seed.getAsJsonObject("favouritesByUser").getAsJsonArray("2").toString());
		assertEquals(R.drawable.collection2_theme, shadowOf(((ImageButton) row.findViewById(R.id.imageButton_collection)).getDrawable()).getCreatedFromResId());
		row.findViewById(R.id.imageButton_collection).performClick();
		TestApp.waitFor(() -> "删除收藏专辑成功".equals(ShadowToast.getTextOfLatestToast()));
		// A second tap removes the favourite, leaving the list empty.
		assertEquals(0, server.store.seed.getAsJsonObject("favouritesByUser").getAsJsonArray("2").size());

		// the album was played before: its saved playlist resumes where it stopped
		Album album = new Gson().fromJson(server.store.find("albums", "albumId", 1), Album.class);
		// Tracks 101 and 102 of album 1, with the second selected, are saved under album key "1"
		// and track 102 is given 30 as its progress.
		Playlist saved = new Playlist();
		for (int id : new int[] { 101, 102 }) {
			Track track = new Track();
			track.setId(id);
			saved.addTrack(track, album);
		}
		saved.select(1);
		new DatabaseImpl(activity).savePlaylist(saved, "1");
		new DatabaseImpl(activity).saveChapterPlayHistory(102, 30);
		// Play takes the saved playlist instead of fetching chapters: the engine's selected track
		// is 102 at progress 30, and the player is opened.
		row.findViewById(R.id.imageButton_play).performClick();
		PlaylistEntry playing = MOWTingShuApplication.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack();
		assertEquals(102, playing.getTrack().getId());
		assertEquals(30, playing.getTrack().getProgress());
		assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		AlbumsTest.failedRefresh(list);
	}
}
