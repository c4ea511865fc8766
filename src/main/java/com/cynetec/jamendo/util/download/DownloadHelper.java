/*
 * Works out where downloaded chapters are stored, with one folder per user.
 */
package com.cynetec.jamendo.util.download;

import android.content.Context;

import com.fenvarex.tingshu.common.AppData;

import java.io.File;

public class DownloadHelper {

	/**
	 * The folder of the signed-in user's downloaded chapters (user 0 before a session exists).
	 */
	public static String getDownloadPath(Context context) {
		File base = context.getExternalFilesDir(null);
		// The external folder is null when shared storage is unavailable, so internal storage is
		// used instead.
		if (base == null) {
			base = context.getFilesDir();
		}
		AppData appData = AppData.getInstance();
		int userId = appData.session == null ? 0 : appData.session.getUserId();
		// For example, user 42 gets <base>/download/42.
		return new File(base, "download/" + userId).getPath();
	}
}
