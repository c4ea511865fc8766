/*
 * Fetches albums and chapters over HTTP. Every public lookup goes through get, which builds the
 * request URL, checks the HTTP status, parses the JSON body and rejects replies whose result field
 * is not 100. album maps a reply's album object with Gson, and track copies chapter fields into a
 * Track. Each call blocks on the network and opens a new connection; the id-based lookups make one
 * request per id.
 */
package com.cynetec.jamendo.api.impl;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.JamendoGet2Api;
import com.cynetec.jamendo.api.License;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.api.WSError;
import com.cynetec.jamendo.util.Helper;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads albums and chapters from the backend's GetAlbumById, GetChapters and GetChapterById; a
 * reply whose result is not 100 is a failed request.
 * The stream encoding is not a backend parameter: each chapter has one audio location.
 */
public class JamendoGet2ApiImpl implements JamendoGet2Api {

	private static final String HOST = "http://api.audiobook.example/";

	@Override
	public Album getAlbumById(int id) throws JSONException, WSError {
		return album(get("GetAlbumById", "albumId=" + id));
	}

	@Override
	public Track[] getAlbumTracks(Album album, String encoding) throws JSONException, WSError {
		// Asks for page 1 with a page size of 1000 in a single request, so an album with more
		// chapters returns only its first 1000.
		JSONArray chapters = get("GetChapters", "albumId=" + album.getAlbumId()
				+ "&pageSize=1000&pageNumber=1").getJSONArray("chapters");
		// An empty chapters array gives an empty result array. A missing chapters array throws
		// JSONException.
		Track[] tracks = new Track[chapters.length()];
		for (int i = 0; i < tracks.length; i++) {
			tracks[i] = track(chapters.getJSONObject(i), album);
		}
		return tracks;
	}

	@Override
	public Track[] getTracksByTracksId(int[] ids, String encoding) throws JSONException, WSError {
		Track[] tracks = new Track[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Each GetChapterById reply carries the chapter in a chapters array along with its
			// album, so both objects are built from one request.
			JSONObject reply = getChapter(ids[i]);
			tracks[i] = track(reply.getJSONArray("chapters").getJSONObject(0), album(reply));
		}
		return tracks;
	}

	@Override
	public Album[] getAlbumsByTracksId(int[] ids) throws JSONException, WSError {
		// Repeats the same GetChapterById requests as getTracksByTracksId, so loading both for n
		// ids costs 2n requests.
		Album[] albums = new Album[ids.length];
		for (int i = 0; i < ids.length; i++) {
			albums[i] = album(getChapter(ids[i]));
		}
		return albums;
	}

	@Override
	public License getAlbumLicense(Album album) throws WSError {
		try {
			Album full = getAlbumById(album.getAlbumId());
			return new License(full.getPublisher(), full.getPublishTime());
		} catch (JSONException e) {
			// Turns a parse failure into WSError, because this method declares only WSError.
			throw new WSError(e.toString());
		}
	}

	private JSONObject getChapter(int id) throws JSONException, WSError {
		return get("GetChapterById", "chapterId=" + id);
	}

	private static Album album(JSONObject reply) throws JSONException {
		try {
			// Gson reports bad JSON through its own unchecked exception, which is rewrapped here
			// so callers handle a single exception type.
			return new Gson().fromJson(reply.getJSONObject("album").toString(), Album.class);
		} catch (JsonParseException e) {
			throw new JSONException(e.toString());
		}
	}

	/**
	 * Builds the track as the chapter screens do; chapterLong and chapterSize may be numeric text.
	 */
	private static Track track(JSONObject chapter, Album album) throws JSONException {
		Track track = new Track();
		track.setId(chapter.getInt("chapterId"));
		track.setName(chapter.getString("chapterName"));
		track.setArtistname(album.getArtist() == null ? null : album.getArtist().getArtistName());
		// getInt accepts numeric text such as "125" and throws when the value is not a number.
		track.setDuration(chapter.getInt("chapterLong"));
		track.setUrl(chapter.getString("chapterLocation"));
		track.setStream(chapter.getString("chapterLocation"));
		// A missing or unreadable size becomes 0, and a missing chapterIdx also becomes 0.
		track.setSize(chapter.optDouble("chapterSize", 0));
		track.setNumAlbum(chapter.optInt("chapterIdx"));
		return track;
	}

	private static JSONObject get(String path, String params) throws JSONException, WSError {
		String body;
		try {
			// Appends the shared base parameters after the call's own, for example
			// GetChapterById?chapterId=7&<base>.
			HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path + "?" + params + "&"
					+ Utils.getParamBaseString(MOWTingShuApplication.getInstance())).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new WSError(path + ": HTTP " + connection.getResponseCode());
				}
				body = Helper.readString(connection.getInputStream());
			} finally {
				// Runs even when the status check throws, so a failed request still frees the
				// connection.
				connection.disconnect();
			}
		} catch (IOException e) {
			throw new WSError(e.toString());
		}
		JSONObject reply = new JSONObject(body);
		// A reply with no result field counts as success. Any other value, such as 0, throws
		// WSError carrying resultString, or the path if resultString is absent.
		if (reply.optInt("result", 100) != 100) {
			throw new WSError(reply.optString("resultString", path));
		}
		return reply;
	}
}
