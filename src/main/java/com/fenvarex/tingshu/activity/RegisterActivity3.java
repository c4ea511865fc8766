/*
 * Final registration step: takes the phone number from the intent extras and a password of at
 * least 6 characters and sends them to the registration endpoint. On result 100 it stores the
 * returned session and user in AppData, saves the user id and the login credentials to
 * preferences, renews the download manager and returns to MainActivity. Any other result shows the
 * server's message and goes back to RegisterActivity1. Network errors only show a toast and keep
 * the screen open.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.MOWLoading;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegisterActivity3 extends Activity {
	private EditText			mUserName, mPassword;
	private LoadControler		mLoadControler	= null;
	private MOWLoading			mOWLoading;
	private String telephone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register3);
		mUserName = (EditText) findViewById(R.id.editText_feedback);
		mPassword = (EditText) findViewById(R.id.editText_password);
		Bundle bundle = getIntent().getExtras();
		// The telephone extra must be present; it becomes both the registered phone number and the
		// saved login name.
		telephone = bundle.getString("telephone");

		// 返回
		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 提交注册
		TextView textView_next = (TextView) findViewById(R.id.textView_next);
		textView_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Register();
			}
		});
	}

	private void Register() {
			// Surrounding spaces are trimmed before the length check, so "  12345 " counts as 5
			// characters and is rejected.
			String password = mPassword.getText().toString().trim();
			if (password == null || password.length() < 6) {
				Toast.makeText(this, "密码不能小于6位", Toast.LENGTH_SHORT).show();
			} else

			{
				// 获取服务器地址路径
				String url = "http://www.audiobooks.example/MOWRegist";
				String commonParams = Utils.getParamBaseString(this);

				String params = "phoneNumber=";
				params += telephone;
				params += "&pwd=";
				try {
					// On an encoding failure the raw password is appended instead.
					params += URLEncoder.encode(password, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					params += password;
				}

				mLoadControler = RequestManager.getInstance().get(url + "?" + params + "&" + commonParams, new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String response, String url, int actionId) {
						System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);

						// 将返回的json转为对象
						mOWLoading = JsonUtils.fromJson(response, new TypeToken<MOWLoading>() {
						});

						// 100 is the success code; the session is stored first because the userId
						// preference is read from it on the next line.
						if (mOWLoading.getResult() == 100) {
							AppData appData = AppData.getInstance();
							appData.session = mOWLoading.getSession();
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RegisterActivity3.this);
							settings.edit().putInt("userId", appData.session.getUserId()).commit();
							MOWTingShuApplication.getInstance().reNewDownloadManager();

							appData.user = mOWLoading.getUser();
							saveSharePreferences(true, true);
							Toast.makeText(RegisterActivity3.this, "注册成功", Toast.LENGTH_SHORT).show();

							Intent intent = new Intent(RegisterActivity3.this, MainActivity.class);
							// CLEAR_TOP removes the registration screens above an existing
							// MainActivity.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} else {
							Toast.makeText(RegisterActivity3.this, mOWLoading.getResultString(), Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(RegisterActivity3.this, RegisterActivity1.class);
							// Reusing the first step with CLEAR_TOP drops this screen and
							// RegisterActivity2 from the stack so the user starts over.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}

					@Override
					public void onError(String errorMsg, String url, int actionId) {
						System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
						Toast.makeText(RegisterActivity3.this, getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}
				}, 1);
			}
		
	}

	private void saveSharePreferences(boolean saveUserName, boolean savePassword) {
		// Login details go to their own preferences file, separate from the default preferences
		// that hold userId.
		SharedPreferences share = this.getSharedPreferences("MAP_SHARE_LOGIN_TAG", MODE_PRIVATE);
		if (saveUserName) {
			Log.d(this.toString(), "saveUserName=" + telephone);
			share.edit().putString(Utils.SHARE_LOGIN_USERNAME, telephone).commit();
		}

		if (savePassword) {
			// Stores the field text as typed, without the trim applied before sending.
			share.edit().putString(Utils.SHARE_LOGIN_PASSWORD, mPassword.getText().toString()).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
