/*
 * First registration step: checks that an 11-character phone number was entered, makes a six-digit
 * code, asks the server to send it by SMS, and on success opens RegisterActivity2 with the number
 * and the code as extras. detectionPhone stores the number in telephone, which senSMSs then reads,
 * so the check must run first.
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
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.security.SecureRandom;
import java.util.Random;

public class RegisterActivity1 extends Activity
{
	private EditText mTelephone;
	private String telephone;
	private LoadControler mLoadControler = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register1);

		mTelephone = (EditText) findViewById(R.id.editText_telephone);

		// 返回
		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// 跳转短信验证码界面
		TextView textView_next = (TextView) findViewById(R.id.textView_next);
		textView_next.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (detectionPhone())
				{
					senSMSs();
				}
			}
		});
	}

	private void senSMSs()
	{
		// The same code is sent to the server for the SMS and handed to the next screen, which can
		// compare it with what the user types.
		final String code = sixNumber() + "";
		// 获取服务器地址路径
		String url = "http://www.audiobooks.example/SendSMS";
		String commonParams = Utils.getParamBaseString(this);

		String params = "cellphoneNumber=";
		params += telephone;
		params += "&sms=";
		params += code;
		// On error the failure is only logged and the user stays on this screen.
		mLoadControler = RequestManager.getInstance().get(url + "?" + params + "&" + commonParams, new RequestManager.RequestListener()
		{
			@Override
			public void onSuccess(String response, String url, int actionId)
			{
				System.out.println("actionId:" + actionId + ", OnSucess!\n" + response);
				Intent intent = new Intent();
				intent.putExtra("telephone", telephone);
				intent.putExtra("code", code);
				intent.setClass(RegisterActivity1.this, RegisterActivity2.class);
				startActivity(intent);
			}

			@Override
			public void onError(String errorMsg, String url, int actionId)
			{
				System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
			}

			@Override
			public void onRequest()
			{
				System.out.println("request send...");
			}
		}, 1);
	}

	private Boolean detectionPhone()
	{
		Boolean check;
		// 手机号检测
		telephone = mTelephone.getText().toString();
		// Only the length is checked, so any 11 characters pass.
		if (telephone == null | telephone.equals(""))
		{
			check = false;
			Toast.makeText(RegisterActivity1.this, "请输入手机号", Toast.LENGTH_SHORT).show();
		}
		else if (telephone.length() != 11)
		{
			check = false;
			Toast.makeText(RegisterActivity1.this, "请输入11位手机号码", Toast.LENGTH_SHORT).show();
		}
		else
		{
			check = true;
		}
		return check;
	}

	// 获取随机六位数
	private int sixNumber()
	{
		Random random = new SecureRandom();

		// nextInt(899999) returns 0 to 899998, so the result lies between 100000 and 999998 and
		// always has six digits.
		int randNumber = random.nextInt(899999) + 100000;
		return randNumber;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
