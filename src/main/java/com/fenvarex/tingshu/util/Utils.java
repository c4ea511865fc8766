/*
 * Builds the device and version parameters attached to requests, holds shared preference key
 * names, and offers file-name and image-decoding helpers. Version-lookup and encoding failures
 * fall back to defaults instead of throwing, so building a request does not fail on them.
 */
package com.fenvarex.tingshu.util;

import java.io.File;
import java.net.URLEncoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

/** Common request parameters, preference keys and file helpers. */
public class Utils {
	public static final String SHARE_PLAYLIST = "share_playlist";
	public static final String SHARE_LOGIN_USERNAME = "share_login_username";
	public static final String SHARE_LOGIN_PASSWORD = "share_login_password";
	public static final String MOW_HOTSEARCHKEY = "mow_hotsearchkey";
	public static final String MOW_HOTSEARCHKEY_TIME = "mow_hotsearchkey_time";

	/** The query fragment every request carries, without a leading & or ?. */
	public static String getParamBaseString(Context context) {
		// ANDROID_ID may be null; it is URL-encoded so it can go into a query string.
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			deviceId = deviceId == null ? "" : URLEncoder.encode(deviceId, "utf-8");
		} catch (Exception e) {
			deviceId = "";
		}
		return "deviceId=" + deviceId + "&platform=android&appVersion=" + getAppVersionName(context);
	}

	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// "0" is returned when the package has no version name or cannot be found.
			return name == null ? "0" : name;
		} catch (Exception e) {
			return "0";
		}
	}

	/** The last path segment without its extension. */
	public static String getFileNameNoEx(String path) {
		if (path == null) {
			return null;
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot whole: "/a/.nomedia" gives ".nomedia", while
		// "/a/b.mp3" gives "b".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** Decodes an image file scaled down so that neither side exceeds 1024 pixels. */
	public static Bitmap decodeFile(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		int scale = 1;
		// The sample size doubles until both sides fit: a 3000x2000 image needs scale 4, giving
		// 750x500.
		while (o.outWidth / scale > 1024 || o.outHeight / scale > 1024) {
			scale *= 2;
		}
		// A fresh Options object clears inJustDecodeBounds, so the second pass returns a bitmap.
		o = new BitmapFactory.Options();
		o.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
	}
}
