/*
 * Static helpers for the player screens: formatting a time, sharing a chapter as text, and reading
 * a whole stream into a string.
 */
package com.cynetec.jamendo.util;

import android.app.Activity;
import android.content.Intent;

import com.cynetec.jamendo.api.PlaylistEntry;
import com.fenvarex.tingshu.util.ConstantMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Helper {

	/**
	 * 75 gives "01:15", 3725 gives "1:02:05".
	 */
	public static String secondsToString(int seconds) {
		// This only delegates; the formatting rules are those of ConstantMethod.
		return ConstantMethod.getTimeFromInt(seconds);
	}

	/**
	 * Offers the chapter's album, name and link to the apps that share text.
	 */
	public static void share(Activity activity, PlaylistEntry entry) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, entry.getAlbum().getAlbumName());
		// The text is the album name, " - ", the chapter name, one space, then the chapter's
		// stream URL.
		intent.putExtra(Intent.EXTRA_TEXT, entry.getAlbum().getAlbumName() + " - "
				+ entry.getTrack().getName() + " " + entry.getTrack().getStream());
		// A null title gives the chooser the platform's default heading.
		activity.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String readString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// The bytes are decoded once at the end, so a multi-byte character split across two
			// reads stays whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
