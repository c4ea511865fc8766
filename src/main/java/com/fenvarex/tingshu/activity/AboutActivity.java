/*
 * A static screen with a back button, a button that opens PlayerActivity, and the version name
 * from Utils. onResume and onPause report the screen to the analytics agent. onResume also
 * refreshes the player button, so it shows playback that started or stopped while another screen
 * was in front.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvarex.tingshu.R;
import com.fenvarex.tingshu.ui.PlayTopButton;
import com.fenvarex.tingshu.util.Utils;
import com.umeng.analytics.MobclickAgent;

/** 关于: shows the app version. */
public class AboutActivity extends Activity {
	private PlayTopButton imageButton_player;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		ImageButton imageButton_back = (ImageButton) findViewById(R.id.imageButton_back);
		imageButton_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Kept in a field because onResume updates it.
		imageButton_player = (PlayTopButton) findViewById(R.id.imageButton_player);
		imageButton_player.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setClass(AboutActivity.this, PlayerActivity.class);
				startActivity(intent);
			}
		});

		TextView textView_version = (TextView) findViewById(R.id.textView_version);
		// The label reads "版本 " followed by the version name.
		textView_version.setText("版本 " + Utils.getAppVersionName(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		imageButton_player.updateAnimState();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
