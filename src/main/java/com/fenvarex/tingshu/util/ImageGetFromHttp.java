/*
 * Fetches an image over HTTP and decodes it in one blocking call, so it must run off the main
 * thread.
 */
package com.fenvarex.tingshu.util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Downloads an image. */
public class ImageGetFromHttp {
	/** The decoded image, or null when it cannot be fetched. */
	public static Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 gives null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// An I/O error also gives null, as does a body that cannot be decoded, and the
			// connection is disconnected in every case.
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
