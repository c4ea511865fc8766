/*
 * Tests the local database under Robolectric: favourite albums, per-chapter play history and named
 * playlists. Each test writes through one DatabaseImpl and reads back through the same or a new
 * instance. It checks that duplicates collapse, that later writes replace earlier ones and that
 * data outlives the object that wrote it.
 */
package com.cynetec.jamendo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.db.Database;
import com.cynetec.jamendo.db.DatabaseImpl;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local database's favourites, play history and saved playlists. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private final Database db = new DatabaseImpl(RuntimeEnvironment.getApplication());

	@Test
	public void favouritesAreAddedOnceAndRemovedAlone() {
		Album one = new Album(), two = new Album();
		one.setAlbumId(1);
		two.setAlbumId(2);
		db.addToFavoritesAlbum(one);
		// Adding the same album twice must not leave a copy behind after the later removal.
		db.addToFavoritesAlbum(one);
		db.addToFavoritesAlbum(two);
		// Removing album 1 must leave album 2 in place.
		db.removeFromFavoritesAlbum(1);
		assertFalse(db.hasFavoritesAlbum(1));
		assertTrue(db.hasFavoritesAlbum(2));
	}

	@Test
	public void historyKeepsTheLatestProgressOfEachChapter() {
		// A chapter with no saved history gives null, not a zero entry.
		assertNull(db.queryChapterPlayHistorys(101));
		db.saveChapterPlayHistory(101, 30);
		db.saveChapterPlayHistory(102, 7);
		// The second save for chapter 101 replaces 30 with 45 rather than adding a row.
		db.saveChapterPlayHistory(101, 45);
		assertEquals(45, db.queryChapterPlayHistorys(101).getProgress());
		assertEquals(101, db.queryChapterPlayHistorys(101).getId());
		// A new instance on the same application reads the stored row, so history lives in
		// storage, not in the object.
		assertEquals(7, new DatabaseImpl(RuntimeEnvironment.getApplication()).queryChapterPlayHistorys(102).getProgress());
	}

	@Test
	public void playlistsAreSavedByNameTheLastSavedLast() {
		assertNull(db.loadPlaylist("1"));
		assertFalse(db.playlistExists(""));
		Playlist first = PlaylistTest.playlist(1, 101, 102, 103);
		// Selects index 2, track 103; the selection changes again before the second save.
		first.select(2);
		db.savePlaylist(first, "1");
		db.savePlaylist(PlaylistTest.playlist(2, 201), "2");
		// Reselects index 1 before saving "1" again, so the loaded selection must come from the
		// latest save: track 102.
		first.select(1);
		db.savePlaylist(first, "1");
		// Saving "1" again moves it after "2", so names are listed in order of their last save.
		assertEquals(Arrays.asList("2", "1"), db.getAvailablePlaylists());
		Playlist loaded = db.loadPlaylist("1");
		assertEquals(3, loaded.getAllTracks().length);
		assertEquals(102, loaded.getSelectedTrack().getTrack().getId());
		// The album id 1 given to PlaylistTest.playlist survives the round trip.
		assertEquals(1, loaded.getSelectedTrack().getAlbum().getAlbumId());
		assertTrue(db.playlistExists("2"));
	}
}
