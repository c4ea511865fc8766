// Stand-in for the WeChat SDK's API factory: WeChat is not installed here, so requests are not sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean sendReq(SendAuth.Req req) {
				return false;
			}
		};
	}
}
