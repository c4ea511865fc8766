/*
 * Checks Playlist's selection rules and its Parcel round trip on playlists built by the playlist
 * helper, which wraps the given track ids in one album. Each test builds its own Playlist, so no
 * state is shared between them. The tests cover four things: calls on an empty list change
 * nothing, out-of-range indexes leave the selection inside the list, selectNext and selectPrev
 * stop at the ends, and getAllTracks hands out an array whose changes do not reach the playlist.
 */
package com.cynetec.jamendo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.api.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Selection and order of a playlist as the player screens and the engine use them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	static Playlist playlist(int albumId, int... ids) {
		Album album = new Album();
		album.setAlbumId(albumId);
		Track[] tracks = new Track[ids.length];
		for (int i = 0; i < ids.length; i++) {
			tracks[i] = new Track();
			tracks[i].setId(ids[i]);
			tracks[i].setStream("http://media.audiobook.example/audio/" + ids[i] + ".wav");
		}
		album.setTracks(tracks);
		Playlist playlist = new Playlist();
		playlist.addTracks(album);
		return playlist;
	}

	/**
	 * Throws NullPointerException when nothing is selected, so it is only called where a selection
	 * exists.
	 */
	private static int selectedId(Playlist playlist) {
		return playlist.getSelectedTrack().getTrack().getId();
	}

	@Test
	public void emptyPlaylistIgnoresSelection() {
		Playlist playlist = new Playlist();
		playlist.select(0);
		assertNull(playlist.getSelectedTrack());
		assertFalse(playlist.selectNext());
		assertFalse(playlist.selectPrev());
		playlist.addTracks(new Album());
		assertNull(playlist.getSelectedTrack());
	}

	@Test
	public void selectionStaysInsideAndStopsAtTheEnds() {
		Playlist playlist = playlist(1, 101, 102, 103);
		assertEquals(101, selectedId(playlist));
		// With three tracks the valid indexes are 0..2, so 3 and -1 both fall outside; whatever
		// each call does, the selection must end at index 0.
		playlist.select(3);
		playlist.select(-1);
		assertEquals(0, playlist.getSelectedIndex());
		assertFalse(playlist.selectPrev());
		playlist.select(1);
		// From index 1, one step reaches 103 at index 2; the next step returns false and keeps
		// 103.
		assertTrue(playlist.selectNext());
		assertEquals(103, selectedId(playlist));
		assertFalse(playlist.selectNext());
		assertEquals(103, selectedId(playlist));
		assertTrue(playlist.selectPrev());
		assertEquals(102, selectedId(playlist));
	}

	@Test
	public void tracksAreCopiedOutAndSurviveAParcel() {
		Playlist playlist = playlist(1, 101, 102);
		PlaylistEntry[] tracks = playlist.getAllTracks();
		// Overwriting the returned array must not reach the playlist, so getAllTracks has to
		// return a fresh array.
		tracks[0] = null;
		assertEquals(101, playlist.getAllTracks()[0].getTrack().getId());

		playlist.select(1);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(playlist, 0);
		// Rewinds to the start so the read sees what was just written.
		parcel.setDataPosition(0);
		Playlist copy = parcel.readParcelable(Playlist.class.getClassLoader());
		assertEquals(2, copy.getAllTracks().length);
		assertEquals(102, selectedId(copy));
		assertEquals(1, copy.getSelectedTrack().getAlbum().getAlbumId());

		// an album whose chapter array is empty leaves what follows it readable
		Album empty = new Album();
		empty.setTracks(new Track[0]);
		parcel = Parcel.obtain();
		parcel.writeParcelable(empty, 0);
		parcel.writeInt(7);
		parcel.setDataPosition(0);
		// An empty chapter array comes back as null, and the 7 written after it is still read, so
		// the album read no more than it wrote.
		assertNull(((Album) parcel.readParcelable(Album.class.getClassLoader())).getTracks());
		assertEquals(7, parcel.readInt());
	}
}
