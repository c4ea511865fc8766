/*
 * Fills the given album's tracks from the backend in the background. It then stores the album in
 * AppData with play index 0 and launches PlayerActivity with an empty Playlist. A JSON failure
 * returns null, so only the fail toast shows. A WSError is also published, so its own message
 * appears first.
 */
package com.cynetec.jamendo.dialog;

import android.app.Activity;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.WSError;
import com.cynetec.jamendo.api.impl.JamendoGet2ApiImpl;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.activity.PlayerActivity;
import com.fenvarex.tingshu.common.AppData;

import org.json.JSONException;

/**
 * Loads the album's chapters and opens the player on its first one, as the album screens do.
 */
public class PlayerAlbumLoadingDialog extends LoadingDialog<Album, Album> {

	public PlayerAlbumLoadingDialog(Activity activity, int loadingMsg, int failMsg) {
		super(activity, loadingMsg, failMsg);
	}

	@Override
	public Album doInBackground(Album... params) {
		try {
			Album album = params[0];
			// Sets the album's tracks in place, so the caller's Album object carries them
			// afterwards as well.
			album.setTracks(new JamendoGet2ApiImpl().getAlbumTracks(album,
					MOWTingShuApplication.getInstance().getStreamEncoding()));
			return album;
		} catch (JSONException e) {
			return null;
		} catch (WSError e) {
			publishProgress(e);
			return null;
		}
	}

	@Override
	public void doStuffWithResult(Album album) {
		AppData appData = AppData.getInstance();
		appData.playListAlbum = album;
		appData.playIndex = 0;
		PlayerActivity.launch(mActivity, new Playlist());
	}
}
