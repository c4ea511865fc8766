/*
 * Tests PlayerActivity under Robolectric against a fresh BackendServer for each test, with the
 * app's singleton AppData set up as if user 1 were signed in. The helpers fetch an album and its
 * chapters through JamendoGet2ApiImpl and put them and a chapter index into AppData. They then
 * build the player and wait on the application's shared PlayerEngine until playback has moved
 * forward. The tests drive the player's views and check shown text, engine state, the backend's
 * stored JSON, toasts and started intents. AppData and the engine live for the whole process, so
 * start() resets the fields the player reads before every test.
 */
package com.fenvarex.tingshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.impl.JamendoGet2ApiImpl;
import com.cynetec.jamendo.media.PlayerEngine;
import com.cynetec.jamendo.service.DownloadService;
import com.fenvarex.tingshu.activity.ChapterPlayHistoryActivity;
import com.fenvarex.tingshu.activity.ChaptersActivity;
import com.fenvarex.tingshu.activity.PlayerActivity;
import com.fenvarex.tingshu.activity.TimingActivity;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Session;
import com.google.gson.Gson;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Started in setUp and stopped in tearDown, so each test begins from the backend's seeded
	 * data.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = start();
	}

	/** A fresh backend, and the app signed in as the seeded user 1 with nothing chosen to play. */
	static BackendServer start() throws Exception {
		BackendServer server = TestApp.startBackend();
		AppData appData = AppData.getInstance();
		// The Session is built by Gson from JSON that holds only userId 1, so all its other fields
		// keep their defaults.
		appData.session = new Gson().fromJson("{\"userId\":1}", Session.class);
		// Cleared so that a player opened without a chosen chapter finds no album or settings left
		// over from an earlier test in the same process.
		appData.userSettings = null;
		appData.playListAlbum = null;
		return server;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static PlayerEngine engine() {
		// The application holds a single PlayerEngine, so every helper and assertion in these
		// tests reads that same instance.
		return MOWTingShuApplication.getInstance().getPlayerEngineInterface();
	}

	/** The album with its artist and chapters, as ChaptersActivity hands it to the player. */
	static Album album(int albumId) throws Exception {
		JamendoGet2ApiImpl api = new JamendoGet2ApiImpl();
		Album album = api.getAlbumById(albumId);
		// The chapter list is fetched with the "mp3" argument and set onto the album, so the
		// player gets the album together with its chapters.
		album.setTracks(api.getAlbumTracks(album, "mp3"));
		return album;
	}

	/** Opens the player on chapter {@code index} of the album, as a chapter row does. */
	static PlayerActivity play(int albumId, int index) throws Exception {
		// The album and index go into AppData before the activity is built; the intent's bundle
		// carries only an empty Playlist under "playlist".
		AppData.getInstance().playListAlbum = album(albumId);
		AppData.getInstance().playIndex = index;
		Intent intent = new Intent(MOWTingShuApplication.getInstance(), PlayerActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("playlist", new Playlist());
		intent.putExtras(b);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		// Returns only once the engine reports playing and a position above zero, so callers start
		// with playback actually running.
		TestApp.waitFor(() -> engine().isPlaying() && engine().getPosition() > 0);
		return player;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Sends a request to the backend stand-in as another screen of the app would, e.g. "AddCollection?userId=1&albumId=3". */
	static void call(String request) throws Exception {
		// Opening and then closing the stream is enough to send the GET; the response body is
		// never read.
		new URL("http://api.audiobook.example/" + request).openStream().close();
	}

	/**
	 * Sends DOWN, lets holdMillis of test time pass, then sends UP stamped holdMillis later, so
	 * the view sees a press of exactly that length.
	 */
	static void touch(View v, long holdMillis) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		TestApp.pass(holdMillis);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, 0, 0, 0));
		// The short pass lets the work posted by the UP run before the caller makes its
		// assertions.
		TestApp.pass(10);
	}

	@Test
	public void playsTheSelectedChapterWithItsControls() throws Exception {
		PlayerActivity player = play(3, 0);
		assertEquals("第1回", text(player, R.id.SongTextView));
		assertEquals("王福山", text(player, R.id.ArtistTextView));
		// The chapter lasts 47 s: the total time reads 00:47 and the bar's max is 47, so the bar
		// counts whole seconds.
		assertEquals("00:47", text(player, R.id.TotalTimeTextView));
		SeekBar bar = (SeekBar) player.findViewById(R.id.bar0);
		assertEquals(47, bar.getMax());
		// After 5000 ms of playback the clock reads 00:05 and the bar's progress is 5, which keeps
		// the one-step-per-second scale.
		TestApp.pass(5000);
		assertEquals("00:05", text(player, R.id.CurrentTimeTextView));
		assertEquals(5, bar.getProgress());

		bar.setProgress(30);
		// Calling the listener's onStopTrackingTouch by hand acts as a finger lifting off at 30 s;
		// only the "00:3" prefix is checked because the exact second depends on timing.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		TestApp.pass(1000);
		assertTrue(text(player, R.id.CurrentTimeTextView).startsWith("00:3"));

		// Two clicks on PlayImageButton: the first pauses the engine and the second resumes it.
		player.findViewById(R.id.PlayImageButton).performClick();
		TestApp.pass(10);
		assertFalse(engine().isPlaying());
		player.findViewById(R.id.PlayImageButton).performClick();
		TestApp.pass(10);
		assertTrue(engine().isPlaying());

		// A 600 ms hold on NextImageButton stays on the first chapter and moves the position to at
		// least 41000 ms of its 47 s. A 50 ms tap moves to the next chapter.
		touch(player.findViewById(R.id.NextImageButton), 600);
		assertEquals("第1回", text(player, R.id.SongTextView));
		assertTrue(engine().getPosition() >= 41000);
		touch(player.findViewById(R.id.NextImageButton), 50);
		assertEquals("第2回", text(player, R.id.SongTextView));
		touch(player.findViewById(R.id.PrevImageButton), 50);
		assertEquals("第1回", text(player, R.id.SongTextView));
		TestApp.waitFor(() -> engine().isPlaying());
		// User 1's history in the backend JSON must hold 302 before 301 in its serialized text;
		// the regex checks only that order, not adjacency or count.
		TestApp.waitFor(() -> server.store.seed.getAsJsonObject("historyByUser").getAsJsonArray("1").toString().matches(".*302.*301.*"));
	}

	@Test
	public void buttonsFavouriteDownloadShareAndOpenTheirScreens() throws Exception {
		// Chapter index 1 of album 3 is track 302, which the download assertion below expects.
		PlayerActivity player = play(3, 1);
		player.findViewById(R.id.imageButton_share).performClick();
		// Share starts a chooser, and the send intent with the subject and text sits inside it as
		// EXTRA_INTENT.
		Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("魔王听书-七侠五义", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("南侠展昭与五鼠的侠义故事。"));

		player.findViewById(R.id.imageButton_collection).performClick();
		TestApp.waitFor(() -> "专辑收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		// favouritesByUser for user "1" gains album id 3 after the first click and is empty again
		// after the second, so the button toggles.
		assertEquals("[3]", server.store.seed.getAsJsonObject("favouritesByUser").get("1").toString());
		player.findViewById(R.id.imageButton_collection).performClick();
		TestApp.waitFor(() -> "删除收藏专辑成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[]", server.store.seed.getAsJsonObject("favouritesByUser").get("1").toString());

		player.findViewById(R.id.imageButton_download).performClick();
		assertEquals("已经添加到下载列表", ShadowToast.getTextOfLatestToast());
		// The first queued download is the chapter being played (302), and DownloadService is
		// started to handle it.
		assertEquals(302, MOWTingShuApplication.getInstance().getDownloadManager().getAllDownloads().get(0).getPlaylistEntry().getTrack().getId());
		assertEquals(DownloadService.class.getName(), shadowOf(player.getApplication()).getNextStartedService().getComponent().getClassName());

		player.findViewById(R.id.imageButton_history).performClick();
		assertEquals(ChapterPlayHistoryActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		player.findViewById(R.id.imageButton_timming).performClick();
		assertEquals(TimingActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

		// The playlist button: ChaptersActivity picks a chapter of the album and the player plays it.
		player.findViewById(R.id.imageButton_playlist).performClick();
		// The playlist button starts ChaptersActivity for a result, marked with the "fromPlayer"
		// extra.
		ShadowActivity.IntentForResult pick = shadowOf(player).getNextStartedActivityForResult();
		assertTrue(pick.intent.getBooleanExtra("fromPlayer", false));
		ChaptersActivity chapters = Robolectric.buildActivity(ChaptersActivity.class, pick.intent).setup().get();
		ListView list = (ListView) chapters.findViewById(R.id.xListView);
		TestApp.waitFor(() -> ForumTest.rows(list) == 2);
		list.performItemClick(null, 1, 0);
		assertTrue(chapters.isFinishing());
		// Robolectric does not pass results between separately built activities, so the chapter
		// screen's result code and intent are handed to the player by hand.
		shadowOf(player).receiveResult(pick.intent, shadowOf(chapters).getResultCode(), shadowOf(chapters).getResultIntent());
		TestApp.waitFor(() -> "第1回".equals(text(player, R.id.SongTextView)) && engine().isPlaying());
	}

	@Test
	public void thePlayTabRestoresTheLastPlaylistOrClosesWithoutOne() throws Exception {
		// An ACTION_VIEW intent with no data, as the play tab sends it.
		Intent tab = new Intent(Intent.ACTION_VIEW).setClass(MOWTingShuApplication.getInstance(), PlayerActivity.class);
		PlayerActivity empty = Robolectric.buildActivity(PlayerActivity.class, tab).setup().get();
		// With no album in AppData and nothing saved yet, the player finishes itself and toasts
		// no_tracks.
		TestApp.waitFor(() -> empty.isFinishing());
		assertEquals(empty.getString(R.string.no_tracks), ShadowToast.getTextOfLatestToast());

		play(3, 1);
		TestApp.pass(8000);
		// Stopping after 8000 ms of play leaves a position of about 8 s, which the restored player
		// must resume from.
		engine().stop();
		TestApp.pass(10);
		engine().openPlaylist(null); // a new start: the engine holds nothing, the database keeps the rest

		PlayerActivity restored = Robolectric.buildActivity(PlayerActivity.class, tab).setup().get();
		// The restored screen shows the second chapter but does not start playing until Play is
		// pressed; after that the position is at least 8000 ms.
		TestApp.waitFor(() -> "第2回".equals(text(restored, R.id.SongTextView)));
		assertFalse(engine().isPlaying());
		restored.findViewById(R.id.PlayImageButton).performClick();
		TestApp.waitFor(() -> engine().isPlaying() && engine().getPosition() > 0);
		assertTrue(engine().getPosition() >= 8000);
	}

	@Test
	public void aViewLinkPlaysThatChapterOrToastsTheFailureOfAnUnknownOne() throws Exception {
		Uri track = Uri.parse("http://www.audiobooks.example/track/302");
		Intent link = new Intent(Intent.ACTION_VIEW, track);
		// Both a track link and an album link resolve to PlayerActivity through the package
		// manager.
		assertEquals(PlayerActivity.class.getName(), MOWTingShuApplication.getInstance().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		Intent album = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.audiobooks.example/album/3"));
		assertEquals(PlayerActivity.class.getName(), MOWTingShuApplication.getInstance().getPackageManager().resolveActivity(album, 0).activityInfo.name);
		// The link alone, with AppData holding no album, makes the player load chapter 302 with
		// its artist and start playing without finishing.
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, link).setup().get();
		TestApp.waitFor(() -> engine().isPlaying());
		assertEquals("第2回", text(player, R.id.SongTextView));
		assertEquals("王福山", text(player, R.id.ArtistTextView));
		assertFalse(player.isFinishing());

		// An id the backend does not know ends in a toast rather than playback.
		Intent unknown = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.audiobooks.example/track/99999"));
		Robolectric.buildActivity(PlayerActivity.class, unknown).setup();
		TestApp.waitFor(() -> "没有这个章节".equals(ShadowToast.getTextOfLatestToast()));
	}
}
