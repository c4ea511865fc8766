// Stand-in for the share SDK's signed-in user: the platform and its openid; no profile is fetched, so profile fields are empty.
package cn.pelrito.ytcore.login;

public class AuthUserInfo {

	static final String QQ = "qq";
	static final String WECHAT = "wechat";

	private final String platform;
	private final String openid;

	AuthUserInfo(String platform, String openid) {
		this.platform = platform;
		this.openid = openid;
	}

	public boolean isQqPlatform() { return QQ.equals(platform); }
	public boolean isWechatPlatform() { return WECHAT.equals(platform); }
	public boolean isSinaPlatform() { return false; }
	public boolean isTencentWbPlatform() { return false; }

	public String getQqOpenid() { return openid; }
	public String getQqUserInfoResponse() { return ""; }
	public String getQqGender() { return ""; }
	public String getQqImageUrl() { return ""; }
	public String getQqNickName() { return ""; }

	public String getWechatOpenId() { return openid; }
	public String getWeChatUserInfoResponse() { return ""; }
	public String getWechatCountry() { return ""; }
	public String getWechatImageUrl() { return ""; }
	public String getWechatLanguage() { return ""; }
	public String getWechatNickName() { return ""; }
	public String getWechatProvince() { return ""; }
	public String getWechatSex() { return ""; }

	/** Sina Weibo and Tencent Weibo sign-ins are never made here. */
	public String getSinaUserInfoResponse() { return ""; }
	public String getSinaUid() { return ""; }
	public String getSinaGender() { return ""; }
	public String getSinaName() { return ""; }
	public String getSinaProfileImageUrl() { return ""; }
	public String getSinaScreenname() { return ""; }
	public String getTencentUserInfoResponse() { return ""; }
	public String getTencentWbOpenid() { return ""; }
	public String getTencentWbName() { return ""; }
	public String getTencentWbNick() { return ""; }
	public String getTencentWbBirthday() { return ""; }
	public String getTencentWbHead() { return ""; }
	public String getTencentWbGender() { return ""; }
}
