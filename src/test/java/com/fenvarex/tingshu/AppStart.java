package com.fenvarex.tingshu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenvarex.tingshu.activity.MainActivity;
import com.fenvarex.tingshu.activity.TingShuGuanActivity;
import com.fenvarex.tingshu.activity.TingShuGuanActivity_PingShu;
import com.fenvarex.tingshu.backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: runs the app from its launcher entry against the backend stand-in and prints the screens it passes. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		BackendServer server = TestApp.startBackend();
		System.out.println("[start] backend stand-in on 127.0.0.1:" + System.getProperty("http.proxyPort") + " (the JVM's HTTP proxy)");
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		print(screen);
		TestApp.waitFor(() -> AppDataReady());
		System.out.println("[start] MOWLoadingV11 answered: userId " + com.fenvarex.tingshu.common.AppData.getInstance().session.getUserId()
				+ (com.fenvarex.tingshu.common.AppData.getInstance().user == null ? " (guest)" : ""));
		TestApp.pass(2000);
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null) {
			System.out.println("[start] stopped at " + screen.getClass().getSimpleName());
			server.stop();
			return;
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		final TingShuGuanActivity_PingShu pingShu = (TingShuGuanActivity_PingShu) ((TingShuGuanActivity) main.getLocalActivityManager().getActivity("2"))
				.getLocalActivityManager().getActivity(TingShuGuanActivity_PingShu.class.getSimpleName());
		TestApp.waitFor(() -> ((ViewGroup) pingShu.findViewById(R.id.LinearLayout_hot02)).getChildCount() > 0);
		TestApp.pass(1000);
		print(main);
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		System.out.println("[start] stopped at MainActivity, tab " + tabs.getCurrentTab() + " (听书馆), page 评书");
		server.stop();
	}

	private static boolean AppDataReady() {
		return com.fenvarex.tingshu.common.AppData.getInstance().session != null;
	}

	/** Prints the activity and the first visible texts of its window. */
	private static void print(Activity a) {
		List<String> texts = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), texts);
		System.out.println("[start] screen " + a.getClass().getSimpleName() + ": " + texts);
	}

	private static void collect(View v, List<String> texts) {
		if (texts.size() >= 16 || !v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
