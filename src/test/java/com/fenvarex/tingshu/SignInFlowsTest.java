/*
 * Tests login, registration and password reset under Robolectric, each against a fresh backend
 * with AppData's session and user cleared. The screens are built one at a time: next() waits for a
 * screen to start the following one and returns its intent, and the test builds that screen from
 * the intent, so extras travel the way the app passes them. smsTo reads the code the backend
 * recorded in its "smsOutbox" list. savedUserId reads the "userId" stored in default
 * SharedPreferences, so tests check both the in-memory and the saved login.
 */
package com.fenvarex.tingshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvarex.tingshu.activity.AccountSettingActivity;
import com.fenvarex.tingshu.activity.LoginActivity;
import com.fenvarex.tingshu.activity.MainActivity;
import com.fenvarex.tingshu.activity.RegisterActivity1;
import com.fenvarex.tingshu.activity.RegisterActivity2;
import com.fenvarex.tingshu.activity.RegisterActivity3;
import com.fenvarex.tingshu.activity.ResetPasswordActivity1;
import com.fenvarex.tingshu.activity.ResetPasswordActivity2;
import com.fenvarex.tingshu.activity.ResetPasswordActivity3;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.common.AppData;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login, registration and password reset against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowsTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startBackend();
		// Cleared so that no login left from an earlier test can pass for success here.
		AppData.getInstance().session = null;
		AppData.getInstance().user = null;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void waitForToast(String text) throws Exception {
		TestApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the activity to start the next screen; returns its intent. */
	static Intent next(Activity a, Class<?> screen) throws Exception {
		Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent it found, since a lambda cannot
		// assign a local variable.
		TestApp.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** The code the stand-in's SMS outbox holds for the number (the user reads it on the phone). */
	private String smsTo(String phone) {
		JsonArray outbox = server.store.list("smsOutbox");
		// The newest outbox entry must be addressed to this number, so a code sent to another
		// number fails the test.
		assertEquals(phone, outbox.get(outbox.size() - 1).getAsJsonObject().get("cellphoneNumber").getAsString());
		return outbox.get(outbox.size() - 1).getAsJsonObject().get("sms").getAsString();
	}

	private static int savedUserId() {
		// Returns 0 when no user id has been saved.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("userId", 0);
	}

	@Test
	public void loginChecksInputLogsInAndPrefillsNextTime() throws Exception {
		// The password includes & and +, which carry meaning in a URL query, so the login succeeds
		// only if they reach the server intact.
		server.store.find("users", "mowuserId", 1).addProperty("password", "12&34+56");
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The button checks the fields in order: an empty username toasts first, then an empty
		// password.
		a.findViewById(R.id.button_login).performClick();
		assertEquals(a.getString(R.string.usernameisempty), ShadowToast.getTextOfLatestToast());
		type(a, R.id.editText_feedback, "13800138000");
		a.findViewById(R.id.button_login).performClick();
		assertEquals(a.getString(R.string.passwordisempty), ShadowToast.getTextOfLatestToast());
		type(a, R.id.editText_password, "654321");
		a.findViewById(R.id.button_login).performClick();
		// A wrong password leaves the session null and keeps the login screen open.
		waitForToast("用户名或密码错误");
		assertTrue(AppData.getInstance().session == null && !a.isFinishing());

		type(a, R.id.editText_password, "12&34+56");
		a.findViewById(R.id.button_login).performClick();
		TestApp.waitFor(a::isFinishing);
		assertEquals(1, AppData.getInstance().session.getUserId());
		assertEquals("听书人", AppData.getInstance().user.getMowuserNikeName());
		assertEquals(1, savedUserId());
		// A new login screen is prefilled with the number and password of the last successful
		// login.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("13800138000", ((TextView) again.findViewById(R.id.editText_feedback)).getText().toString());
		assertEquals("12&34+56", ((TextView) again.findViewById(R.id.editText_password)).getText().toString());

		again.findViewById(R.id.Button_register).performClick();
		next(again, RegisterActivity1.class);
		again.findViewById(R.id.textView_getPassWord).performClick();
		next(again, ResetPasswordActivity1.class);
	}

	@Test
	public void qqAndWechatLoginMakeOneAccountEachAndOpenAccountSettings() throws Exception {
		// The user count is taken first, so the end of the test can check that exactly two
		// accounts were added.
		int users = server.store.list("users").size();
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.LinearLayout_qqlogin).performClick();
		assertEquals("qq", next(a, AccountSettingActivity.class).getStringExtra("from"));
		int qqUser = AppData.getInstance().session.getUserId();
		assertEquals(qqUser, savedUserId());
		assertTrue(server.store.find("users", "mowuserId", qqUser).get("mowuserQq").getAsString().length() > 0);

		// A second login through LinearLayout_qqlogin reuses the same account instead of making
		// another.
		a.findViewById(R.id.LinearLayout_qqlogin).performClick();
		next(a, AccountSettingActivity.class);
		assertEquals(qqUser, AppData.getInstance().session.getUserId());

		// The LinearLayout_weixinlogin button makes a separate account with its own mowuserWeixin
		// value.
		a.findViewById(R.id.LinearLayout_weixinlogin).performClick();
		assertEquals("weixin", next(a, AccountSettingActivity.class).getStringExtra("from"));
		int wechatUser = AppData.getInstance().session.getUserId();
		assertTrue(wechatUser != qqUser);
		assertTrue(server.store.find("users", "mowuserId", wechatUser).get("mowuserWeixin").getAsString().length() > 0);
		assertEquals(users + 2, server.store.list("users").size());
	}

	@Test
	public void registrationSendsCodeChecksItAndLogsTheNewUserIn() throws Exception {
		RegisterActivity1 a1 = Robolectric.buildActivity(RegisterActivity1.class).setup().get();
		a1.findViewById(R.id.textView_next).performClick();
		assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
		// Ten digits are refused; only an 11-digit number moves on.
		type(a1, R.id.editText_telephone, "1390000111");
		a1.findViewById(R.id.textView_next).performClick();
		assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
		type(a1, R.id.editText_telephone, "13900001111");
		a1.findViewById(R.id.textView_next).performClick();
		RegisterActivity2 a2 = Robolectric.buildActivity(RegisterActivity2.class, next(a1, RegisterActivity2.class)).setup().get();
		String code = smsTo("13900001111");
		assertTrue(code.matches("\\d{6}"));

		// Picks a code that is sure to differ from the one sent, whatever that was.
		type(a2, R.id.editText_code, code.equals("123456") ? "654321" : "123456");
		a2.findViewById(R.id.textView_next).performClick();
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		type(a2, R.id.editText_code, code);
		a2.findViewById(R.id.textView_next).performClick();
		RegisterActivity3 a3 = Robolectric.buildActivity(RegisterActivity3.class, next(a2, RegisterActivity3.class)).setup().get();

		// Five characters are refused; "secret1" passes the six-character minimum.
		type(a3, R.id.editText_password, "12345");
		a3.findViewById(R.id.textView_next).performClick();
		assertEquals("密码不能小于6位", ShadowToast.getTextOfLatestToast());
		type(a3, R.id.editText_password, "secret1");
		a3.findViewById(R.id.textView_next).performClick();
		// Success opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP, and the new user is both in
		// AppData and saved.
		assertTrue((next(a3, MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("13900001111", AppData.getInstance().user.getMowuserCellphone());
		assertEquals(AppData.getInstance().session.getUserId(), savedUserId());
		assertEquals("secret1", server.store.find("users", "mowuserId", savedUserId()).get("password").getAsString());

		// the same number again is refused and sent back to step 1
		RegisterActivity3 twice = Robolectric.buildActivity(RegisterActivity3.class, new Intent().putExtra("telephone", "13900001111")).setup().get();
		type(twice, R.id.editText_password, "secret2");
		twice.findViewById(R.id.textView_next).performClick();
		next(twice, RegisterActivity1.class);
		assertEquals("这个手机号已经注册过", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordResetNeedsRegisteredNumberAndLogsInWithNewPassword() throws Exception {
		ResetPasswordActivity1 a1 = Robolectric.buildActivity(ResetPasswordActivity1.class).setup().get();
		// An unregistered number toasts and sends no SMS; the outbox stays at 0.
		type(a1, R.id.editText_telephone, "13911112222");
		a1.findViewById(R.id.textView_next).performClick();
		waitForToast("这个手机号没有被注册过");
		assertEquals(0, server.store.list("smsOutbox").size());

		type(a1, R.id.editText_telephone, "13800138000");
		a1.findViewById(R.id.textView_next).performClick();
		ResetPasswordActivity2 a2 = Robolectric.buildActivity(ResetPasswordActivity2.class, next(a1, ResetPasswordActivity2.class)).setup().get();
		// The code read from the outbox is typed into step 2, which lets the reset continue to
		// step 3.
		type(a2, R.id.editText_code, smsTo("13800138000"));
		a2.findViewById(R.id.textView_next).performClick();
		ResetPasswordActivity3 a3 = Robolectric.buildActivity(ResetPasswordActivity3.class, next(a2, ResetPasswordActivity3.class)).setup().get();
		type(a3, R.id.editText_password, "newpass1");
		a3.findViewById(R.id.textView_next).performClick();
		next(a3, MainActivity.class);
		assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, AppData.getInstance().session.getUserId());

		// the login screen now holds the new password, and the server takes it
		AppData.getInstance().session = null;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("newpass1", ((TextView) login.findViewById(R.id.editText_password)).getText().toString());
		login.findViewById(R.id.button_login).performClick();
		TestApp.waitFor(login::isFinishing);
		assertEquals(1, AppData.getInstance().session.getUserId());
	}
}
