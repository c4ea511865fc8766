/*
 * Declares the blocking backend lookups that turn album and chapter ids into Album, Track and
 * License objects. Implementations throw WSError for failed requests and JSONException for replies
 * they cannot read.
 */
package com.cynetec.jamendo.api;

import org.json.JSONException;

/**
 * Blocking lookups of albums and chapters on the backend; call them off the main thread.
 */
public interface JamendoGet2Api {

	Album getAlbumById(int id) throws JSONException, WSError;

	Track[] getAlbumTracks(Album album, String encoding) throws JSONException, WSError;

	Track[] getTracksByTracksId(int[] ids, String encoding) throws JSONException, WSError;

	Album[] getAlbumsByTracksId(int[] ids) throws JSONException, WSError;

	License getAlbumLicense(Album album) throws WSError;
}
