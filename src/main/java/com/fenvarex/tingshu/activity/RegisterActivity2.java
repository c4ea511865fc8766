/*
 * The second step of a phone-based flow. The previous screen passes the phone number and the
 * expected code as extras. The typed code is compared with the expected one on the device, and a
 * match starts the next screen with the phone number. This screen stays in the back stack, so
 * pressing back on the next step returns here.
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

import com.fenvarex.tingshu.R;
import com.umeng.analytics.MobclickAgent;

/** 注册第2步 (and, as ResetPasswordActivity2, 重置密码第2步): checks the SMS code sent to the phone number. */
public class RegisterActivity2 extends Activity
{
	/**
	 * These fields are package-private and not final, so a subclass can assign another layout and
	 * next screen in its own initializers, which run before onCreate reads them.
	 */
	int layout = R.layout.activity_register2;
	Class<?> next = RegisterActivity3.class;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(layout);

		final String telephone = getIntent().getStringExtra("telephone");
		// Without this extra, the equals check below is always false and every code is rejected.
		final String code = getIntent().getStringExtra("code");
		final EditText editText_code = (EditText) findViewById(R.id.editText_code);
		TextView textView_telephone = (TextView) findViewById(R.id.textView_telephone);
		textView_telephone.setText(telephone);

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		TextView textView_next = (TextView) findViewById(R.id.textView_next);
		textView_next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Leading and trailing spaces typed with the code are ignored.
				if (!editText_code.getText().toString().trim().equals(code))
				{
					Toast.makeText(RegisterActivity2.this, "验证码错误", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(RegisterActivity2.this, next);
				intent.putExtra("telephone", telephone);
				startActivity(intent);
			}
		});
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
