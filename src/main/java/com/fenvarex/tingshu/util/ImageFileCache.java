/*
 * Maps each URL to a PNG file named from the URL's hash in an images folder under the cache
 * directory, where bitmaps are saved and read back. Two URLs with the same hashCode share one
 * file.
 */
package com.fenvarex.tingshu.util;

import java.io.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvarex.tingshu.MOWTingShuApplication;

/** Images kept as files under the app's cache directory, one per URL. */
public class ImageFileCache {
	public String getDirectory() {
		return new File(MOWTingShuApplication.getInstance().getCacheDir(), "images").getAbsolutePath();
	}

	private File fileFor(String url) {
		// A hashCode of 255 gives "ff.png"; negative hashes give eight hex digits.
		return new File(getDirectory(), Integer.toHexString(url.hashCode()) + ".png");
	}

	/** The cached image of the URL, or null. */
	public Bitmap getImage(String url) {
		File f = fileFor(url);
		return f.exists() ? BitmapFactory.decodeFile(f.getAbsolutePath()) : null;
	}

	public void saveBitmap(Bitmap bm, String url) {
		new File(getDirectory()).mkdirs();
		// The folder is created first because the save opens the file directly; cutterimagesave
		// writes relative to the cache directory, so the name carries the images/ prefix.
		ConstantMethod.cutterimagesave(bm, "images/" + fileFor(url).getName());
	}
}
