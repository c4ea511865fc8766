/*
 * Settings screen that shows and edits the logged-in user's preferences and account state.
 * onCreate wires the rows and buttons, restores the two switches from AppData.userSettings and
 * shows the combined cache size. onResume refreshes the login label and the login/logout button
 * image from AppData.user. Switch changes go to the server through updateUserSetting, whose reply
 * replaces AppData.userSettings and re-syncs the switches. The login button either opens
 * LoginActivity or calls logout, which clears AppData.session and AppData.user only after the
 * server answers; every network outcome is reported by toast.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.GetCollectionChapters;
import com.fenvarex.tingshu.model.UserSetting;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.util.ConstantMethod;
import com.fenvarex.tingshu.util.DialogHelper;
import com.fenvarex.tingshu.util.ImageFileCache;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.UpdateManager;
import com.fenvarex.tingshu.util.Utils;
import com.cynetec.jamendo.util.download.DownloadHelper;
import com.cynetec.jamendo.util.download.DownloadJob;
import com.cynetec.jamendo.util.download.DownloadManager;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import me.imid.view.SwitchButton;

public class SettingActivity extends Activity implements View.OnClickListener {

	private SwitchButton checkbox_wifi;
	private SwitchButton checkbox_push;
	/**
	 * Shared singleton state (user, session, userSettings) that this screen reads and that the
	 * request callbacks overwrite.
	 */
	private AppData appData;
	private LoadControler mLoadControler = null;
	private Button button_login;
	private GetCollectionChapters getCollectionChapters;// -----------------用户从服务器反馈来的设置信息
	private TextView textView_login;
	/**
	 * A new instance is built on each check-update tap, so only the latest check is referenced.
	 */
	private UpdateManager mUpdateManager;

	/**
	 * Its directory is counted in the cache size and is deleted together with the downloads when
	 * the cache is cleared.
	 */
	ImageFileCache imageFileCache = new ImageFileCache();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		appData = AppData.getInstance();

		textView_login = (TextView) this.findViewById(R.id.textView_login);

		RelativeLayout RelativeLayout_acountsetting = (RelativeLayout) findViewById(R.id.RelativeLayout_acountsetting);
		RelativeLayout_acountsetting.setOnClickListener(this);

		checkbox_wifi = (SwitchButton) this.findViewById(R.id.checkbox_wifi);
		checkbox_push = (SwitchButton) this.findViewById(R.id.checkbox_push);

		RelativeLayout RelativeLayout_clearcache = (RelativeLayout) findViewById(R.id.RelativeLayout_clearcache);
		RelativeLayout_clearcache.setOnClickListener(this);

		RelativeLayout RelativeLayout_about = (RelativeLayout) findViewById(R.id.RelativeLayout_about);
		RelativeLayout_about.setOnClickListener(this);

		RelativeLayout RelativeLayout_checkupdate = (RelativeLayout) findViewById(R.id.RelativeLayout_checkupdate);
		RelativeLayout_checkupdate.setOnClickListener(this);

		button_login = (Button) this.findViewById(R.id.button_login);
		button_login.setOnClickListener(this);

		ImageButton imageButton_back = (ImageButton) this
				.findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		PlayTopButton imageButton_player = (PlayTopButton) this
				.findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(SettingActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		});

		// A setting of type 2 drives the wifi switch and type 3 the push switch; a value of 1
		// means on and any other value means off. Other types are ignored, and with no settings
		// loaded both switches start off.
		if (appData.userSettings != null) {
			for (int i = 0; i < appData.userSettings.size(); i++) {
				UserSetting userSetting = appData.userSettings.get(i);
				if (userSetting.getMowsettingType() == 2) {
					checkbox_wifi.setChecked(userSetting.getMowsettingValue() == 1);
				} else if (userSetting.getMowsettingType() == 3) {
					checkbox_push.setChecked(userSetting.getMowsettingValue() == 1);
				}
			}
		} else {
			checkbox_wifi.setChecked(false);
			checkbox_push.setChecked(false);
		}
		// The listeners are attached only after the initial state is restored, so restoring from
		// AppData sends no update requests. From here on, each toggle sends its type with 1 for on
		// or 0 for off.
		checkbox_wifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				updateUserSetting(2,isChecked ? 1 : 0);
			}
		});
		checkbox_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				updateUserSetting(3,isChecked ? 1 : 0);
			}

		});
		updateCatchSize();
	}

	/**
	 * Adds the byte sizes of the download folder and the image cache directory and shows the sum
	 * formatted by getFormatSize. For example, 3145728 + 1048576 passes 4194304 bytes to the
	 * formatter.
	 */
	private void updateCatchSize() {
		String filePath = DownloadHelper.getDownloadPath(this);
		File file = new File(filePath);
		long size = ConstantMethod.getFolderSize(file);
		long size2 = ConstantMethod.getFolderSize(new File(imageFileCache
				.getDirectory()));
		String size_str = ConstantMethod.getFormatSize(size + size2);
		TextView textView_clearcache = (TextView) findViewById(R.id.textView_clearcache);
		textView_clearcache.setText(size_str);
	}

	/**
	 * The image depends only on whether AppData.user is set, which matches the branch onClick
	 * takes for this button: logout when a user exists, login otherwise.
	 */
	private void updateLastButtonImage() {
		AppData appData = AppData.getInstance();
		if (appData.user != null) {
			button_login.setBackgroundResource(R.drawable.logout);
		} else {
			button_login.setBackgroundResource(R.drawable.loginplease);
		}
	}
	
	/**
	 * Sends one setting change as a GET query. For example, type 2 with value 1 for user 42 gives
	 * userId=42&settingType=2&settingValue=1 followed by the common parameters. With no session,
	 * userId is sent empty.
	 */
	private void updateUserSetting(int settingType,int settingValue) {
		String url = "http://www.audiobook.example/UpdateUserSetting";
		String commonParams = Utils.getParamBaseString(this);
		String params = "userId=";
		AppData appData = AppData.getInstance();
		if (appData.session != null){
			params += appData.session.getUserId();
		}
		params += "&settingType=";
		params += settingType;
		params += "&settingValue=";
		params += settingValue;
		mLoadControler = RequestManager.getInstance().get(
				url + "?" + params + "&" + commonParams, new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String response, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + response);
						getCollectionChapters = JsonUtils.fromJson(
								response, new TypeToken<GetCollectionChapters>() {
								});
						// A reply that fails to parse or has no settings list leaves
						// AppData.userSettings and the switches as they were and only shows the
						// failure toast.
						if (getCollectionChapters == null || getCollectionChapters.getUserSettings() == null) {
							Toast.makeText(SettingActivity.this, "更新设置失败", Toast.LENGTH_SHORT).show();
							return;
						}
						// The server's list becomes the new shared settings, and the switches are
						// set from it by the same type/value rules as onCreate. The UI therefore
						// follows what the server stored rather than what was tapped.
						appData.userSettings = getCollectionChapters.getUserSettings();
						for (int i = 0; i < appData.userSettings.size(); i++) {
							UserSetting userSetting = appData.userSettings.get(i);
							if (userSetting.getMowsettingType() == 2) {
								checkbox_wifi.setChecked(userSetting.getMowsettingValue() == 1);
							} else if (userSetting.getMowsettingType() == 3) {
								checkbox_push.setChecked(userSetting.getMowsettingValue() == 1);
							}
						}
						Toast.makeText(SettingActivity.this, "更新设置成功", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onError(String errorMsg, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);
						// On a network error the switch keeps the state the user tapped, and
						// AppData.userSettings is not changed.
						Toast.makeText(SettingActivity.this, getResources()
								.getString(R.string.networkerror),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
				}, 1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The label reads logged in only when a user exists and at least one of cellphone, QQ,
		// Weibo or Weixin passes isNotEmptyString. A user with none of them is labelled not logged
		// in, although the button image still follows AppData.user alone.
		if (appData.user != null && ( 
				ConstantMethod.isNotEmptyString(appData.user.getMowuserCellphone()) || 
				ConstantMethod.isNotEmptyString(appData.user.getMowuserQq()) || 
				ConstantMethod.isNotEmptyString(appData.user.getMowuserWeibo()) || 
				ConstantMethod.isNotEmptyString(appData.user.getMowuserWeixin()))){
			textView_login.setText("已登录");
		}else{
			textView_login.setText("未登录");
		}

		MobclickAgent.onResume(this);
		updateLastButtonImage();
		PlayTopButton imageButton_player = (PlayTopButton) this
				.findViewById(R.id.imageButton_player);
		imageButton_player.updateAnimState();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_login: {
			AppData appData = AppData.getInstance();
			// Uses the same AppData.user test as updateLastButtonImage, so the button's image
			// tells which action a tap will take.
			if (appData.user == null) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this, LoginActivity.class);
				startActivity(intent);
			} else {
				logout();
			}
			break;
		}
		case R.id.RelativeLayout_acountsetting:
			// Account settings need a user; without one, only a login prompt toast is shown.
			if (appData.user != null) {
				Intent intent = new Intent();
				intent.setClass(SettingActivity.this,
						AccountSettingActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(SettingActivity.this, "请登录", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.RelativeLayout_clearcache:
			DialogHelper.Confirm(
					SettingActivity.this,
					"提示",
					"清除缓存会删除下载专辑是否继续",
					"清除",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Every download job known to the download manager is deleted before
							// the download and image folders are removed.
							DownloadManager mDownloadManager = MOWTingShuApplication
									.getInstance().getDownloadManager();
							ArrayList<DownloadJob> jobs = mDownloadManager
									.getAllDownloads();
							for (int i = 0; i < jobs.size(); i++) {
								mDownloadManager.deleteDownload(jobs.get(i));
							}
							String filePath = DownloadHelper
									.getDownloadPath(SettingActivity.this);
							boolean result = ConstantMethod
									.DeleteFolder(filePath);
							boolean result2 = ConstantMethod
									.DeleteFolder(imageFileCache.getDirectory());

							// Success is reported if either folder deletion returned true, and
							// only then is the size label recomputed. If both fail, the old size
							// stays shown.
							if (result || result2) {
								updateCatchSize();
								Toast.makeText(SettingActivity.this, "清除缓存成功",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(SettingActivity.this, "清除缓存失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					}, "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			break;
		case R.id.RelativeLayout_about:
			Intent intent = new Intent();
			intent.setClass(SettingActivity.this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.RelativeLayout_checkupdate:
			// A new UpdateManager replaces the previous reference on every tap.
			mUpdateManager = new UpdateManager(SettingActivity.this);
			mUpdateManager.checkUpdateInfo();
			break;
		}
	}

	private void logout() {
		String url = "http://www.audiobook.example/MOWLogout";
		String commonParams = Utils.getParamBaseString(this);
		// The logout query carries userId from the session and the user name URL-encoded as UTF-8,
		// so spaces and non-ASCII characters become percent escapes. Either value is sent empty
		// when the session or user is missing, and the name is also empty if encoding throws.
		String params = "userId=";
		AppData appData = AppData.getInstance();
		if (appData.session != null){
			params += appData.session.getUserId();
		}
		params += "&userName=";
		if (appData.user != null){
			try {
				params += URLEncoder.encode(appData.user.getMowuserName(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		mLoadControler = RequestManager.getInstance().get(
				url + "?" + params + "&" + commonParams, new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String response, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + response);
						Toast.makeText(SettingActivity.this, "退出登录成功", Toast.LENGTH_SHORT)
								.show();
						// Local login state is cleared only on a successful reply; on error the
						// user stays logged in locally.
						appData.session = null;
						appData.user = null;
						button_login.setBackgroundResource(R.drawable.loginplease);
						textView_login.setText("未登录");
					}

					@Override
					public void onError(String errorMsg, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);

						Toast.makeText(SettingActivity.this, getResources()
								.getString(R.string.networkerror),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
				}, 1);
	}

	/**
	 * Pairs with the MobclickAgent.onResume call in onResume.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
