/*
 * Stores app state in one SQLite file whose four tables are created on first open. Every instance
 * gets its writable database from a single static SQLiteOpenHelper, which is rebuilt only when a
 * different application context is passed. Playlists and download entries are stored as
 * Java-serialized blobs through toBytes and fromBytes. Each table's primary key makes a repeated
 * save replace or ignore the old row instead of adding a duplicate.
 */
package com.cynetec.jamendo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistEntry;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.util.download.DownloadJob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * SQLite store; playlists and download entries are kept as serialized objects. One connection is
 * shared per application, so instances may be used from any thread.
 */
public class DatabaseImpl implements Database {

	private static Context sApplication;
	private static SQLiteOpenHelper sHelper;

	private final SQLiteDatabase db;

	public DatabaseImpl(Context context) {
		// Passing the application context means every instance compares equal in open and so
		// shares the helper.
		db = open(context.getApplicationContext());
	}

	/**
	 * synchronized so that two threads constructing instances at the same time cannot create two
	 * helpers.
	 */
	private static synchronized SQLiteDatabase open(Context application) {
		if (sHelper == null || sApplication != application) {
			sApplication = application;
			sHelper = new SQLiteOpenHelper(application, "tingshu.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// Runs only when the file does not exist yet. The primary keys on name,
					// albumId, chapterId and (userId, chapterId) are what make the replace and
					// ignore inserts below behave as upserts.
					db.execSQL("CREATE TABLE playlists (name TEXT PRIMARY KEY, data BLOB, time INTEGER)");
					db.execSQL("CREATE TABLE favorites (albumId INTEGER PRIMARY KEY)");
					db.execSQL("CREATE TABLE history (chapterId INTEGER PRIMARY KEY, progress INTEGER)");
					db.execSQL("CREATE TABLE downloads (userId INTEGER, chapterId INTEGER, path TEXT, data BLOB, PRIMARY KEY (userId, chapterId))");
				}

				// The version stays at 1, so this is not called for the current schema.
				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return sHelper.getWritableDatabase();
	}

	@Override
	public void savePlaylist(Playlist playlist, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("data", toBytes(playlist));
		// The save time orders getAvailablePlaylists. Saving under an existing name replaces that
		// row, which moves the name to last.
		values.put("time", System.currentTimeMillis());
		db.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public Playlist loadPlaylist(String name) {
		Cursor c = db.query("playlists", new String[] { "data" }, "name = ?", new String[] { name }, null, null, null);
		try {
			// A blob that no longer deserializes gives null, the same result as a missing name.
			return c.moveToFirst() ? (Playlist) fromBytes(c.getBlob(0)) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public boolean playlistExists(String name) {
		return exists("playlists", "name = ?", name);
	}

	@Override
	public ArrayList<String> getAvailablePlaylists() {
		ArrayList<String> names = new ArrayList<String>();
		// Ordered by time ascending, so the most recently saved playlist comes last.
		Cursor c = db.query("playlists", new String[] { "name" }, null, null, null, null, "time");
		try {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return names;
	}

	@Override
	public boolean hasFavoritesAlbum(int albumId) {
		return exists("favorites", "albumId = ?", String.valueOf(albumId));
	}

	@Override
	public void addToFavoritesAlbum(Album album) {
		ContentValues values = new ContentValues();
		values.put("albumId", album.getAlbumId());
		// CONFLICT_IGNORE makes adding an album that is already a favourite do nothing.
		db.insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	@Override
	public void removeFromFavoritesAlbum(int albumId) {
		db.delete("favorites", "albumId = ?", new String[] { String.valueOf(albumId) });
	}

	@Override
	public void saveChapterPlayHistory(int chapterId, int progress) {
		ContentValues values = new ContentValues();
		values.put("chapterId", chapterId);
		values.put("progress", progress);
		// Keeps one row per chapter, so each save overwrites the previous progress.
		db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public Track queryChapterPlayHistorys(int chapterId) {
		Cursor c = db.query("history", new String[] { "progress" }, "chapterId = ?",
				new String[] { String.valueOf(chapterId) }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			// Only the id and progress are set; every other track field keeps its default.
			Track track = new Track();
			track.setId(chapterId);
			track.setProgress(c.getInt(0));
			return track;
		} finally {
			c.close();
		}
	}

	@Override
	public void addDownload(int userId, PlaylistEntry entry, String path) {
		ContentValues values = new ContentValues();
		values.put("userId", userId);
		// The entry's track id keys the row, so downloading the same chapter again for a user
		// replaces the old row.
		values.put("chapterId", entry.getTrack().getId());
		values.put("path", path);
		values.put("data", toBytes(entry));
		db.insertWithOnConflict("downloads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	public void removeDownload(int userId, int chapterId) {
		db.delete("downloads", "userId = ? AND chapterId = ?",
				new String[] { String.valueOf(userId), String.valueOf(chapterId) });
	}

	@Override
	public ArrayList<DownloadJob> getDownloads(int userId) {
		ArrayList<DownloadJob> jobs = new ArrayList<DownloadJob>();
		Cursor c = db.query("downloads", new String[] { "data", "path" }, "userId = ?",
				new String[] { String.valueOf(userId) }, null, null, null);
		try {
			while (c.moveToNext()) {
				PlaylistEntry entry = (PlaylistEntry) fromBytes(c.getBlob(0));
				// Rows whose blob no longer deserializes are skipped, so the rest of the list
				// still loads.
				if (entry != null) {
					DownloadJob job = new DownloadJob(entry, c.getString(1));
					// Every stored row is a finished download, so the job is marked completed
					// before it is returned.
					job.setCompleted();
					jobs.add(job);
				}
			}
		} finally {
			c.close();
		}
		return jobs;
	}

	private boolean exists(String table, String where, String arg) {
		// Fetches all columns, but only to test whether any row matches.
		Cursor c = db.query(table, null, where, new String[] { arg }, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	private static byte[] toBytes(Serializable object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			// A serialization failure, such as a non-serializable field, becomes an unchecked
			// exception, so savePlaylist and addDownload do not have to declare IOException.
			throw new IllegalArgumentException(e);
		}
	}

	/** null when the stored object can no longer be read. */
	private static Object fromBytes(byte[] data) {
		try {
			// Catching Exception covers both unreadable bytes and stored classes that no longer
			// match the current code.
			return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
