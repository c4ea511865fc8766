// Stand-in for the share SDK's listener of one share's progress.
package cn.pelrito.ytcore;

import cn.pelrito.ytcore.data.YtPlatform;

public interface YtShareListener {
	void onPreShare(YtPlatform platform);

	void onSuccess(YtPlatform platform, String msg);

	void onError(YtPlatform platform, String msg);

	void onCancel(YtPlatform platform);
}
