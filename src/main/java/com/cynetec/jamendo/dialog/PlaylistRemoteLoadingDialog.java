/*
 * Resolves a PlaylistRemote's chapter ids into tracks and their albums, and builds a Playlist that
 * pairs them by position. It then starts the intent given at construction, with the playlist as
 * its "playlist" extra.
 */
package com.cynetec.jamendo.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.JamendoGet2Api;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.PlaylistRemote;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.api.WSError;
import com.cynetec.jamendo.api.impl.JamendoGet2ApiImpl;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.common.AppData;

import org.json.JSONException;

/**
 * Looks up the chapters of a remote playlist and starts the given player intent with them.
 */
public class PlaylistRemoteLoadingDialog extends LoadingDialog<PlaylistRemote, Playlist> {

	private final Intent mIntent;

	public PlaylistRemoteLoadingDialog(Activity activity, int loadingMsg, int failMsg, Intent intent) {
		super(activity, loadingMsg, failMsg);
		mIntent = intent;
	}

	@Override
	public Playlist doInBackground(PlaylistRemote... params) {
		try {
			int[] ids = params[0].getTrackIds();
			JamendoGet2Api api = new JamendoGet2ApiImpl();
			// Both lookups take the same ids in the same order, so tracks[i] and albums[i] belong
			// to the same chapter. An empty id list gives an empty playlist.
			Track[] tracks = api.getTracksByTracksId(ids, MOWTingShuApplication.getInstance().getStreamEncoding());
			Album[] albums = api.getAlbumsByTracksId(ids);
			Playlist playlist = new Playlist();
			for (int i = 0; i < tracks.length; i++) {
				// The first add selects entry 0.
				playlist.addTrack(tracks[i], albums[i]);
			}
			return playlist;
		} catch (JSONException e) {
			return null;
		} catch (WSError e) {
			// The WSError message is toasted first, and then the null return adds the fail
			// message.
			publishProgress(e);
			return null;
		}
	}

	/**
	 * The player would otherwise append the last album opened from a list to this playlist.
	 */
	@Override
	public void doStuffWithResult(Playlist playlist) {
		AppData.getInstance().playListAlbum = null;
		// The cast selects the Parcelable overload of putExtra. Playlist is also Serializable, so
		// without it the call would be ambiguous.
		mIntent.putExtra("playlist", (Parcelable) playlist);
		mActivity.startActivity(mIntent);
	}
}
