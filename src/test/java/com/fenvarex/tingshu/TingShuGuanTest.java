/*
 * Tests the 听书馆 tab of the main screen and its four pages against the backend's seed data:
 * switching pages by swipe and label, search, each page's index and what its buttons open, playing
 * from the specialty list, pull-to-refresh, paging by the footer, and behaviour with no backend.
 * Every test goes through start, which builds the main screen and reaches the pages through
 * TestApp.ChildActivities: the tab's group at id "2", then each page by its class's simple name.
 * drag fakes finger gestures, texts joins row labels, and bannerMovesOn checks the advert banner
 * and its dots. tearDown pauses main unconditionally, so every test must call start.
 */
package com.fenvarex.tingshu;

import static com.fenvarex.tingshu.ForumTest.row;
import static com.fenvarex.tingshu.ForumTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.db.Database;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.cynetec.jamendo.media.PlayerEngine;
import com.fenvarex.tingshu.activity.AlbumsActivity;
import com.fenvarex.tingshu.activity.ChaptersActivity;
import com.fenvarex.tingshu.activity.MainActivity;
import com.fenvarex.tingshu.activity.PlayerActivity;
import com.fenvarex.tingshu.activity.SearchActivity;
import com.fenvarex.tingshu.activity.SubjectDetailActivity;
import com.fenvarex.tingshu.activity.TingShuGuanActivity;
import com.fenvarex.tingshu.activity.TingShuGuanActivity_PingShu;
import com.fenvarex.tingshu.activity.TingShuGuanActivity_Subject;
import com.fenvarex.tingshu.activity.TingShuGuanActivity_XiangSheng;
import com.fenvarex.tingshu.activity.TingShuGuanActivity_YiShuJia;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Artist;
import com.fenvarex.tingshu.model.Subject;
import com.fenvarex.tingshu.ui.XListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TingShuGuanTest {
	private BackendServer server;
	private Application app;
	private ActivityController<MainActivity> main;
	/**
	 * Set by start: the group activity holding the four pages and their ViewPager.
	 */
	private TingShuGuanActivity tingShuGuan;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startBackend();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		MOWTingShuApplication.getInstance().getPlayerEngineInterface().stop();
		main.pause().stop().destroy();
		server.stop();
	}

	/** Opens the main screen, whose 听书馆 tab starts its four pages; returns the page asked for. */
	private <T extends Activity> T start(Class<T> page) {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		tingShuGuan = (TingShuGuanActivity) main.get().getLocalActivityManager().getActivity("2");
		// Returns null if no page was started under that class's simple name.
		return page.cast(tingShuGuan.getLocalActivityManager().getActivity(page.getSimpleName()));
	}

	private Intent next(Class<?> expected) {
		// Consumes the start it checks, so each call reads the next one.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private static String texts(ViewGroup group, int id) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++)
			s.append(i > 0 ? " " : "").append(((TextView) group.getChildAt(i).findViewById(id)).getText());
		return s.toString();
	}

	/** A finger drag across the laid-out view by (dx, dy) times its size, from below its middle (down) or near its bottom (sideways): clear of the banner. */
	private static void drag(View v, float dx, float dy) {
		// Lets pending layout and posts run first, so width and height are read after layout.
		TestApp.pass(100);
		// Fractions become pixels: -0.6 on a view 480 wide is a 288 px drag to the left.
		dx *= v.getWidth();
		dy *= v.getHeight();
		long t = SystemClock.uptimeMillis();
		// Downward drags start at 60% of the height, all others 10 px above the bottom, so
		// sideways swipes miss the banner.
		float x = v.getWidth() / 2f, y = dy > 0 ? v.getHeight() * 0.6f : v.getHeight() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten evenly spaced moves 20 ms apart, then the up at 220 ms at the full offset, so the
		// views see a drag with a speed rather than a jump.
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** The banner moves on from its middle one ad at a time, and the lit dot is the shown ad's. */
	private static void bannerMovesOn(Activity page) throws Exception {
		ViewPager banner = (ViewPager) page.findViewById(R.id.home_leminhui);
		ViewGroup dots = (ViewGroup) page.findViewById(R.id.PhviewGroup);
		// Three dots for three ads.
		assertEquals(3, dots.getChildCount());
		// The banner starts from a large middle item and moves on by itself; waiting for an item
		// above 300 waits for at least one automatic move.
		TestApp.waitFor(() -> banner.getCurrentItem() > 3 * 100);
		for (int i = 0; i < 3; i++)
			assertEquals(i == banner.getCurrentItem() % 3, dots.getChildAt(i).getBackground().getConstantState() == page.getResources().getDrawable(R.drawable.page_indicator_focused).getConstantState());
	}

	@Test
	public void pagesSwitchBySwipeAndByLabelAndTheSearchBoxOpensSearch() {
		start(TingShuGuanActivity_PingShu.class);
		ViewPager pager = (ViewPager) tingShuGuan.findViewById(R.id.viewpage);
		// The page puts its ViewPager in AppData, where other code can reach it.
		assertSame(pager, AppData.getInstance().viewPager);
		assertEquals(0, pager.getCurrentItem());
		// A swipe left over 60% of the width moves to the second page.
		drag(pager, -0.6f, 0);
		assertEquals(1, pager.getCurrentItem());
		// The labels jump straight to their pages: the fourth label to page 3, the first back to
		// page 0.
		tingShuGuan.findViewById(R.id.text4).performClick();
		assertEquals(3, pager.getCurrentItem());
		tingShuGuan.findViewById(R.id.text1).performClick();
		assertEquals(0, pager.getCurrentItem());

		((EditText) tingShuGuan.findViewById(R.id.editText_search)).setText("三国");
		tingShuGuan.findViewById(R.id.button_search).performClick();
		// The typed text goes to the search screen as the MOWSearch extra.
		assertEquals("三国", next(SearchActivity.class).getStringExtra("MOWSearch"));
	}

	@Test
	public void pingShuShowsItsIndexAndOpensWhatIsTapped() throws Exception {
		TingShuGuanActivity_PingShu page = start(TingShuGuanActivity_PingShu.class);
		ViewGroup hot02 = (ViewGroup) page.findViewById(R.id.LinearLayout_hot02), specialty = (ViewGroup) page.findViewById(R.id.LinearLayout_specialty);
		TestApp.waitFor(() -> hot02.getChildCount() > 0);
		// The progress dialog is closed once the index is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// the banner's current ad has its picture laid out where the pager shows that item, before it first moves on
		ViewPager banner = (ViewPager) page.findViewById(R.id.home_leminhui);
		TestApp.pass(20);
		boolean shown = false;
		// The child whose left edge equals the current item times the pager's width is the one on
		// screen; it must already have its picture.
		for (int i = 0; i < banner.getChildCount(); i++)
			shown |= banner.getChildAt(i).getLeft() == banner.getCurrentItem() * banner.getWidth() && ((ImageView) banner.getChildAt(i)).getDrawable() != null;
		assertTrue(shown);
		assertEquals("三国演义 水浒传 西游记", texts(hot02, R.id.TextView_name));
		assertEquals("杨家将 包公案 岳飞传", texts((ViewGroup) page.findViewById(R.id.LinearLayout_hot03), R.id.TextView_name));
		assertEquals(7, specialty.getChildCount());
		assertEquals("共 32 回", ((TextView) specialty.getChildAt(0).findViewById(R.id.item_hui)).getText().toString());
		// Seven specialty rows, and the last row's divider is hidden.
		assertEquals(View.INVISIBLE, specialty.getChildAt(6).findViewById(R.id.view_sividing).getVisibility());
		assertEquals("王福山 李秋月", texts((ViewGroup) page.findViewById(R.id.LinearLayout_artist02), R.id.textView_artistname));
		ViewGroup artists = (ViewGroup) page.findViewById(R.id.LinearLayout_artist03);
		assertEquals("周玉兰 郑怀远", texts(artists, R.id.textView_artistname));

		// Each button with the contentType it must send; the all and more buttons send 0. Every
		// one opens the album list with showArtist 0 and albumType 1.
		int[][] buttons = { { R.id.imageButton_jingdian, 1 }, { R.id.imageButton_xiayi, 2 }, { R.id.imageButton_gongan, 3 }, { R.id.imageButton_lishi, 4 },
				{ R.id.imageButton_gulong, 7 }, { R.id.imageButton_dongman, 9 }, { R.id.imageButton_yueyu, 10 }, { R.id.imageButton_btn_quanbu, 0 },
				{ R.id.Button_more_hot, 0 }, { R.id.Button_more_specialty, 0 } };
		for (int[] button : buttons) {
			page.findViewById(button[0]).performClick();
			Intent albums = next(AlbumsActivity.class);
			assertEquals(0, albums.getIntExtra("showArtist", -1));
			assertEquals(1, albums.getIntExtra("albumType", -1));
			assertEquals(button[1], albums.getIntExtra("contentType", -1));
		}
		hot02.getChildAt(1).performClick();
		// The second hot item is album 10 and the third specialty row album 3.
		assertEquals(10, ((Album) next(ChaptersActivity.class).getParcelableExtra("album")).getAlbumId());
		specialty.getChildAt(2).performClick();
		assertEquals(3, ((Album) next(ChaptersActivity.class).getParcelableExtra("album")).getAlbumId());
		artists.getChildAt(0).performClick();
		Intent byArtist = next(AlbumsActivity.class);
		// An artist opens the album list with showArtist 1 and the Artist itself.
		assertEquals(1, byArtist.getIntExtra("showArtist", 0));
		assertEquals("周玉兰", ((Artist) byArtist.getSerializableExtra("artist")).getArtistName());
		page.findViewById(R.id.Button_more_artist).performClick();
		// The more-artists button switches the pager to the third page instead of opening a
		// screen.
		assertEquals(2, ((ViewPager) tingShuGuan.findViewById(R.id.viewpage)).getCurrentItem());

		bannerMovesOn(page);
	}

	@Test
	public void specialtyPlayFetchesTheChaptersOrResumesTheSavedPlaylistAtItsProgress() throws Exception {
		TingShuGuanActivity_PingShu page = start(TingShuGuanActivity_PingShu.class);
		ViewGroup specialty = (ViewGroup) page.findViewById(R.id.LinearLayout_specialty);
		TestApp.waitFor(() -> specialty.getChildCount() > 0);
		// With nothing saved, play fetches the chapters in the background, then opens the player
		// with the playlist as an extra and records album 1 and index 0 in AppData.
		specialty.getChildAt(0).findViewById(R.id.imageButton_play).performClick();
		TestApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(next(PlayerActivity.class).getParcelableExtra("playlist") instanceof Playlist);
		Album album = AppData.getInstance().playListAlbum;
		assertEquals(1, album.getAlbumId());
		assertEquals(0, AppData.getInstance().playIndex);
		Playlist saved = new Playlist();
		saved.addTracks(album);
		// Album 1 gives a 32-track playlist.
		assertEquals(32, saved.getAllTracks().length);

		// The third track is selected and saved under album key "1", and track 103 is given 17 as
		// its progress.
		saved.select(2);
		Database db = new DatabaseImpl(page);
		db.savePlaylist(saved, "1");
		db.saveChapterPlayHistory(103, 17);
		specialty.getChildAt(0).findViewById(R.id.imageButton_play).performClick();
		// With a saved playlist the player opens with no extras; the engine resumes track 103 at
		// 17 and starts playing.
		assertNull(next(PlayerActivity.class).getExtras());
		PlayerEngine engine = MOWTingShuApplication.getInstance().getPlayerEngineInterface();
		Track playing = engine.getPlaylist().getSelectedTrack().getTrack();
		assertEquals(103, playing.getId());
		assertEquals(17, playing.getProgress());
		TestApp.waitFor(() -> engine.isPlaying());
	}

	@Test
	public void pullingPingShuDownReloadsTheIndex() throws Exception {
		TingShuGuanActivity_PingShu page = start(TingShuGuanActivity_PingShu.class);
		ViewGroup hot02 = (ViewGroup) page.findViewById(R.id.LinearLayout_hot02);
		TestApp.waitFor(() -> hot02.getChildCount() > 0);
		// The backend replies from its own thread, so the seed is edited under the store's lock.
		synchronized (server.store) {
			// Drops the first hot album, so a reload must shift the names by one.
			server.store.seed.getAsJsonObject("psIndex").getAsJsonArray("hot").remove(0);
		}
		PullToRefreshScrollView scroll = (PullToRefreshScrollView) page.findViewById(R.id.scrollView);
		// A drag down over 90% of the height starts a refresh.
		drag(scroll, 0, 0.9f);
		assertTrue(scroll.isRefreshing());
		// After the reload the first hot row shows the next three names.
		TestApp.waitFor(() -> texts(hot02, R.id.TextView_name).equals("水浒传 西游记 杨家将"));
		TestApp.waitFor(() -> !scroll.isRefreshing());
		// The two hot rows together hold one album fewer than before, 5 in all.
		assertEquals(5, hot02.getChildCount() + ((ViewGroup) page.findViewById(R.id.LinearLayout_hot03)).getChildCount());
		TextView updated = (TextView) scroll.findViewById(com.handmark.pulltorefresh.library.R.id.pull_to_refresh_sub_text);
		// The refresh header's sub-text shows the last update time.
		assertTrue(updated.getText().toString().startsWith("上次更新时间："));
	}

	@Test
	public void xiangShengShowsItsIndexAndItsCategoriesAreAlbumType2() throws Exception {
		TingShuGuanActivity_XiangSheng page = start(TingShuGuanActivity_XiangSheng.class);
		ViewGroup hot02 = (ViewGroup) page.findViewById(R.id.LinearLayout_hot02);
		TestApp.waitFor(() -> hot02.getChildCount() > 0);
		assertEquals("传统相声选 单口相声集 对口相声集", texts(hot02, R.id.TextView_name));
		// Four specialty rows on this page.
		assertEquals(4, ((ViewGroup) page.findViewById(R.id.LinearLayout_specialty)).getChildCount());
		assertEquals("陈笑天 楚乐乐", texts((ViewGroup) page.findViewById(R.id.LinearLayout_artist02), R.id.textView_artistname));
		// This page's category buttons all send albumType 2, with contentType 0 for the all
		// button.
		int[][] buttons = { { R.id.imageButton_jingdian, 1 }, { R.id.imageButton_chuantong, 2 }, { R.id.imageButton_dankou, 3 }, { R.id.imageButton_quanbu, 0 } };
		for (int[] button : buttons) {
			page.findViewById(button[0]).performClick();
			Intent albums = next(AlbumsActivity.class);
			assertEquals(2, albums.getIntExtra("albumType", -1));
			assertEquals(button[1], albums.getIntExtra("contentType", -1));
		}
		((ViewGroup) page.findViewById(R.id.LinearLayout_hot02)).getChildAt(0).performClick();
		// The first hot item here is album 16.
		assertEquals(16, ((Album) next(ChaptersActivity.class).getParcelableExtra("album")).getAlbumId());
		bannerMovesOn(page);
	}

	@Test
	public void yiShuJiaShowsArtistsTwoARowPagedByPullUp() throws Exception {
		TingShuGuanActivity_YiShuJia page = start(TingShuGuanActivity_YiShuJia.class);
		// Its label shows this page before the list is read.
		tingShuGuan.findViewById(R.id.text3).performClick();
		XListView list = (XListView) page.findViewById(R.id.xListView);
		TestApp.waitFor(() -> rows(list) == 5);
		ViewGroup row = (ViewGroup) row(list, 0);
		assertEquals("王福山 李秋月", texts(row, R.id.textView_artistname));
		// The second artist in the first row opens that artist's albums.
		row.getChildAt(1).performClick();
		Intent albums = next(AlbumsActivity.class);
		assertEquals(1, albums.getIntExtra("showArtist", 0));
		assertEquals("李秋月", ((Artist) albums.getSerializableExtra("artist")).getArtistName());

		View more = list.findViewById(R.id.xlistview_footer_content);
		// The footer offers more while pages remain; a tap loads the next one, adding a sixth row.
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		TestApp.pass(2000);
		TestApp.waitFor(() -> rows(list) == 6);
		// The last row holds a single artist, so the joined text is trimmed.
		assertEquals("蒋一鸣", texts((ViewGroup) row(list, 5), R.id.textView_artistname).trim());
		// With no more to load the footer is hidden.
		assertEquals(View.GONE, more.getVisibility());
		AlbumsTest.failedRefresh(list);
	}

	@Test
	public void subjectsArePagedAndARowOpensItsDetail() throws Exception {
		TingShuGuanActivity_Subject page = start(TingShuGuanActivity_Subject.class);
		tingShuGuan.findViewById(R.id.text4).performClick();
		XListView list = (XListView) page.findViewById(R.id.xListView);
		// Eight subjects on the first page, ten after the footer loads the next.
		TestApp.waitFor(() -> rows(list) == 8);
		View first = row(list, 0);
		assertEquals("第1期", ((TextView) first.findViewById(R.id.textView_label)).getText().toString());
		assertEquals("英雄传奇", ((TextView) first.findViewById(R.id.TextView_name)).getText().toString());
		View more = list.findViewById(R.id.xlistview_footer_content);
		more.performClick();
		TestApp.pass(2000);
		TestApp.waitFor(() -> rows(list) == 10);
		assertEquals(View.GONE, more.getVisibility());
		// Position 10 opens subject 10's detail, with the Subject as an extra.
		list.performItemClick(null, 10, 0);
		assertEquals(10, ((Subject) next(SubjectDetailActivity.class).getSerializableExtra("subject")).getSubjectId());
		AlbumsTest.failedRefresh(list);
	}

	@Test
	public void withoutTheBackendThePagesStayEmptyAndTheProgressCloses() throws Exception {
		// Port 1 has no backend, so every page's request fails.
		BackendServer.useProxy(1);
		TingShuGuanActivity_PingShu page = start(TingShuGuanActivity_PingShu.class);
		// The progress dialog still closes after the failures and stays closed 100 ms later.
		TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		TestApp.pass(100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Nothing is filled in: the hot row is empty and the subject page's list has no rows.
		assertEquals(0, ((ViewGroup) page.findViewById(R.id.LinearLayout_hot02)).getChildCount());
		assertEquals(0, rows((XListView) tingShuGuan.getLocalActivityManager().getActivity("TingShuGuanActivity_Subject").findViewById(R.id.xListView)));
	}
}
