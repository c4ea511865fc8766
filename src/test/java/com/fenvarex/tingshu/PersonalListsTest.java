/*
 * Robolectric tests of the per-user lists: the sleep timer, play history and favourite albums.
 * setUp starts the backend through PlayerTest.start and seeds AppData's userSettings from JSON,
 * with setting type 1 at 30 (shown ticked as 30分钟) and type 2 at 1. list, row and rows apply
 * ForumTest's adapter helpers to an activity's xListView and are shared with DownloadTest; ticked
 * tells whether a timer row's imageView_current is visible. Tests seed the backend with
 * PlayerTest.call, check server.store.seed after each change, and move the clock with TestApp.pass
 * to reach timers and delayed reloads.
 */
package com.fenvarex.tingshu;

import static com.fenvarex.tingshu.PlayerTest.call;
import static com.fenvarex.tingshu.PlayerTest.engine;
import static com.fenvarex.tingshu.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenvarex.tingshu.activity.ChapterPlayHistoryActivity;
import com.fenvarex.tingshu.activity.ChaptersActivity;
import com.fenvarex.tingshu.activity.CollectionChaptersActivity;
import com.fenvarex.tingshu.activity.PlayerActivity;
import com.fenvarex.tingshu.activity.TimingActivity;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.GetCollectionChapters;
import com.cynetec.jamendo.api.Album;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalListsTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = PlayerTest.start();
		// GetCollectionChapters serves as the Gson target because it offers getUserSettings for
		// this userSettings array.
		AppData.getInstance().userSettings = new Gson().fromJson("{\"userSettings\":[{\"mowsettingType\":1,\"mowsettingValue\":30},{\"mowsettingType\":2,\"mowsettingValue\":1}]}",
				GetCollectionChapters.class).getUserSettings();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static ListView list(android.app.Activity a) {
		return (ListView) a.findViewById(R.id.xListView);
	}

	static View row(android.app.Activity a, int index) {
		return ForumTest.row(list(a), index);
	}

	static int rows(android.app.Activity a) {
		return ForumTest.rows(list(a));
	}

	static boolean ticked(TimingActivity timing, int index) {
		return row(timing, index).findViewById(R.id.imageView_current).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aTimerChoiceIsSavedAndStopsPlayback() throws Exception {
		PlayerTest.play(1, 0);
		TimingActivity timing = Robolectric.buildActivity(TimingActivity.class).setup().get();
		// There are seven choices; row 3 reads 30分钟 and is ticked, matching the seeded type-1
		// value of 30.
		assertEquals(7, rows(timing));
		assertEquals("30分钟", text(row(timing, 3), R.id.item_title));
		assertTrue(ticked(timing, 3));

		// Position 2 is row index 1 plus one header; choosing it stores 15 as the user's first
		// setting on the backend.
		list(timing).performItemClick(null, 2, 0);
		TestApp.waitFor(() -> "更新设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ticked(timing, 1));
		assertFalse(ticked(timing, 3));
		assertEquals(15, server.store.seed.getAsJsonObject("settingsByUser").getAsJsonArray("1").get(0).getAsJsonObject().get("mowsettingValue").getAsInt());

		TestApp.pass(10 * 60000);
		Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW)).setup(); // sets the same timer again: it keeps counting
		// The clock reaches 10 + 5 minutes minus 1 s, which is 899000 ms after the choice, and
		// playback is still running; at 901000 ms it has stopped, so the 15 minutes count from the
		// choice.
		TestApp.pass(5 * 60000 - 1000);
		assertTrue(engine().isPlaying());
		TestApp.pass(2000);
		assertFalse(engine().isPlaying());
	}

	@Test
	public void noTimerKeepsPlaying() throws Exception {
		PlayerTest.play(1, 0);
		TimingActivity timing = Robolectric.buildActivity(TimingActivity.class).setup().get();
		// Position 1 is row index 0, the first choice, and playback continues past the seeded 30
		// minutes.
		list(timing).performItemClick(null, 1, 0);
		TestApp.waitFor(() -> "更新设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ticked(timing, 0));
		TestApp.pass(31 * 60000);
		assertTrue(engine().isPlaying());
	}

	@Test
	public void historyListsManagesAndResumesPlayedChapters() throws Exception {
		// The second chapter plays for 5 s and pauses, then 第1回 plays for 2 s, so both chapters
		// have history entries.
		PlayerActivity player = PlayerTest.play(3, 1);
		TestApp.pass(5000);
		engine().pause();
		engine().prev();
		TestApp.waitFor(() -> "第1回".equals(text(player, R.id.SongTextView)) && engine().getPosition() > 0);
		TestApp.pass(2000);

		ChapterPlayHistoryActivity history = Robolectric.buildActivity(ChapterPlayHistoryActivity.class).setup().get();
		TestApp.waitFor(() -> rows(history) == 2);
		View second = row(history, 1);
		assertEquals("第2回", text(second, R.id.item_title));
		assertEquals("七侠五义-王福山", text(second, R.id.textView_album));
		// The resume point shows the 5 seconds that 第2回 had played.
		assertEquals("播放至：00:05", text(second, R.id.textView_playhistory));
		assertEquals("刚刚", text(second, R.id.textView_timer));

		list(history).performItemClick(second, 2, 0);
		assertEquals(PlayerActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
		TestApp.waitFor(() -> engine().isPlaying() && engine().getPosition() > 0);
		assertEquals(302, engine().getPlaylist().getSelectedTrack().getTrack().getId());
		// Playback resumes at or past 5000 ms, the saved progress.
		assertTrue(engine().getPosition() >= 5000);
		// Wait for the reports of leaving 第1回 and of starting 第2回 before deleting them.
		TestApp.waitFor(() -> server.store.seed.getAsJsonObject("historyByUser").get("1").toString().matches(".*\"chapterId\":301,\"playingProgress\":2.*302.*"));

		// Edit mode shows the bottom bar and a checkbox on each row.
		history.findViewById(R.id.Button_edit).performClick();
		assertEquals(View.VISIBLE, history.findViewById(R.id.linearLayout_bottom).getVisibility());
		View first = row(history, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.checkbox_current).getVisibility());
		((CheckBox) first.findViewById(R.id.checkbox_current)).setChecked(true);
		history.findViewById(R.id.button_delete).performClick();
		TestApp.waitFor(() -> "删除播放历史成功".equals(ShadowToast.getTextOfLatestToast()));
		TestApp.pass(2000);
		// After the delete the list reloads to one row, but only once the clock has moved.
		TestApp.waitFor(() -> rows(history) == 1);

		// The toast text is not checked here; counting before the clicks makes the wait detect any
		// new toast.
		int toasts = ShadowToast.shownToastCount();
		history.findViewById(R.id.button_selectall).performClick();
		history.findViewById(R.id.button_delete).performClick();
		TestApp.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		// Select-all followed by delete empties the user's stored history.
		assertEquals(0, server.store.seed.getAsJsonObject("historyByUser").getAsJsonArray("1").size());
		TestApp.pass(2000);
		TestApp.waitFor(() -> rows(history) == 0);
	}

	@Test
	public void historyPagesAndPlaysAChapterNotPlayedHere() throws Exception {
		// Nine entries for chapters 101 to 109 with progress id - 100; for example, 107 gets 7,
		// which later resumes at 7000 ms or more.
		for (int id = 101; id <= 109; id++)
			call("AddChapterPlayHistory?userId=1&chapterId=" + id + "&playingProgress=" + (id - 100));
		ChapterPlayHistoryActivity history = Robolectric.buildActivity(ChapterPlayHistoryActivity.class).setup().get();
		// The first page holds 8 entries, newest first (第9回); the footer brings the ninth and then
		// hides.
		TestApp.waitFor(() -> rows(history) == 8);
		assertEquals("第9回", text(row(history, 0), R.id.item_title));
		history.findViewById(R.id.xlistview_footer_content).performClick();
		TestApp.pass(2000);
		TestApp.waitFor(() -> rows(history) == 9);
		assertEquals(View.GONE, history.findViewById(R.id.xlistview_footer_content).getVisibility());

		// Position 3 is row index 2, chapter 107. The player is requested asynchronously, hence
		// the wait before building it.
		list(history).performItemClick(row(history, 2), 3, 0);
		TestApp.waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
		Robolectric.buildActivity(PlayerActivity.class, shadowOf(history).getNextStartedActivity()).setup();
		TestApp.waitFor(() -> engine().isPlaying() && engine().getPosition() > 0);
		assertEquals(107, engine().getPlaylist().getSelectedTrack().getTrack().getId());
		assertTrue(engine().getPosition() >= 7000);
		AlbumsTest.failedRefresh(list(history));
	}

	@Test
	public void favouritesPageManageAndOpenAlbums() throws Exception {
		// Nine favourites, albums 3 to 11, so the first page of 8 leaves one for load-more.
		for (int id = 3; id <= 11; id++)
			call("AddCollection?userId=1&albumId=" + id);
		CollectionChaptersActivity favourites = Robolectric.buildActivity(CollectionChaptersActivity.class).setup().get();
		TestApp.waitFor(() -> rows(favourites) == 8);
		View first = row(favourites, 0);
		assertEquals("七侠五义", text(first, R.id.item_title));
		assertEquals("王福山", text(first, R.id.item_artist));
		assertEquals("共 2 回", text(first, R.id.item_hui));
		favourites.findViewById(R.id.xlistview_footer_content).performClick();
		TestApp.pass(2000);
		TestApp.waitFor(() -> rows(favourites) == 9);
		assertEquals(View.GONE, favourites.findViewById(R.id.xlistview_footer_content).getVisibility());

		// Position 1 is row index 0, album 3, which opens ChaptersActivity with that album.
		list(favourites).performItemClick(first, 1, 0);
		Intent open = shadowOf(favourites).getNextStartedActivity();
		assertEquals(ChaptersActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(3, ((Album) open.getParcelableExtra("album")).getAlbumId());

		favourites.findViewById(R.id.Button_edit).performClick();
		// Edit mode relabels the button 取消.
		assertEquals("取消", text(favourites, R.id.Button_edit));
		((CheckBox) first.findViewById(R.id.checkbox_current)).setChecked(true);
		// The same row view shown again for another album must not untick the first.
		list(favourites).getAdapter().getView(2, first, list(favourites));
		favourites.findViewById(R.id.button_delete).performClick();
		TestApp.waitFor(() -> "删除收藏专辑成功".equals(ShadowToast.getTextOfLatestToast()));
		// Only album 3 leaves the stored list, which shows that the reused row view kept its tick.
		assertEquals("[4,5,6,7,8,9,10,11]", server.store.seed.getAsJsonObject("favouritesByUser").get("1").toString());
		TestApp.pass(2000);
		// After the reload the first page holds 8 again and now starts with album 4's title.
		TestApp.waitFor(() -> rows(favourites) == 8);
		assertEquals("包公案", text(row(favourites, 0), R.id.item_title));
		AlbumsTest.failedRefresh(list(favourites));
	}
}
