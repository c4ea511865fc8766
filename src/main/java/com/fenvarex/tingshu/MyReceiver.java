/*
 * Handles two push broadcasts. A received custom message is rebroadcast to MainActivity, but only
 * while that screen is in front; otherwise it is dropped. An opened notification starts
 * LoadingActivity with the push extras and FromPush set to true. ShowExtra opens MainActivity and
 * shows the notification's title and text in a toast.
 */
package com.fenvarex.tingshu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.fenvarex.tingshu.activity.LoadingActivity;
import com.fenvarex.tingshu.activity.MainActivity;

/** Receives the push SDK's broadcasts. */
public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			if (MainActivity.isForeground) {
				Intent msg = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
				msg.putExtra(MainActivity.KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
				String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
				// The extras are attached only when they hold non-blank text.
				if (!ExampleUtil.isEmpty(extras)) {
					msg.putExtra(MainActivity.KEY_EXTRAS, extras);
				}
				context.sendBroadcast(msg);
			}
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent i = new Intent(context, LoadingActivity.class);
			i.putExtras(intent);
			i.putExtra("FromPush", true);
			// NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TOP
			// removes any screens above an existing LoadingActivity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
	}

	/** Opens MainActivity and shows the pushed notification's title and text. */
	public static void ShowExtra(Context context, Intent intent) {
		Intent i = new Intent(context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
		String title = intent.getStringExtra(JPushInterface.EXTRA_TITLE);
		String alert = intent.getStringExtra(JPushInterface.EXTRA_ALERT);
		// Title "A" and alert "B" give "A\nB". If one is blank, just the other is used, and if
		// both are blank no toast is shown.
		String text = ExampleUtil.isEmpty(title) ? alert : ExampleUtil.isEmpty(alert) ? title : title + "\n" + alert;
		if (!ExampleUtil.isEmpty(text)) {
			Toast.makeText(context, text, Toast.LENGTH_LONG).show();
		}
	}
}
