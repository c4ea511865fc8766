/*
 * Runs the application's player engine through a two-chapter playlist under Robolectric, with
 * ShadowMediaPlayer given a fixed chapter length and TestApp.pass moving time forward. The
 * listener records event names and asserts that each arrives on the main looper, so the test
 * checks both playback order and the thread callbacks run on. Saved progress is read back through
 * a separate DatabaseImpl to confirm that pausing records the position.
 */
package com.cynetec.jamendo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.cynetec.jamendo.media.PlayerEngine;
import com.cynetec.jamendo.media.PlayerEngineListener;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.TestApp;
import com.fenvarex.tingshu.common.AppData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The engine plays chapters in order and keeps their progress. */
@RunWith(RobolectricTestRunner.class)
public class PlayerEngineTest {
	private MOWTingShuApplication app;
	private PlayerEngine engine;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		// Clears any session left in the shared AppData instance by another test.
		AppData.getInstance().session = null;
		app = MOWTingShuApplication.getInstance();
		engine = app.getPlayerEngineInterface();
		engine.setListener(new PlayerEngineListener() {
			private void on(String event) {
				// Every callback must arrive on the main thread.
				assertTrue(Looper.myLooper() == Looper.getMainLooper());
				events.add(event);
			}

			public void onTrackChanged(PlaylistEntry entry) {
				on("changed " + entry.getTrack().getId());
			}

			public void onTrackProgress(int seconds) {
			}

			public void onTrackBuffering(int percent) {
			}

			public void onTrackStop() {
				on("stop");
			}

			public boolean onTrackStart() {
				on("start");
				return true;
			}

			public void onTrackPause() {
				on("pause");
			}

			public void onTrackStreamError() {
				on("error");
			}

			public void onGetFromNextWork(boolean isDone) {
			}
		});
	}

	private static void chaptersLast(final int ms) {
		// Every source reports this duration in milliseconds with no preparation delay, so each
		// chapter ends after that time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	@Test
	public void chaptersFollowInOrderAndResumeWhereLeft() {
		chaptersLast(10000);
		Playlist playlist = PlaylistTest.playlist(1, 101, 102);
		engine.openPlaylist(playlist);
		engine.play();
		// 10.5 s passes the 10 s end of chapter 101, so playback moves on to the second chapter by
		// itself.
		TestApp.pass(10500);
		assertEquals(1, playlist.getSelectedIndex());
		assertTrue(engine.isPlaying());
		TestApp.pass(4500);
		engine.pause();
		DatabaseImpl db = new DatabaseImpl(app);
		// Chapter 102 has played 0.5 s from the previous step plus 4.5 s, stored as 5 seconds;
		// chapter 101 played to its end, so its saved progress is 0.
		assertEquals(5, db.queryChapterPlayHistorys(102).getProgress());
		assertEquals(0, db.queryChapterPlayHistorys(101).getProgress());

		// Moves back to chapter 101, which starts near its beginning because its saved progress is
		// 0.
		engine.prev();
		TestApp.pass(100);
		assertEquals(0, playlist.getSelectedIndex());
		assertTrue(engine.getPosition() < 1000);
		// prev on the first chapter stays at index 0.
		engine.prev();
		assertEquals(0, playlist.getSelectedIndex());
		engine.next();
		TestApp.pass(100);
		// Back on chapter 102, playback resumes from the saved 5 s.
		assertTrue(engine.getPosition() >= 5000);
		// Another 5.5 s passes the end of the last chapter, so the engine stops on it and the last
		// event is stop.
		TestApp.pass(5500);
		assertFalse(engine.isPlaying());
		assertEquals(1, playlist.getSelectedIndex());
		assertEquals("stop", events.get(events.size() - 1));
	}
}
