// Stand-in for the WeChat SDK's API handle.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public interface IWXAPI {
	/** Returns false when the request could not be handed to WeChat. */
	boolean sendReq(SendAuth.Req req);
}
