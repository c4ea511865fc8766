/*
 * Holds one eagerly created instance whose public fields are read and written directly by the
 * screens, with no locking. For example, TingShuGuanActivity stores its pager here.
 */
package com.fenvarex.tingshu.common;

import java.util.List;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.fenvarex.tingshu.model.Session;
import com.fenvarex.tingshu.model.User;
import com.fenvarex.tingshu.model.UserSetting;

/** State shared by the screens: login, settings and what the player is to play. */
public class AppData {
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final AppData instance = new AppData();

	public Session session;
	public User user;
	public List<UserSetting> userSettings;
	public Album playListAlbum;
	public int playIndex;
	public Playlist downLoadPlaylist;
	public Activity mainActivity;
	public ViewPager viewPager;
	public String appid_weixin;

	public static AppData getInstance() {
		return instance;
	}
}
