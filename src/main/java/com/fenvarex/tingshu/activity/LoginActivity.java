/*
 * Presents a sign-in screen that takes an account name and password, or hands off to a QQ or
 * WeChat authorization flow, and trades either credential for a server session. Every route sends
 * an HTTP GET through the RequestManager singleton and parses the JSON reply into MOWLoading. A
 * result of 100 puts the session and user into the AppData singleton, writes the user id to
 * default preferences and rebuilds the application's download manager. The password route then
 * saves the typed values and closes the screen. The third-party routes open AccountSettingActivity
 * with the profile fields the provider returned.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrito.ytcore.login.AuthListener;
import cn.pelrito.ytcore.login.AuthLogin;
import cn.pelrito.ytcore.login.AuthUserInfo;
import cn.pelrito.ytcore.util.YtToast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.MOWTingShuApplication;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.dev.DevConst;
import com.fenvarex.tingshu.model.MOWLoading;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 登陆操作
 * 
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds the account name; onCreate restores its text from the private login preferences, and
	 * Login, onClick and saveSharePreferences read it again.
	 */
	private EditText mUserName;
	private EditText mPassword;
	/**
	 * The last parsed server reply; each success callback overwrites it, so it always reflects the
	 * most recent response only.
	 */
	private MOWLoading mOWLoading;
	/**
	 * Handle returned by RequestManager for the latest request; the password, QQ and Sina paths
	 * assign it.
	 */
	private LoadControler mLoadControler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// DENSITY is set twice; the display-metrics value assigned a few lines below is the one
		// that remains.
		DevConst.DENSITY = getResources().getDisplayMetrics().density;
		DisplayMetrics dm=new DisplayMetrics();
		// Fills dm with the default display's pixel size so width, height and density are kept in
		// static DevConst fields.
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		DevConst.SCREEN_WIDTH=dm.widthPixels;      
		DevConst.SCREEN_HEIGHHT=dm.heightPixels;            
		DevConst.DENSITY=dm.density;   
		
		mUserName = (EditText) findViewById(R.id.editText_feedback);
		mPassword = (EditText) findViewById(R.id.editText_password);

		// The same file name is used by saveSharePreferences and clearSharePassword; changing it
		// in only one place would make the saved name and password unreadable here.
		SharedPreferences share = LoginActivity.this.getSharedPreferences(
				"MAP_SHARE_LOGIN_TAG", MODE_PRIVATE);

		// The "" defaults mean that on a first launch, or after clearSharePassword, the fields
		// start empty.
		String userName = share.getString(Utils.SHARE_LOGIN_USERNAME, "");
		String password = share.getString(Utils.SHARE_LOGIN_PASSWORD, "");

		mUserName.setText(userName);
		mPassword.setText(password);

		Button button_login = (Button) findViewById(R.id.button_login);
		button_login.setOnClickListener(this);

		TextView textView_getPassWord = (TextView) findViewById(R.id.textView_getPassWord);
		textView_getPassWord.setOnClickListener(this);

		Button Button_register = (Button) findViewById(R.id.Button_register);
		Button_register.setOnClickListener(this);

		LinearLayout LinearLayout_qqlogin = (LinearLayout) findViewById(R.id.LinearLayout_qqlogin);
		LinearLayout_qqlogin.setOnClickListener(this);

		LinearLayout LinearLayout_weixinlogin = (LinearLayout) findViewById(R.id.LinearLayout_weixinlogin);
		LinearLayout_weixinlogin.setOnClickListener(this);

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		// The back button only finishes this screen and sets no result.
		imageButton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The player button opens PlayerActivity; onResume refreshes its animation every time this
		// screen returns to the foreground.
		PlayTopButton imageButton_player=(PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(); 
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.setClass(LoginActivity.this, PlayerActivity.class);
			    startActivity(intent);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts analytics tracking for this screen; MobclickAgent.onPause in onPause closes it,
		// so both must stay paired.
		MobclickAgent.onResume(this);
		// Looked up again because no field keeps a reference to the player button.
		PlayTopButton imageButton_player=(PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.updateAnimState();
	}

	/**
	 * 登陆操作
	 */
	private void Login() {
		// Values are trimmed here, while onClick checks the untrimmed text, so a name of only
		// spaces passes that check and is sent as an empty value.
		String username = mUserName.getText().toString().trim();
		String password = mPassword.getText().toString().trim();

		String url = "http://www.audio-books.example/MOWLogin";
		// Common request parameters from Utils, appended after the action parameters.
		String params = Utils.getParamBaseString(this);
		String actionParams = "username=";
		// URLEncoder escapes reserved characters, so a password such as "a&b" is sent as "a%26b"
		// and cannot start a new query parameter; a space becomes "+". UTF-8 is a charset every
		// Java platform must support, so the catch is not expected to run.
		try {
			actionParams += URLEncoder.encode(username, "UTF-8");
			actionParams += "&pwd=";
			actionParams += URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The final URL has the form url?username=...&pwd=...&common, and the last argument 1 is
		// the actionId echoed back to the callbacks, where it is printed.
		mLoadControler = RequestManager.getInstance().get(
				url + "?" + actionParams + "&" + params, new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String jsonString, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + jsonString);
						// The anonymous TypeToken subclass carries the MOWLoading type to the
						// Gson-based parser.
						mOWLoading = JsonUtils.fromJson(jsonString,
								new TypeToken<MOWLoading>() {
								});
						// Only a result of 100 counts as success; any other value shows the
						// server's own result string and leaves the screen open.
						if (mOWLoading.getResult() == 100) {
							AppData appData = AppData.getInstance();
							// The session is stored first because the next statement reads the
							// user id from it.
							appData.session = mOWLoading.getSession();
							SharedPreferences settings = PreferenceManager
									.getDefaultSharedPreferences(LoginActivity.this);
							settings.edit()
									.putInt("userId",
											appData.session.getUserId())
									.commit();
							// Runs after the new user id has been committed to default
							// preferences.
							MOWTingShuApplication.getInstance()
									.reNewDownloadManager();

							appData.user = mOWLoading.getUser();

							// Saves name and password exactly as typed (untrimmed) and only after
							// success, so a failed attempt never overwrites the stored values.
							saveSharePreferences(true, true);
							Toast.makeText(LoginActivity.this, "登录成功",
									Toast.LENGTH_SHORT).show();
							// Closing returns to whichever screen started the login.
							finish();
						} else {
							Toast.makeText(LoginActivity.this,
									mOWLoading.getResultString(),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onError(String errorMsg, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);
						// Any transport failure shows the same generic network message, whatever
						// errorMsg says.
						Toast.makeText(
								LoginActivity.this,
								getResources().getString(
										R.string.networkerror),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}

				}, 1);

	}

	/**
	 * 保存用户名密码
	 */
	private void saveSharePreferences(boolean saveUserName, boolean savePassword) {
		// Each flag writes through its own editor and commit, so name and password are saved in
		// separate synchronous writes.
		SharedPreferences share = LoginActivity.this.getSharedPreferences(
				"MAP_SHARE_LOGIN_TAG", MODE_PRIVATE);

		if (saveUserName) {
			Log.d(this.toString(), "saveUserName=" + mUserName.getText().toString());
			share.edit()
					.putString(Utils.SHARE_LOGIN_USERNAME,
							mUserName.getText().toString()).commit();
		}

		if (savePassword) {
			share.edit()
					.putString(Utils.SHARE_LOGIN_PASSWORD,
							mPassword.getText().toString()).commit();
		}
	}

	/**
	 * Blanks the stored password by writing "" instead of removing the key; onCreate then shows an
	 * empty password field either way.
	 */
	private void clearSharePassword() {
		SharedPreferences share = LoginActivity.this.getSharedPreferences(
				"MAP_SHARE_LOGIN_TAG", MODE_PRIVATE);
		share.edit().putString(Utils.SHARE_LOGIN_PASSWORD, "").commit();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Dispatches by view id; every view handled here was registered with this listener in
		// onCreate.
		switch (v.getId()) {
		case R.id.button_login:
			String username = mUserName.getText().toString();
			String password = mPassword.getText().toString();
			int ret = 0;
			// The name is checked first, so when both fields are empty only the name message
			// appears.
			if (username == null || "".equals(username)) {
				ret = R.string.usernameisempty;
			} else if (password == null || "".equals(password)) {
				ret = R.string.passwordisempty;
			}
			// ret stays 0 only when both fields have text, since Android resource ids are never 0.
			if (ret != 0) {
				Toast.makeText(this, getResources().getString(ret),
						Toast.LENGTH_SHORT).show();
			} else {
				Login();
			}
			break;
		case R.id.Button_register:
			Intent intent = new Intent();
			intent.setClass(this, RegisterActivity1.class);
			startActivity(intent);
			break;
		case R.id.textView_getPassWord:
			Intent intent3 = new Intent();
			intent3.setClass(this, ResetPasswordActivity1.class);
			startActivity(intent3);
			break;
		case R.id.LinearLayout_qqlogin:
			// A new AuthLogin is made per click, and its results arrive through the shared
			// authListener field.
			AuthLogin authLoginQQ = new AuthLogin();
			
			authLoginQQ.qqAuth(this, authListener);
			break;
		case R.id.LinearLayout_weixinlogin:
			AuthLogin authLoginWECHAT = new AuthLogin();
			authLoginWECHAT.wechatAuth(this,authListener);
			break;
		default:
			break;
		}
	}
	
	

	/**
	 * 鉴权后，请求返回的监听器
	 */
	AuthListener authListener = new AuthListener() {
		/**
		 * 鉴权成功回调，获取到用户信息后，可调用AuthUserInfo提供的方法获取各个平台返回的信息详情
		 * 
		 * @param info
		 */
		public void onAuthSucess(final AuthUserInfo info) {
			// Branches on the platform that produced info. QQ, Sina and WeChat each call
			// MOWThirdPartLogin with the provider's id as account and an accountType of 1, 3 or 2.
			// The Tencent Weibo branch only logs.
			YtToast.showS(LoginActivity.this, "onAuthSucess");
			if (info.isQqPlatform()) {
				Log.w("QQ", info.getQqUserInfoResponse());
				Log.w("QQ", info.getQqOpenid());
				Log.w("QQ", info.getQqGender());
				Log.w("QQ", info.getQqImageUrl());
				Log.w("QQ", info.getQqNickName());
				
				String url = "http://www.audio-books.example/MOWThirdPartLogin";
				String commonParams = Utils.getParamBaseString(LoginActivity.this);
				String actionParams = "account=";
				// The openid is appended as returned, without URL encoding, unlike the password
				// route.
				actionParams += info.getQqOpenid();
				actionParams += "&accountType=1";
				mLoadControler = RequestManager.getInstance().get(
						url + "?" + actionParams + "&" + commonParams,
						new RequestManager.RequestListener() {
							@Override
							public void onSuccess(String jsonString, String url,
									int actionId) {
								System.out.println("actionId:" + actionId
										+ ", OnSucess!\n" + jsonString);
								mOWLoading = JsonUtils.fromJson(jsonString,
										new TypeToken<MOWLoading>() {
										});
								// Success is handled like Login, except that no name or password
								// is saved and the screen is not finished; AccountSettingActivity
								// is opened instead.
								if (mOWLoading.getResult() == 100) {

									AppData appData = AppData.getInstance();
									appData.session = mOWLoading.getSession();
									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(LoginActivity.this);
									settings.edit()
											.putInt("userId",
													appData.session.getUserId())
											.commit();
									MOWTingShuApplication.getInstance()
											.reNewDownloadManager();

									appData.user = mOWLoading.getUser();

									Toast.makeText(LoginActivity.this, "登录成功",
											Toast.LENGTH_SHORT).show();
									
									// Extras carry the QQ profile under qq-prefixed keys, with
									// "from" set to "qq" to mark the provider.
									Intent intent = new Intent(LoginActivity.this, AccountSettingActivity.class);
									intent.putExtra("from", "qq");
									intent.putExtra("qqGender", info.getQqGender());
									intent.putExtra("qqImageUrl", info.getQqImageUrl());
									intent.putExtra("qqNickName", info.getQqNickName());
									intent.putExtra("qqOpenid", info.getQqOpenid());
									// Started for a result with request code 0, whereas the WeChat
									// branch uses plain startActivity.
									LoginActivity.this.startActivityForResult(intent, 0);
								} else {
									Toast.makeText(LoginActivity.this,
											mOWLoading.getResultString(),
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onError(String errorMsg, String url,
									int actionId) {
								System.out.println("actionId:" + actionId
										+ ", onError!\n" + errorMsg);
								Toast.makeText(
										LoginActivity.this,
										getResources().getString(
												R.string.networkerror),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onRequest() {
								System.out.println("request send...");
							}

						}, 1);
			} else if (info.isSinaPlatform()) {
				Log.w("Sina", info.getSinaUserInfoResponse());
				Log.w("Sina", info.getSinaUid());
				Log.w("Sina", info.getSinaGender());
				Log.w("Sina", info.getSinaName());
				Log.w("Sina", info.getSinaProfileImageUrl());
				Log.w("Sina", info.getSinaScreenname());
				
				// Same request shape as the QQ branch, with the Sina uid as account and
				// accountType 3.
				String url = "http://www.audio-books.example/MOWThirdPartLogin";
				String commonParams = Utils.getParamBaseString(LoginActivity.this);
				String actionParams = "account=";
				actionParams += info.getSinaUid();
				actionParams += "&accountType=3";
				mLoadControler = RequestManager.getInstance().get(
						url + "?" + actionParams + "&" + commonParams,
						new RequestManager.RequestListener() {
							@Override
							public void onSuccess(String jsonString, String url,
									int actionId) {
								System.out.println("actionId:" + actionId
										+ ", OnSucess!\n" + jsonString);
								mOWLoading = JsonUtils.fromJson(jsonString,
										new TypeToken<MOWLoading>() {
										});
								// Success handling matches the QQ branch; only the extras differ.
								if (mOWLoading.getResult() == 100) {

									AppData appData = AppData.getInstance();
									appData.session = mOWLoading.getSession();
									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(LoginActivity.this);
									settings.edit()
											.putInt("userId",
													appData.session.getUserId())
											.commit();
									MOWTingShuApplication.getInstance()
											.reNewDownloadManager();

									appData.user = mOWLoading.getUser();

									Toast.makeText(LoginActivity.this, "登录成功",
											Toast.LENGTH_SHORT).show();
									
									// Extras carry the Sina profile under sina-prefixed keys, with
									// "from" set to "sina".
									Intent intent = new Intent(LoginActivity.this, AccountSettingActivity.class);
									intent.putExtra("from", "sina");
									intent.putExtra("sinaGender", info.getSinaGender());
									intent.putExtra("sinaName", info.getSinaName());
									intent.putExtra("sinaProfileImageUrl", info.getSinaProfileImageUrl());
									intent.putExtra("sinaScreenname", info.getSinaScreenname());
									intent.putExtra("sinaUid", info.getSinaUid());
									LoginActivity.this.startActivityForResult(intent, 0);
								} else {
									Toast.makeText(LoginActivity.this,
											mOWLoading.getResultString(),
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onError(String errorMsg, String url,
									int actionId) {
								System.out.println("actionId:" + actionId
										+ ", onError!\n" + errorMsg);
								Toast.makeText(
										LoginActivity.this,
										getResources().getString(
												R.string.networkerror),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onRequest() {
								System.out.println("request send...");
							}

						}, 1);
			} else if (info.isTencentWbPlatform()) {
				// Logs the Tencent Weibo fields only; no server request follows, so no session is
				// created on this path.
				Log.w("TencentWb", info.getTencentUserInfoResponse());
				Log.w("TencentWb", info.getTencentWbOpenid());
				Log.w("TencentWb", info.getTencentWbName());
				Log.w("TencentWb", info.getTencentWbNick());
				Log.w("TencentWb", info.getTencentWbBirthday());
				Log.w("TencentWb", info.getTencentWbHead());
				Log.w("TencentWb", info.getTencentWbGender());
			} else if (info.isWechatPlatform()) {
				Log.w("Wechat", info.getWeChatUserInfoResponse());
				Log.w("Wechat", info.getWechatOpenId());
				Log.w("Wechat", info.getWechatCountry());
				Log.w("Wechat", info.getWechatImageUrl());
				Log.w("Wechat", info.getWechatLanguage());
				Log.w("Wechat", info.getWechatNickName());
				Log.w("Wechat", info.getWechatProvince());
				Log.w("Wechat", info.getWechatSex());
				
				// Same request shape with the WeChat openid as account and accountType 2.
				String url = "http://www.audio-books.example/MOWThirdPartLogin";
				String commonParams = Utils.getParamBaseString(LoginActivity.this);
				String actionParams = "account=";
				actionParams += info.getWechatOpenId();
				actionParams += "&accountType=2";
				// Unlike the QQ and Sina branches, the returned handle is not kept in
				// mLoadControler.
				RequestManager.getInstance().get(
						url + "?" + actionParams + "&" + commonParams,
						new RequestManager.RequestListener() {
							@Override
							public void onSuccess(String jsonString, String url,
									int actionId) {
								System.out.println("actionId:" + actionId
										+ ", OnSucess!\n" + jsonString);
								mOWLoading = JsonUtils.fromJson(jsonString,
										new TypeToken<MOWLoading>() {
										});
								if (mOWLoading.getResult() == 100) {

									AppData appData = AppData.getInstance();
									appData.session = mOWLoading.getSession();
									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(LoginActivity.this);
									settings.edit()
											.putInt("userId",
													appData.session.getUserId())
											.commit();
									MOWTingShuApplication.getInstance()
											.reNewDownloadManager();

									appData.user = mOWLoading.getUser();

									Toast.makeText(LoginActivity.this, "登录成功",
											Toast.LENGTH_SHORT).show();
									
									// WeChat extras use unprefixed keys (nickname, sex,
									// headimgurl) with "from" set to "weixin", and the activity is
									// started without requesting a result.
									Intent sinaIt = new Intent(LoginActivity.this,
											AccountSettingActivity.class);
									sinaIt.putExtra("from", "weixin");
									sinaIt.putExtra("nickname", info.getWechatNickName());
									sinaIt.putExtra("sex", info.getWechatSex());
									sinaIt.putExtra("headimgurl",
											info.getWechatImageUrl());
									LoginActivity.this.startActivity(sinaIt);
								} else {
									Toast.makeText(LoginActivity.this,
											mOWLoading.getResultString(),
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onError(String errorMsg, String url,
									int actionId) {
								System.out.println("actionId:" + actionId
										+ ", onError!\n" + errorMsg);
								Toast.makeText(
										LoginActivity.this,
										getResources().getString(
												R.string.networkerror),
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onRequest() {
								System.out.println("request send...");
							}

						}, 1);
			}
		}

		/**
		 * 鉴权失败回调函数
		 */
		public void onAuthFail() {
			// Failure and cancellation only show a short toast, and the login screen stays open
			// for another try.
			YtToast.showS(LoginActivity.this, "onAuthFail");
		}

		/**
		 * 鉴权取消回调函数
		 */
		public void onAuthCancel() {
			YtToast.showS(LoginActivity.this, "onAuthCancel");
		}
	};

	/**
	 * Builds a WeChat SendAuth request with the user-info scope and a fixed state string and sends
	 * it through an IWXAPI created from AppData's app id. It then finishes this screen right away,
	 * without waiting for a reply.
	 */
	void weixinLogin() {
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "mowtingshu";
		AppData appData = AppData.getInstance();
		IWXAPI api = WXAPIFactory.createWXAPI(this, appData.appid_weixin, false);
		api.sendReq(req);
		finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics tracking begun in onResume.
		MobclickAgent.onPause(this);
	}
}
