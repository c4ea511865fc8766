/*
 * Static helpers that format counts, sizes and durations for display, total or empty folders
 * recursively, and save bitmaps or serialized objects to app storage. The file and object helpers
 * catch exceptions and report failure as null or false, so callers must check what comes back.
 * screenW only holds what other code stores in it.
 */
package com.fenvarex.tingshu.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenvarex.tingshu.MOWTingShuApplication;

/** Formatting, file and object-store helpers. */
public class ConstantMethod {
	public static int screenW;

	public static boolean isNotEmptyString(String s) {
		// A string of only whitespace counts as empty.
		return s != null && s.trim().length() > 0;
	}

	/** A play count, in 万 from ten thousand on. */
	public static String getFormatplayNumber(int n) {
		// 9999 gives "9999" and 15000 gives "1.5万".
		return n < 10000 ? String.valueOf(n) : String.format("%.1f万", n / 10000.0);
	}

	/** A byte count as B, KB, MB or GB. */
	public static String getFormatSize(double size) {
		String[] units = { "B", "KB", "MB", "GB" };
		int i = 0;
		// Division stops at GB, so larger sizes are shown as thousands of GB.
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		// Bytes are shown whole: 512 gives "512B", while 1536 gives "1.50KB".
		return i == 0 ? (long) size + units[0] : String.format("%.2f%s", size, units[i]);
	}

	/** Seconds as mm:ss, or h:mm:ss from an hour on. */
	public static String getTimeFromInt(int seconds) {
		// 3725 gives "1:02:05" and 125 gives "02:05".
		int h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
		return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%02d:%02d", m, s);
	}

	public static long getFolderSize(File file) {
		File[] files = file.listFiles();
		// listFiles returns null for a plain file or for a missing or unreadable path; a file
		// counts its length and anything else counts zero.
		if (files == null) {
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File f : files) {
			size += getFolderSize(f);
		}
		return size;
	}

	/** Deletes everything inside the folder, keeping the folder itself; true when all went. */
	public static boolean DeleteFolder(String path) {
		File[] files = new File(path).listFiles();
		boolean ok = true;
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// A subfolder is emptied first, because delete fails on a directory that is
					// not empty.
					ok &= DeleteFolder(f.getPath());
				}
				// &= keeps going after a failure, so as much as possible is removed and false is
				// still reported.
				ok &= f.delete();
			}
		}
		return ok;
	}

	/** Saves the bitmap as PNG in the app's cache directory and returns the file's path. */
	public static String cutterimagesave(Bitmap bitmap, String fileName) {
		File f = new File(MOWTingShuApplication.getInstance().getCacheDir(), fileName);
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// A failure to open, write or close gives null instead of a path.
			return null;
		}
		return f.getAbsolutePath();
	}

	/** The object stored under the name in the app's files, or null. */
	public static Object readObj(Context context, String name) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveObj(Context context, Object obj, String name) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			try {
				out.writeObject(obj);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// A failed write removes the partial file, so a later readObj returns null rather than
			// reading a broken stream.
			context.deleteFile(name);
		}
	}
}
