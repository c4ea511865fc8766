/*
 * Drives the 我在听, account, settings, login and feedback screens with Robolectric against a
 * BackendServer that each test starts afresh. The server's store is read both for seed rows and
 * for what the screens write back. signIn puts a session and user into the AppData singleton, as a
 * finished start would. The tests then click views and check toasts, started intents, the store
 * and AppData. AppData, ShadowToast and the shadow start queues are shared, so tests reset the
 * AppData fields they rely on. uploadAvatar plays the whole avatar chain: dialog choice, picture
 * source, crop app, then the upload's toast.
 */
package com.fenvarex.tingshu;

import static com.fenvarex.tingshu.PlayerTest.text;
import static com.fenvarex.tingshu.SignInFlowsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenvarex.tingshu.activity.AboutActivity;
import com.fenvarex.tingshu.activity.AccountSettingActivity;
import com.fenvarex.tingshu.activity.ChapterPlayHistoryActivity;
import com.fenvarex.tingshu.activity.CollectionChaptersActivity;
import com.fenvarex.tingshu.activity.DownloadActivity;
import com.fenvarex.tingshu.activity.FeedbackActivity;
import com.fenvarex.tingshu.activity.LoadingActivity;
import com.fenvarex.tingshu.activity.LoginActivity;
import com.fenvarex.tingshu.activity.ModifyAliaActivity;
import com.fenvarex.tingshu.activity.SettingActivity;
import com.fenvarex.tingshu.activity.TimingActivity;
import com.fenvarex.tingshu.activity.WoZaiTingActivity;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Session;
import com.fenvarex.tingshu.model.User;
import com.fenvarex.tingshu.model.UserSetting;
import com.fenvarex.tingshu.topic.ImagePagerActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 我在听, account, settings and feedback screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/** The colour of the pictures the camera and the gallery give. */
	private static final int PICTURE = 0xFF3366CC;
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		// AppData is a process-wide singleton, so the user settings an earlier test loaded are
		// cleared before each test.
		server = TestApp.startBackend();
		AppData.getInstance().userSettings = null;
	}

	@After
	public void tearDown() {
		// Stops the backend after every test, so each setUp starts from the seed.
		server.stop();
	}

	/** Signs in as the seeded user {@code userId} (or a guest without a user when there is none), as LoadingActivity leaves it. */
	private void signIn(int userId) {
		// Only userId is set on the session; the user comes from the store row with a matching
		// mowuserId. For an id with no row, Gson returns null for the null element, which gives
		// the guest state checked in woZaiTingAsGuestShowsLoginAndSendsToLogin.
		AppData.getInstance().session = new Gson().fromJson("{\"userId\":" + userId + "}", Session.class);
		AppData.getInstance().user = new Gson().fromJson(server.store.find("users", "mowuserId", userId), User.class);
	}

	private JsonObject user(int id) {
		// Reads the live store row, so it reflects what the app has written.
		return server.store.find("users", "mowuserId", id);
	}

	/** Picks the avatar dialog's camera (0) or gallery (1) choice, plays the camera or gallery and the crop app (which may leave no picture), and waits for the upload's word. */
	private void uploadAvatar(Activity a, int choice, boolean cropped, String result) throws Exception {
		ShadowActivity sa = shadowOf(a);
		a.findViewById(R.id.imageButton_touxiang).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		// The camera or gallery intent the dialog choice started for a result.
		Intent source = sa.getNextStartedActivityForResult().intent;
		File picture = new File(a.getCacheDir(), "picked.png");
		writePicture(picture);
		// A gallery reply carries the picture's Uri; a camera reply carries no data.
		sa.receiveResult(source, Activity.RESULT_OK, choice == 1 ? new Intent().setData(Uri.fromFile(picture)) : null);
		Intent crop = sa.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop app's output file is the path the app passed in EXTRA_OUTPUT. Writing the
		// picture there plays a crop that worked, and deleting it plays a crop that left nothing.
		File output = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		if (cropped)
			writePicture(output);
		else
			output.delete();
		sa.receiveResult(crop, Activity.RESULT_OK, null);
		// Blocks until the latest toast reads exactly the expected upload result.
		TestApp.waitFor(() -> result.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void writePicture(File f) throws Exception {
		// Creates the parent folders, since the crop output folder may not exist yet.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(PICTURE);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void woZaiTingShowsUserAndTimerOpensRowsAndUploadsAvatar() throws Exception {
		// The first userSettings row holds the timer, so a value of 30 should show as "30分钟" on
		// the shutdown row.
		server.store.list("userSettings").get(0).getAsJsonObject().addProperty("mowsettingValue", 30);
		signIn(1);
		WoZaiTingActivity a = Robolectric.buildActivity(WoZaiTingActivity.class).setup().get();
		TestApp.waitFor(() -> "30分钟".equals(text(a, R.id.textView_shutdown)));
		assertEquals("听书人", text(a, R.id.button_username));

		// rows and screens are parallel: clicking rows[i] must start screens[i]. Of these, only
		// the download row also passes type 1.
		int[] rows = { R.id.RelativeLayout_history, R.id.RelativeLayout_download, R.id.RelativeLayout_favorite, R.id.RelativeLayout_shutdown,
				R.id.RelativeLayout_attence, R.id.imageButton_nav_set };
		Class<?>[] screens = { ChapterPlayHistoryActivity.class, DownloadActivity.class, CollectionChaptersActivity.class, TimingActivity.class,
				FeedbackActivity.class, SettingActivity.class };
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (rows[i] == R.id.RelativeLayout_download)
				assertEquals(1, started.getIntExtra("type", 0));
		}
		a.findViewById(R.id.button_username).performClick();
		next(a, AccountSettingActivity.class);

		a.findViewById(R.id.imageButton_touxiang).performClick();
		// Item 2 of the avatar dialog, after camera 0 and gallery 1, opens ImagePagerActivity with
		// the user's current image URL first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent large = shadowOf(a).getNextStartedActivity();
		assertEquals(ImagePagerActivity.class.getName(), large.getComponent().getClassName());
		assertEquals(user(1).get("mowuserPersonImg").getAsString(), large.getStringArrayListExtra("image_urls").get(0));

		String old = user(1).get("mowuserPersonImg").getAsString();
		// The camera choice is run with external storage mounted and a content provider registered
		// under MediaStore.AUTHORITY.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(TestApp.MediaScanner.class, MediaStore.AUTHORITY);
		// When the crop leaves no picture the upload fails, and the stored image URL must not
		// change.
		uploadAvatar(a, 0, false, "上传失败");
		assertEquals(old, user(1).get("mowuserPersonImg").getAsString());
		uploadAvatar(a, 0, true, "上传成功");
		assertNotEquals(old, user(1).get("mowuserPersonImg").getAsString());
		String avatar = user(1).get("mowuserPersonImg").getAsString();
		assertEquals(avatar, AppData.getInstance().user.getMowuserPersonImg());
		// The image cache key is "#W0#H0" plus the URL. Waiting for that entry, then matching its
		// pixel to PICTURE, ties the cached bitmap to the bytes uploaded.
		TestApp.waitFor(() -> MOWTingShuApplication.getNetworkImageCache().get("#W0#H0" + avatar) != null);
		assertEquals(PICTURE, MOWTingShuApplication.getNetworkImageCache().get("#W0#H0" + avatar).getPixel(20, 20));
	}

	@Test
	public void woZaiTingAsGuestShowsLoginAndSendsToLogin() throws Exception {
		// No seeded user has id 99, so the screen shows the guest state.
		signIn(99);
		WoZaiTingActivity a = Robolectric.buildActivity(WoZaiTingActivity.class).setup().get();
		assertEquals("登录", text(a, R.id.button_username));
		assertEquals(R.drawable.touxiang, shadowOf(((android.widget.ImageView) a.findViewById(R.id.imageButton_touxiang)).getDrawable()).getCreatedFromResId());
		// For a guest, both the name button and the avatar lead to LoginActivity.
		a.findViewById(R.id.button_username).performClick();
		next(a, LoginActivity.class);
		a.findViewById(R.id.imageButton_touxiang).performClick();
		next(a, LoginActivity.class);
	}

	@Test
	public void accountEditsNicknameAndGenderOnceAndUploadsAvatar() throws Exception {
		signIn(1);
		ActivityController<AccountSettingActivity> c = Robolectric.buildActivity(AccountSettingActivity.class).setup();
		AccountSettingActivity a = c.get();
		assertEquals("听书人", text(a, R.id.textView_alia));
		assertEquals("男", text(a, R.id.textView_gender));
		assertEquals("已登录", text(a, R.id.textView_mowang));
		assertEquals("未绑定", text(a, R.id.textView_qq));
		// When signed in, the mowang row only shows a toast and starts nothing.
		a.findViewById(R.id.RelativeLayout_mowang).performClick();
		assertEquals("你已经登陆了", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.textView_alia).performClick();
		Intent modify = shadowOf(a).getNextStartedActivity();
		c.pause();
		ModifyAliaActivity m = Robolectric.buildActivity(ModifyAliaActivity.class, modify).setup().get();
		((EditText) m.findViewById(R.id.editText_alia)).setText("老听众");
		m.findViewById(R.id.Button_edit).performClick();
		// The edit screen finishes once the save is done, so the store can be read right after.
		TestApp.waitFor(m::isFinishing);
		assertEquals("老听众", user(1).get("mowuserNikeName").getAsString());
		c.resume();
		assertEquals("老听众", text(a, R.id.textView_alia));

		a.findViewById(R.id.RelativeLayout_gender).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("女", text(a, R.id.textView_gender));
		c.pause();
		TestApp.waitFor(() -> user(1).get("mowuserSex").getAsInt() == 1);
		// The gender update must keep the other fields of the user in AppData.
		assertEquals("13800138000", AppData.getInstance().user.getMowuserName());
		// sent once: a later pause does not send it again, as the stand-in shows once it has answered a later request
		user(1).addProperty("mowuserSex", 0);
		c.resume();
		c.pause();
		c.resume();
		uploadAvatar(a, 1, true, "上传成功");
		assertEquals(0, user(1).get("mowuserSex").getAsInt());
		assertEquals(user(1).get("mowuserPersonImg").getAsString(), AppData.getInstance().user.getMowuserPersonImg());
	}

	@Test
	public void withoutAUserTheAccountScreenNeitherCrashesNorSends() throws Exception {
		AppData.getInstance().session = null;
		AppData.getInstance().user = null;
		// With no session and no user, the screen must still build and show "未注册".
		AccountSettingActivity a = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
		assertEquals("未注册", text(a, R.id.textView_mowang));
		a.findViewById(R.id.RelativeLayout_gender).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("女", text(a, R.id.textView_gender));
		a.findViewById(R.id.imageButton_touxiang).performClick();
		// Without a user, item 2 of the dialog starts no screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertNull(shadowOf(a).getNextStartedActivity());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(TestApp.MediaScanner.class, MediaStore.AUTHORITY);
		// A picture is cropped, yet the upload fails because no user is signed in.
		uploadAvatar(a, 0, true, "上传失败");

		// Built without an intent; with no user, saving only shows "请登录" and keeps the screen
		// open.
		ModifyAliaActivity m = Robolectric.buildActivity(ModifyAliaActivity.class).setup().get();
		((EditText) m.findViewById(R.id.editText_alia)).setText("老听众");
		m.findViewById(R.id.Button_edit).performClick();
		assertEquals("请登录", ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
	}

	@Test
	public void settingsSwitchesAboutUpdateAndALastingLogout() throws Exception {
		signIn(1);
		List<UserSetting> settings = new Gson().fromJson(server.store.list("userSettings"), new TypeToken<List<UserSetting>>() {
		}.getType());
		settings.add(settings.remove(0)); // the timer's setting last: it leaves the switches as they are
		AppData.getInstance().userSettings = settings;
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("已登录", text(a, R.id.textView_login));
		Button login = (Button) a.findViewById(R.id.button_login);
		assertEquals(R.drawable.logout, shadowOf(login.getBackground()).getCreatedFromResId());

		CheckBox wifi = (CheckBox) a.findViewById(R.id.checkbox_wifi);
		// The Wi-Fi switch starts on. After the click and the success toast it is off, and user
		// 1's second setting in the store reads 0.
		assertTrue(wifi.isChecked());
		wifi.performClick();
		TestApp.waitFor(() -> "更新设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(wifi.isChecked());
		assertEquals(0, server.store.seed.getAsJsonObject("settingsByUser").getAsJsonArray("1").get(1).getAsJsonObject().get("mowsettingValue").getAsInt());

		a.findViewById(R.id.RelativeLayout_about).performClick();
		Intent about = shadowOf(a).getNextStartedActivity();
		// The about screen built from the started intent must show version 1.0.
		assertEquals("版本 1.0", text(Robolectric.buildActivity(AboutActivity.class, about).setup().get(), R.id.textView_version));

		a.findViewById(R.id.RelativeLayout_checkupdate).performClick();
		TestApp.waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// Raising the served version to 1.1, above the app's 1.0, makes the second check show the
		// update dialog.
		server.store.seed.getAsJsonObject("appUpgrade").addProperty("appVersion", 1.1);
		a.findViewById(R.id.RelativeLayout_checkupdate).performClick();
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "软件版本更新".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A one-element array lets the lambda store the intent, because locals captured by a
		// lambda must be effectively final.
		Intent[] install = new Intent[1];
		TestApp.waitFor(() -> (install[0] = ForumTest.nextStarted()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The install intent must carry the package MIME type and point at a non-empty downloaded
		// file.
		assertTrue(new File(install[0].getData().getPath()).length() > 0);

		login = (Button) a.findViewById(R.id.button_login);
		login.performClick();
		// Logging out clears both user and session. The same button then shows loginplease and
		// opens LoginActivity.
		TestApp.waitFor(() -> AppData.getInstance().user == null);
		assertNull(AppData.getInstance().session);
		assertEquals("未登录", text(a, R.id.textView_login));
		assertEquals(R.drawable.loginplease, shadowOf(login.getBackground()).getCreatedFromResId());
		login.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// the logout lasts: the next start makes the saved id a guest's, until the user logs in again
		PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("userId", 1).commit();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		TestApp.waitFor(() -> AppData.getInstance().session != null);
		assertEquals(1, AppData.getInstance().session.getUserId());
		// Even with saved id 1 the start gives a session but no user, so the logout outlives the
		// restart.
		assertNull(AppData.getInstance().user);
		// Logging in again with the seeded credentials, then restarting with user cleared, must
		// bring the user back, so a new login ends the lasting logout.
		LoginActivity relogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) relogin.findViewById(R.id.editText_feedback)).setText("13800138000");
		((EditText) relogin.findViewById(R.id.editText_password)).setText("123456");
		relogin.findViewById(R.id.button_login).performClick();
		TestApp.waitFor(relogin::isFinishing);
		AppData.getInstance().user = null;
		Robolectric.buildActivity(LoadingActivity.class).setup();
		TestApp.waitFor(() -> AppData.getInstance().user != null);
	}

	@Test
	public void feedbackSendsTextAndRefusesEmpty() throws Exception {
		signIn(1);
		FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// An empty text is refused with the feedbackisempty string; the final size of 1 shows that
		// this click stored nothing.
		a.findViewById(R.id.button_feedback).performClick();
		assertEquals(a.getString(R.string.feedbackisempty), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.editText_feedback)).setText("希望多些相声");
		a.findViewById(R.id.button_feedback).performClick();
		TestApp.waitFor(a::isFinishing);
		// The one stored row must hold the text and the signed-in user's id.
		JsonObject sent = server.store.list("feedback").get(0).getAsJsonObject();
		assertEquals("希望多些相声", sent.get("content").getAsString());
		assertEquals(1, sent.get("userId").getAsInt());
		assertEquals(1, server.store.list("feedback").size());
	}
}
