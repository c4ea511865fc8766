// Stand-in for the share SDK's QQ and WeChat sign-in: the sign-in services are not rebuilt,
// so it reports success with an openid made from this device's ANDROID_ID.
package cn.pelrito.ytcore.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class AuthLogin {

	public void qqAuth(Activity activity, AuthListener listener) {
		report(activity, AuthUserInfo.QQ, listener);
	}

	public void wechatAuth(Activity activity, AuthListener listener) {
		report(activity, AuthUserInfo.WECHAT, listener);
	}

	private void report(Activity activity, String platform, final AuthListener listener) {
		final AuthUserInfo info = new AuthUserInfo(platform, platform + "_"
				+ Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAuthSucess(info);
			}
		});
	}
}
