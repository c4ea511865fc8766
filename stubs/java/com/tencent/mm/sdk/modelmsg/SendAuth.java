// Stand-in for the WeChat SDK's sign-in request: the fields the app fills in.
package com.tencent.mm.sdk.modelmsg;

public class SendAuth {

	public static class Req {
		public String scope;
		public String state;
	}
}
