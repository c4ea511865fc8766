/*
 * Lets the signed-in user change their nickname. The field opens prefilled and fully selected,
 * with the soft keyboard raised. Either the edit button or the keyboard's done action sends the
 * new name, along with the user's id and sex, in a GET request. Success updates the cached user in
 * AppData and closes the screen; failure shows a toast and leaves the screen open for another try.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class ModifyAliaActivity extends Activity {
	private LoadControler mLoadControler = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_modifyalia);
		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button Button_edit = (Button) findViewById(R.id.Button_edit);
		Button_edit.setTextSize(15);
		Button_edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//向服务器发送昵称
				putUserInfoToServer();
			}
		});

		final EditText editText_alia = (EditText) findViewById(R.id.editText_alia);
		editText_alia.requestFocus();
		editText_alia.setFocusable(true);

		// A one-shot timer that cancels itself asks for the keyboard after 500 ms, so the field
		// has been laid out and focused before showSoftInput runs.
		Timer timer=new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				InputMethodManager inputManager =    
						(InputMethodManager)editText_alia.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(editText_alia, 0);
				timer.cancel();
			}
		},500);

		AppData appData = AppData.getInstance();
		if (appData.user != null) {
			editText_alia.setText(appData.user.getMowuserNikeName());
			// Selecting all of the prefilled text means the first keystroke replaces the old
			// nickname.
			Selection.selectAll(editText_alia.getText());//全选文本
		}
		editText_alia.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the done action submits. Other editor actions return false and keep their
				// default behaviour.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					//提交昵称
					putUserInfoToServer();
					return true;
				}
				return false;
			}
		});
	}
	/**
	 * Builds the query userId=<id>&nikeName=<encoded>&sex=<sex>, then appends the common
	 * parameters; for example, a nickname of "a b" is sent as a+b. Without a cached user, a toast
	 * asks the user to log in and nothing is sent. Without a session, the userId value is left
	 * empty.
	 */
	private void putUserInfoToServer() {
		//向服务器发送昵称
		final String url = "http://www.audiobooks.example/UpdateUserInfo";
		String commonParams = Utils.getParamBaseString(this);
		String params = "userId=";
		AppData appData = AppData.getInstance();
		if (appData.user == null) {
			Toast.makeText(this, "请登录", Toast.LENGTH_SHORT).show();
			return;
		}
		if (appData.session != null) {
			params += appData.session.getUserId();
		}
		params += "&nikeName=";
		final EditText editText_alia = (EditText) findViewById(R.id.editText_alia);
		try {
			params += URLEncoder.encode(editText_alia.getText().toString(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		params += "&sex=";
		// Sex is sent again unchanged from the cached user alongside the new nickname.
		params += appData.user.getMowuserSex();
		RequestManager.getInstance().get(url + "?" + params + "&" + commonParams, new RequestManager.RequestListener() {

			@Override
			public void onSuccess(String response, String url, int actionId) {
				System.out.println("actionId:"+actionId+", OnSucess!\n"+response);
				Toast.makeText(ModifyAliaActivity.this, "更新用户信息成功", Toast.LENGTH_SHORT).show();
				//更新user
				AppData appData = AppData.getInstance();
				// The field is read again when the response arrives, and that text becomes the
				// cached nickname.
				appData.user.setMowuserNikeName(editText_alia.getText().toString());
				//结束界面
				finish();
			}

			@Override
			public void onError(String errorMsg, String url, int actionId) {
				System.out.println("actionId:"+actionId+", onError!\n"+errorMsg);
				// On failure the screen stays open with the typed text, so the user can submit
				// again.
				Toast.makeText(ModifyAliaActivity.this, "更新用户信息失败", Toast.LENGTH_SHORT).show();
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
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
