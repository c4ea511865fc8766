// Stand-in for the share SDK's share panel: show() hands title, text and link to Android's share sheet.
package cn.pelrito.youtui_template;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.pelrito.ytcore.YtShareListener;
import cn.pelrito.ytcore.data.ShareData;
import cn.pelrito.ytcore.data.YtPlatform;

public class YtTemplate {

	private final Activity activity;
	private final List<YtShareListener> listeners = new ArrayList<YtShareListener>();
	private ShareData shareData;

	/** The template style and the panel's layout choice do not apply to the share sheet. */
	public YtTemplate(Activity activity, int templateStyle, boolean onePlatform) {
		this.activity = activity;
	}

	/** Nothing to set up: the share sheet needs no keys. */
	public static void init(Context context) {
	}

	/** Nothing to free: no panel is kept. */
	public static void release(Activity activity) {
	}

	/** Nothing to close: the share sheet closes itself. */
	public static void dismiss() {
	}

	public void setShareData(ShareData shareData) {
		this.shareData = shareData;
	}

	public void addListeners(YtShareListener listener) {
		listeners.add(listener);
	}

	public void show() {
		YtPlatform platform = YtPlatform.SYSTEM_SHARE;
		for (YtShareListener l : listeners) {
			l.onPreShare(platform);
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, shareData.getTitle());
		send.putExtra(Intent.EXTRA_TEXT, shareData.getText() + "\n" + shareData.getTargetUrl());
		activity.startActivity(Intent.createChooser(send, shareData.getDescription()));
		for (YtShareListener l : listeners) {
			l.onSuccess(platform, shareData.getTargetUrl());
		}
	}
}
