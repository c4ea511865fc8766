/*
 * Runs the app as the launcher would, as a single JUnit method, and prints each screen it reaches.
 * It starts the BackendServer, resolves the package's launch intent and builds that activity. It
 * then waits for the loading screen to set AppData's session and follows the next started activity
 * into MainActivity. There it prints the tab labels, reaches the 评书 page inside tab "2", and
 * prints the first texts of two of its lists. If the app stops short of MainActivity, it prints
 * where it stopped and returns. The finally block stops the server on every path.
 */
package com.fenvarex.tingshu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvarex.tingshu.activity.MainActivity;
import com.fenvarex.tingshu.activity.TingShuGuanActivity_PingShu;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.common.AppData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start (not a test: run by the README command): launches the app as Android's launcher would, against the backend stand-in, and prints the screens it passes. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		BackendServer server = TestApp.startBackend();
		try {
			say("backend stand-in on 127.0.0.1:" + System.getProperty("http.proxyPort") + ", the JVM's HTTP proxy");
			Application app = RuntimeEnvironment.getApplication();
			AppData.getInstance().session = null;
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The launcher component's class is loaded by name; asSubclass fails at once if it is
			// not an Activity.
			Activity loading = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			say("screen " + loading.getClass().getSimpleName() + ": " + texts(loading.getWindow().getDecorView()));
			TestApp.waitFor(() -> AppData.getInstance().session != null);
			say("MOWLoadingV11 answered: userId " + AppData.getInstance().session.getUserId() + (AppData.getInstance().user == null ? " (a guest)" : ""));
			// Lets 2000 ms pass so the loading screen can start its next screen before the start
			// queue is read.
			TestApp.pass(2000);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null || !next.getComponent().getClassName().equals(MainActivity.class.getName())) {
				say("stopped at " + loading.getClass().getSimpleName() + (ShadowAlertDialog.getLatestAlertDialog() != null ? ", showing "
						+ shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() : ""));
				return;
			}
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
			List<String> tabs = new ArrayList<String>();
			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				String label = ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_label)).getText().toString();
				// A tab with an empty label is printed as "(play)", and the current tab is marked
				// with "*".
				tabs.add((label.isEmpty() ? "(play)" : label) + (i == tabHost.getCurrentTab() ? "*" : ""));
			}
			say("screen MainActivity: tabs " + tabs);
			// Tab "2" hosts an ActivityGroup, whose own LocalActivityManager keeps the 评书 page
			// under its class's simple name.
			final Activity page = ((ActivityGroup) main.getLocalActivityManager().getActivity("2")).getLocalActivityManager()
					.getActivity(TingShuGuanActivity_PingShu.class.getSimpleName());
			// The page fills LinearLayout_hot02 from the backend asynchronously, so printing waits
			// until it has children.
			TestApp.waitFor(() -> ((ViewGroup) page.findViewById(R.id.LinearLayout_hot02)).getChildCount() > 0);
			say("screen " + page.getClass().getSimpleName() + " (tab 听书馆, page 评书): " + texts(page.findViewById(R.id.LinearLayout_hot02))
					+ texts(page.findViewById(R.id.LinearLayout_specialty)));
			say("stopped at MainActivity, tab 听书馆, page 评书");
		} finally {
			server.stop();
		}
	}

	private static void say(String line) {
		System.out.println("[start] " + line);
	}

	/** The first visible texts under the view. */
	private static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		collect(v, texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		// Walks the tree depth first and skips hidden subtrees. It stops adding once 8 texts are
		// found, so later siblings are never visited.
		if (texts.size() >= 8 || !v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
