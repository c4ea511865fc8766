// Stand-in for the share SDK's sign-in listener.
package cn.pelrito.ytcore.login;

public interface AuthListener {
	void onAuthSucess(AuthUserInfo info);

	void onAuthFail();

	void onAuthCancel();
}
