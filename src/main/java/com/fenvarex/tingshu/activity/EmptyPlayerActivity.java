/*
 * A placeholder screen that only inflates its layout; it holds no state and sets no listeners.
 */
package com.fenvarex.tingshu.activity;

import android.app.Activity;
import android.os.Bundle;

import com.fenvarex.tingshu.R;

/** Content of MainActivity's middle tab, never shown: that tab's click opens PlayerActivity instead. */
public class EmptyPlayerActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emptyplayer);
	}
}
