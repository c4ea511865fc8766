// Stand-in for the share SDK's platforms: here the only one is Android's own share sheet.
package cn.pelrito.ytcore.data;

public enum YtPlatform {
	SYSTEM_SHARE;

	public String getName() {
		return name();
	}
}
