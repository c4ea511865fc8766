/*
 * sendFeedback checks the text and builds a GET URL from the user id, the encoded text and the
 * shared base parameters, then sends it through RequestManager. The reply is parsed as MOWLoading.
 * Result 100 closes the screen. Any other result, or a network error, leaves the screen open with
 * a toast so the text can be sent again.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.http.RequestManager;
import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.MOWLoading;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** 意见反馈: sends the typed text to the server; closes once the server has taken it. */
public class FeedbackActivity extends Activity {
	private EditText editText_feedback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		editText_feedback = (EditText) findViewById(R.id.editText_feedback);

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button button_feedback = (Button) findViewById(R.id.button_feedback);
		button_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});
	}

	private void sendFeedback() {
		// The text is trimmed, so text made only of spaces counts as empty.
		String content = editText_feedback.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, R.string.feedbackisempty, Toast.LENGTH_SHORT).show();
			return;
		}
		String url = "http://api.audiobook.example/Feedback?userId=";
		AppData appData = AppData.getInstance();
		if (appData.session != null) {
			// Without a session the userId parameter stays empty, giving "userId=&content=…".
			url += appData.session.getUserId();
		}
		try {
			// The text is encoded so spaces and symbols survive the query string; for example, "a
			// b&c" becomes "a+b%26c".
			url += "&content=" + URLEncoder.encode(content, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the content parameter is left out.
			e.printStackTrace();
		}
		// The common parameters from Utils are appended after an "&".
		url += "&" + Utils.getParamBaseString(this);
		RequestManager.getInstance().get(url, new RequestManager.RequestListener() {
			@Override
			public void onSuccess(String response, String url, int actionId) {
				MOWLoading reply = JsonUtils.fromJson(response, new TypeToken<MOWLoading>() {
				});
				// 100 is the success code, and for any other code the reply's message comes from
				// getResultString.
				if (reply.getResult() == 100) {
					finish();
				} else {
					Toast.makeText(FeedbackActivity.this, reply.getResultString(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(String errorMsg, String url, int actionId) {
				Toast.makeText(FeedbackActivity.this, R.string.networkerror, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRequest() {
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
