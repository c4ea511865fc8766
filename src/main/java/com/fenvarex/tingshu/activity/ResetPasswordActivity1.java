/*
 * Collects a phone number, asks the server whether it is registered, and if it is, sends a
 * six-digit code by SMS and opens ResetPasswordActivity2 with the number and the code. Tapping
 * next runs detectionPhone first, which also stores the raw input in the telephone field. Only
 * when that check passes is VerifyCellphoneNumber called, and its success handler calls senSMSs,
 * which reads the same field. Both requests go through the shared RequestManager, and each one's
 * handle replaces the previous one in mLoadControler.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.http.LoadControler;
import com.android.http.RequestManager;
import com.google.gson.reflect.TypeToken;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.model.MOWLoading;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.security.SecureRandom;

/** 重置密码：输入手机号码界面 */
public class ResetPasswordActivity1 extends Activity {
	private EditText mTelephone;
	private LoadControler mLoadControler = null;
	private MOWLoading mOWLoading;
	/**
	 * Set by detectionPhone before any request is made, then read by senSMSs and passed to the
	 * next screen; it holds the untrimmed input.
	 */
	private String telephone;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpassword1);

		mTelephone = (EditText) findViewById(R.id.editText_telephone);

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});

		TextView textView_next = (TextView) findViewById(R.id.textView_next);
		textView_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (detectionPhone()) {
					VerifyCellphoneNumber();
				}

			}

		});

	}
	
	private void VerifyCellphoneNumber() {
		// This trimmed local shadows the field, so the verify request sends the trimmed text while
		// senSMSs sends the field's raw text.
		String telephone = mTelephone.getText().toString().trim();
		String requestUrl = "http://www.audiobook.example/VerifyCellphoneNumber";
		String basePram = Utils.getParamBaseString(this);

		String param = "phoneNumber=";
		param += telephone;

		// Example: input 13800000000 gives .../VerifyCellphoneNumber?phoneNumber=13800000000&
		// followed by the base parameters from Utils.
		String finalUrl = requestUrl + "?" + param + "&" + basePram;

		mLoadControler = RequestManager.getInstance().get(finalUrl,
				new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String data, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + data);
						mOWLoading = JsonUtils.fromJson(data,new TypeToken<MOWLoading>() {});
						// Only result 200 goes on to send the SMS; any other result is shown as
						// the number not being registered.
						if(mOWLoading.getResult()==200){
							senSMSs();
						}else{
							Toast.makeText(ResetPasswordActivity1.this, "这个手机号没有被注册过", Toast.LENGTH_SHORT).show();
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
						// A network failure shows the shared network-error string and leaves the
						// user on this screen to try again.
						Toast.makeText(
								ResetPasswordActivity1.this,
								getResources().getString(R.string.networkerror),
								Toast.LENGTH_SHORT).show();
					}
				}, 1);
	}
	
	
	
	private void senSMSs() {
		// The code is made here, sent in the SMS request and also handed to the next screen, so
		// both hold the same value.
		final String code = sixNumber()+"";
		String requestUrl = "http://www.audiobook.example/SendSMS";
		String basePram = Utils.getParamBaseString(this);
		
		String param = "cellphoneNumber=";
		param += telephone;
		param += "&sms=";
		param += code;

		String finalUrl = requestUrl + "?" + param + "&" + basePram;

		mLoadControler = RequestManager.getInstance().get(finalUrl,
				new RequestManager.RequestListener() {
					@Override
					public void onSuccess(String data, String url,
							int actionId) {
						System.out.println("actionId:" + actionId
								+ ", OnSucess!\n" + data);

						// The next screen starts only after the SMS request succeeds; this
						// activity is not finished, so back returns here.
						Intent intent = new Intent();
						intent.putExtra("telephone", telephone);
						intent.putExtra("code", code);
						intent.setClass(ResetPasswordActivity1.this,
								ResetPasswordActivity2.class);
						startActivity(intent);

					}

					@Override
					public void onRequest() {
						System.out.println("request send...");
					}

					@Override
					public void onError(String errorMsg, String url,
							int actionId) {
						// A failed SMS request is only logged, so the user gets no message and
						// stays on this screen.
						System.out.println("actionId:" + actionId
								+ ", onError!\n" + errorMsg);
					}
				}, 1);
	}
	
	private Boolean detectionPhone() {
		telephone = mTelephone.getText().toString();
		// Empty input is rejected first, then only the length is checked, so any 11 characters
		// pass.
		if (telephone == null | telephone.equals("")) {
			Toast.makeText(ResetPasswordActivity1.this, "请输入手机号",
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (telephone.length() != 11) {
			Toast.makeText(ResetPasswordActivity1.this, "请输入11位手机号码",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	
	/** 生成六位数验证码 */
	private int sixNumber(){
		// nextInt(899999) returns 0 to 899998, so adding 100000 gives 100000 to 999998, which is
		// always six digits.
		return (new SecureRandom().nextInt(899999))+100000;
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
