/*
 * Drives the app's start-up and main screen under Robolectric against a local backend: the loading
 * screen registering a guest, caching its advert and handing over to the main screen, the skip
 * button, the upgrade prompt, start with no reachable backend, then the main tabs, hot-search-key
 * caching, the exit dialog and push broadcasts. Each test gets a fresh backend in setUp, and the
 * shared AppData session and user are cleared so no login carries over; tearDown stops playback,
 * tears down any main activity it opened and stops the server. The helper nextActivity pops one
 * started intent per call, so the order of checks matters.
 */
package com.fenvarex.tingshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.view.KeyEvent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.api.Playlist;
import com.cynetec.jamendo.api.Track;
import com.cynetec.jamendo.media.PlayerEngine;
import com.fenvarex.tingshu.activity.LoadingActivity;
import com.fenvarex.tingshu.activity.MainActivity;
import com.fenvarex.tingshu.activity.PlayerActivity;
import com.fenvarex.tingshu.activity.TingShuGuanActivity_PingShu;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.HotSearchKey;
import com.fenvarex.tingshu.util.ImageFileCache;
import com.fenvarex.tingshu.util.JsonUtils;
import com.fenvarex.tingshu.util.Utils;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** Ends the "process" where Android would: killProcess(myPid()) never returns, so System.exit after it is not reached. */
	@Implements(Process.class)
	public static class KillTrap extends ShadowProcess {
		@Implementation
		protected static void killProcess(int pid) {
			// Going through the stock shadow first records the kill, which is what lets the exit
			// test assert ShadowProcess.wasKilled afterwards.
			ShadowProcess.killProcess(pid);
			// Unwinds out of whatever looper task called killProcess; the exit test catches it
			// around TestApp.pass, so any code after the kill in that task never runs.
			throw new ProcessKilled();
		}
	}

	/**
	 * Unchecked so it can pass through listeners and handler code that declare no exceptions, up
	 * to the test's catch.
	 */
	static class ProcessKilled extends RuntimeException {
	}

	private BackendServer server;
	private Application app;
	private SharedPreferences prefs;
	/**
	 * Set only by tests that open the main screen; tearDown tears it down only when non-null, so
	 * tests that never open it leave it null.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		// A new backend per test, which also points the JVM's HTTP at it and makes every media
		// source a minute long.
		server = TestApp.startBackend();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// AppData is one shared instance, so a session or user left by an earlier test would make
		// this start skip the guest login.
		AppData.getInstance().session = null;
		AppData.getInstance().user = null;
	}

	@After
	public void tearDown() {
		// Stops the shared player engine so a track started in one test is not still playing in
		// the next.
		MOWTingShuApplication.getInstance().getPlayerEngineInterface().stop();
		if (main != null)
			main.pause().stop().destroy();
		server.stop();
	}

	private LoadingActivity launch() {
		// Uses the package's real launch intent, so the loading screen sees what a tap on the
		// launcher icon sends; setup runs create, start, postCreate, resume and visible.
		return Robolectric.buildActivity(LoadingActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	private String nextActivity() {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start
		// only once; null means nothing was started since.
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void firstStartMakesAGuestAndALaterStartShowsTheCachedAd() throws Exception {
		LoadingActivity loading = launch();
		// The first thing start-up does is start a service with action Init.
		assertEquals("Init", shadowOf(app).getNextStartedService().getAction());
		// The guest id comes back from a background request, so the looper is polled until it is
		// stored.
		TestApp.waitFor(() -> prefs.contains("userId"));
		int userId = prefs.getInt("userId", 0);
		assertTrue(server.store.list("guests").contains(new JsonPrimitive(userId)));
		// A guest gets a stored id but no user object.
		assertNull(AppData.getInstance().user);
		// The hand-over is timed on the app's clock: nothing is started yet, and 2000 ms later the
		// main screen starts and loading finishes.
		assertNull(nextActivity());
		TestApp.pass(2000);
		assertEquals(MainActivity.class.getName(), nextActivity());
		assertTrue(loading.isFinishing());

		// The advert URL comes from the backend's seed data; the first start saved the advert's
		// JSON, including that URL, in the preferences.
		String url = server.store.seed.getAsJsonObject("loadingAdv").get("advImgUrl").getAsString();
		assertTrue(prefs.getString("LoadingAdv", "").contains(url));
		// A second start downloads the image into the file cache; it is awaited before the third
		// start so that start finds it cached.
		launch();
		TestApp.waitFor(() -> new ImageFileCache().getImage(url) != null);
		// Cleared so the third start logs in again and its session can be checked.
		AppData.getInstance().session = null;
		ImageView top = (ImageView) launch().findViewById(R.id.imageView_top);
		// The top image must be the cached bitmap, compared pixel for pixel by sameAs.
		assertTrue(((BitmapDrawable) top.getDrawable()).getBitmap().sameAs(new ImageFileCache().getImage(url)));
		TestApp.waitFor(() -> AppData.getInstance().session != null);
		// The login reuses the stored guest id, and the backend still holds one guest, so no
		// second guest was made.
		assertEquals(userId, AppData.getInstance().session.getUserId());
		assertEquals(1, server.store.list("guests").size());
	}

	@Test
	public void skipOpensMainAtOnceANewerVersionOffersTheUpdateAndNoBackendStillGoesOn() throws Exception {
		// Skip starts the main screen at once, without waiting for the timed hand-over.
		launch().findViewById(R.id.btn_skip).performClick();
		assertEquals(MainActivity.class.getName(), nextActivity());
		TestApp.waitFor(() -> AppData.getInstance().session != null);
		// After a skip, letting the 2000 ms pass starts nothing more, so the timer does not open
		// the main screen a second time.
		TestApp.pass(2000);
		assertNull(nextActivity());

		// Raising the seeded version makes the backend report a newer one than the app's, so the
		// next start shows the update dialog.
		server.store.seed.getAsJsonObject("appUpgrade").addProperty("appVersion", 2.0);
		launch();
		TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("软件版本更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// While the update dialog is up, the timed hand-over does not start the main screen.
		TestApp.pass(2000);
		assertNull(nextActivity());

		// Points HTTP at port 1, where no backend answers, so every request of this start fails.
		BackendServer.useProxy(1);
		launch();
		// Each poll also advances the app's clock by 500 ms, since the hand-over is timed; peek
		// leaves the intent in place for the check below.
		TestApp.waitFor(() -> {
			TestApp.pass(500);
			return shadowOf(app).peekNextStartedActivity() != null;
		});
		assertEquals(MainActivity.class.getName(), nextActivity());
	}

	@Test
	public void mainShowsFiveTabsWithTingShuGuanSelectedAndFetchesHotKeysOnceADay() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		TabWidget tabs = ((TabHost) main.get().findViewById(android.R.id.tabhost)).getTabWidget();
		assertEquals(5, tabs.getChildCount());
		// Tab labels in order; the middle tab has an empty label.
		String[] labels = { "我在听", "听书馆", "", "演出", "社区" };
		for (int i = 0; i < 5; i++) {
			TextView label = (TextView) tabs.getChildAt(i).findViewById(R.id.tab_label);
			assertEquals(labels[i], label.getText().toString());
			// At first only the second tab is selected, and only its label uses the selected
			// colour.
			assertEquals(i == 1, tabs.getChildAt(i).findViewById(R.id.tab_imageView).isSelected());
			assertEquals(app.getResources().getColor(i == 1 ? R.color.headcolor_selected : R.color.headcolor_unselected), label.getCurrentTextColor());
		}
		tabs.getChildAt(4).performClick();
		assertTrue(tabs.getChildAt(4).findViewById(R.id.tab_imageView).isSelected());
		assertFalse(tabs.getChildAt(1).findViewById(R.id.tab_imageView).isSelected());
		// The middle tab does not switch tabs: it starts the player with ACTION_VIEW and the fifth
		// tab stays current.
		tabs.getChildAt(2).performClick();
		Intent player = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals(4, ((TabHost) main.get().findViewById(android.R.id.tabhost)).getCurrentTab());

		// The hot keys are fetched in the background on the first open and kept as JSON in the
		// preferences.
		TestApp.waitFor(() -> prefs.contains(Utils.MOW_HOTSEARCHKEY));
		HotSearchKey keys = JsonUtils.fromJson(prefs.getString(Utils.MOW_HOTSEARCHKEY, null), new TypeToken<HotSearchKey>() {
		});
		assertEquals(server.store.list("keywords").size(), keys.getKeywords().size());
		assertEquals("三国演义", keys.getKeywords().get(0));
		// Replaced by a one-keyword value; commit writes it before the main screen is reopened.
		prefs.edit().putString(Utils.MOW_HOTSEARCHKEY, "{\"keywords\":[\"昨天的\"]}").commit();
		main.pause().stop().destroy();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// The 听书馆 tab's group is at id 2 and its page is found by class name, through
		// TestApp.ChildActivities.
		ViewGroup hot = (ViewGroup) ((ActivityGroup) main.get().getLocalActivityManager().getActivity("2")).getLocalActivityManager()
				.getActivity(TingShuGuanActivity_PingShu.class.getSimpleName()).findViewById(R.id.LinearLayout_hot02);
		TestApp.waitFor(() -> hot.getChildCount() > 0);
		TestApp.pass(500);
		// Once the reopened page has filled in, the stored keys are still the replaced ones, so
		// the second open did not fetch them again.
		assertTrue(prefs.getString(Utils.MOW_HOTSEARCHKEY, "").contains("昨天的"));
	}

	@Test
	@Config(shadows = KillTrap.class)
	public void backAsksToExitAndOkStopsPlaybackAndDownloadsThenEndsTheProcess() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// A one-track playlist; any stream works, as every source plays as a minute of sound in
		// these tests.
		PlayerEngine engine = MOWTingShuApplication.getInstance().getPlayerEngineInterface();
		Track track = new Track();
		track.setId(101);
		track.setStream("http://media.audiobook.example/audio/101.wav");
		Playlist playlist = new Playlist();
		playlist.addTrack(track, new Album());
		engine.openPlaylist(playlist);
		engine.play();
		TestApp.waitFor(() -> engine.isPlaying());
		// Cleared so the next started service read below is the one the exit sends.
		shadowOf(app).clearStartedServices();

		main.get().onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit_title), shadowOf(dialog).getTitle());
		assertEquals(app.getString(R.string.exit_message), shadowOf(dialog).getMessage());
		// OK on the exit dialog stops playback and starts a service with action stop_download.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> !engine.isPlaying());
		assertEquals("stop_download", shadowOf(app).getNextStartedService().getAction());
		// The kill runs in a looper task; pass runs it and KillTrap throws ProcessKilled out of
		// pass, so reaching the AssertionError means the process was never ended.
		try {
			TestApp.pass(500);
			throw new AssertionError("the process did not end");
		} catch (ProcessKilled e) {
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
			assertTrue(main.get().isFinishing());
		}
	}

	@Test
	public void theBackKeyAsksOnce() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		((TabHost) main.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(0).performClick(); // 我在听: the key reaches MainActivity
		// Counted first, since shown dialogs can be left over from setup.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// A full down and up pair must add exactly one dialog, so the back key is handled once,
		// not on both events.
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(app.getString(R.string.exit_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void openedNotificationStartsLoadingWhichHandsOverToShowExtraAndMessagesReachMainInFront() throws Exception {
		// The category is the package name, so the app's push receiver matches this broadcast.
		Intent opened = new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName());
		opened.putExtra(JPushInterface.EXTRA_TITLE, "新书上架").putExtra(JPushInterface.EXTRA_ALERT, "三国演义 第33回");
		app.sendBroadcast(opened);
		// pass(0) runs the queued receiver without moving the clock.
		TestApp.pass(0);
		Intent loading = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
		// The receiver starts the loading screen marked FromPush.
		assertTrue(loading.getBooleanExtra("FromPush", false));
		Robolectric.buildActivity(LoadingActivity.class, loading).setup();
		TestApp.waitFor(() -> AppData.getInstance().session != null);
		TestApp.pass(2000);
		assertEquals(MainActivity.class.getName(), nextActivity());
		// After the hand-over a toast shows the notification's title and alert joined by a
		// newline.
		assertEquals("新书上架\n三国演义 第33回", ShadowToast.getTextOfLatestToast());

		main = Robolectric.buildActivity(MainActivity.class).setup();
		// A custom push message, received while the main screen is in front.
		Intent message = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName());
		message.putExtra(JPushInterface.EXTRA_MESSAGE, "今晚八点新书").putExtra(JPushInterface.EXTRA_EXTRA, "{\"albumId\":1}");
		app.sendBroadcast(message);
		TestApp.pass(0);
		// The receiver forwards it as a MESSAGE_RECEIVED_ACTION broadcast carrying the message and
		// extras unchanged, and MainActivity's MessageReceiver is registered for that action.
		Intent forwarded = last(MainActivity.MESSAGE_RECEIVED_ACTION);
		assertEquals("今晚八点新书", forwarded.getStringExtra(MainActivity.KEY_MESSAGE));
		assertEquals("{\"albumId\":1}", forwarded.getStringExtra(MainActivity.KEY_EXTRAS));
		assertTrue(shadowOf(app).getReceiversForIntent(forwarded).stream().anyMatch(r -> r instanceof MainActivity.MessageReceiver));
		main.pause();
		// With the main screen paused, sending the message again adds only that one broadcast, so
		// nothing is forwarded while the main screen is not in front.
		int sent = shadowOf(app).getBroadcastIntents().size();
		app.sendBroadcast(message);
		TestApp.pass(0);
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
		// Resumed again so tearDown's pause follows a resumed activity.
		main.resume();
	}

	/**
	 * Returns the last broadcast with this action, or null if none; every recorded broadcast is
	 * scanned because later ones win.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found = i;
		return found;
	}
}
