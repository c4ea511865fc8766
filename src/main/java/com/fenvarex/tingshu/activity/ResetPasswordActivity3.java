/*
 * Takes a new password for the phone number passed in, sends both to the server, and on success
 * logs the user in with the returned session and user. ResetPwd validates the password, builds the
 * request URL and handles the reply. On a success reply it updates AppData, writes the user id to
 * default preferences, renews the download manager and calls saveSharePreferences to keep the
 * credentials for auto login. Every reply, success or failure, moves on to another screen with
 * FLAG_ACTIVITY_CLEAR_TOP.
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

/** 重置密码：设置新密码界面 */
public class ResetPasswordActivity3 extends Activity {
	private EditText mUserName;
	private EditText mPassword;
	private LoadControler mLoadControler = null;
	private MOWLoading mOWLoading;
	/**
	 * Read from the "telephone" extra in onCreate; getExtras() is used without a check, so this
	 * screen must be started with extras.
	 */
	private String telephone;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpassword3);

		mUserName = (EditText) findViewById(R.id.editText_feedback);

		mPassword = (EditText) findViewById(R.id.editText_password);

		telephone = getIntent().getExtras().getString(
				"telephone");

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				finish();

			}
		});

		TextView textView_next = (TextView) findViewById(R.id.textView_next);
		textView_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				ResetPwd();
			}
		});

	}

	private void ResetPwd() {

		String password = mPassword.getText().toString().trim();
		// The trimmed length must be at least 6; for example "  ab12c " trims to 5 characters and
		// is rejected.
		if(password==null || password.length()<6){
			Toast.makeText(ResetPasswordActivity3.this,
					"密码不能小于6位", Toast.LENGTH_SHORT).show();
			return;
		}

		String requestUrl = "http://www.audiobook.example/ResetPwd";
		String basePram = Utils.getParamBaseString(this);

		String param = "phoneNumber=";
		param += telephone;
		param += "&pwd=";
		// Encoding keeps characters such as & or = in the password from splitting the query; if
		// UTF-8 is not supported, the raw text is appended.
		try {
			param += URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			param += password;
		}

		String finalUrl = requestUrl + "?" + param + "&" + basePram;

		mLoadControler = RequestManager.getInstance().get(finalUrl,
				new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String data, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + data);

						mOWLoading = JsonUtils.fromJson(data,
								new TypeToken<MOWLoading>() {
								});
						// Here 100 is the only result treated as success.
						if (mOWLoading.getResult() == 100) {
							AppData appData = AppData.getInstance();
							appData.session = mOWLoading.getSession();
							SharedPreferences sp = PreferenceManager
									.getDefaultSharedPreferences(ResetPasswordActivity3.this);

							// The user id is written with commit(), which finishes synchronously
							// before the download manager is renewed on the next line.
							sp.edit()
									.putInt("userId",
											appData.session.getUserId())
									.commit();
							MOWTingShuApplication.getInstance()
									.reNewDownloadManager();

							appData.user = mOWLoading.getUser();

							// Both flags are true, so the phone number and the password are both
							// stored for auto login.
							saveSharePreferences(true, true);

							Toast.makeText(ResetPasswordActivity3.this, "修改密码成功",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(
									ResetPasswordActivity3.this, MainActivity.class);
							// With CLEAR_TOP, if MainActivity is already in the task, the screens
							// above it, including these reset screens, are removed.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);															
							startActivity(intent);

						} else {
							// On any other result the server's message is shown and the user is
							// sent to RegisterActivity1, again clearing the screens above it if it
							// is in the task.
							Toast.makeText(ResetPasswordActivity3.this,
									mOWLoading.getResultString(),
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(
									ResetPasswordActivity3.this, RegisterActivity1.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);															
							startActivity(intent);
						}

					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}

					@Override
					public void onError(String errorMsg, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);
						// A network failure only shows a message; the user stays here and can tap
						// next again.
						Toast.makeText(
								ResetPasswordActivity3.this,
								getResources().getString(R.string.networkerror),
								Toast.LENGTH_SHORT).show();
					}
				}, 1);
	}

	/**
	 * 保存自动登录信息
	 */
	private void saveSharePreferences(boolean saveUserName,
			boolean savePassword) {
		// These login values go to their own private "MAP_SHARE_LOGIN_TAG" file, apart from the
		// default preferences that hold userId.
		SharedPreferences share = getSharedPreferences(
				"MAP_SHARE_LOGIN_TAG", MODE_PRIVATE);

		if (saveUserName) {
			Log.d(this.toString(), "saveUserName=" + telephone);
			share.edit().putString(Utils.SHARE_LOGIN_USERNAME, telephone)
					.commit();
		}
		if (savePassword) {
			// This stores the field's untrimmed text, while the request sent the trimmed password;
			// each key is committed in a separate edit.
			share.edit()
					.putString(Utils.SHARE_LOGIN_PASSWORD,
							mPassword.getText().toString()).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with MobclickAgent.onPause below so the analytics library can time this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
