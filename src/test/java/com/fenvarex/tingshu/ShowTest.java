/*
 * Tests the show listing (YanChuActivity) and show detail (YanChuDetailActivity) under
 * Robolectric, each against a fresh backend. The listing is reached as tab 3 of MainActivity. Its
 * controller is kept in a field so tearDown can pause, stop and destroy it before the backend
 * stops. pick() clicks a view that opens a choice dialog, records the dialog's items and chooses
 * one; the city and date filters are driven through it. The row helpers come from ForumTest and
 * text from PlayerTest.
 */
package com.fenvarex.tingshu;

import static com.fenvarex.tingshu.ForumTest.row;
import static com.fenvarex.tingshu.ForumTest.rows;
import static com.fenvarex.tingshu.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.fenvarex.tingshu.activity.MainActivity;
import com.fenvarex.tingshu.activity.YanChuActivity;
import com.fenvarex.tingshu.activity.YanChuDetailActivity;
import com.fenvarex.tingshu.backend.BackendServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowTest {
	private BackendServer server;
	/**
	 * Stays null in tests that never build MainActivity, which is why stop() checks it.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void start() throws Exception {
		server = TestApp.startBackend();
	}

	@After
	public void stop() {
		if (main != null)
			main.pause().stop().destroy();
		server.stop();
	}

	/** Picks item {@code index} of the choice dialog that {@code view} opens; returns the dialog's items. */
	static String pick(View view, int index) {
		view.performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The items are captured as text before the click, so callers can compare the whole list
		// of choices offered.
		String items = Arrays.toString(dialog.getItems());
		dialog.clickOnItem(index);
		return items;
	}

	@Test
	public void showsArePagedAndFilteredByCityAndDate() throws Exception {
		// 演出 is a tab of MainActivity, opened as the start opens it.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		((TabHost) main.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(3).performClick();
		// The tab's activity is looked up under the id "3", the same index as the tab clicked
		// above.
		YanChuActivity yanchu = (YanChuActivity) main.get().getLocalActivityManager().getActivity("3");
		final ListView list = (ListView) yanchu.findViewById(R.id.xListView);
		// Besides the eight rows, the wait needs the city selector to be enabled, so the later
		// picks do not click a disabled view.
		TestApp.waitFor(() -> rows(list) == 8 && yanchu.findViewById(R.id.textView_city).isEnabled());
		assertEquals("单口相声专场", text(row(list, 0), R.id.item_title));
		assertEquals("2014-12-20 19:30", text(row(list, 0), R.id.item_time));
		assertEquals("北京天桥剧场", text(row(list, 0), R.id.item_address));
		assertEquals("180元", text(row(list, 0), R.id.item_price));
		assertEquals("常年", text(row(list, 3), R.id.item_time));
		// Row 8, past the eight shows, is the list footer, and its content view loads the next
		// page.
		View more = row(list, 8).findViewById(R.id.xlistview_footer_content);
		more.performClick();
		TestApp.pass(2000);
		// The second page adds two shows, for 10, and then the footer content is hidden.
		TestApp.waitFor(() -> rows(list) == 10);
		assertEquals(View.GONE, more.getVisibility());

		// two cities picked one after the other: the list hears at once that it was emptied, and only the second city's shows come
		pick(yanchu.findViewById(R.id.textView_city), 1);
		// Right after the first pick the ListView's count already equals its adapter's count.
		assertEquals(list.getAdapter().getCount(), list.getCount());
		pick(yanchu.findViewById(R.id.textView_city), 3);
		// The 500 ms settle lets any late reply for the first city arrive; the list must still
		// hold only the second city's two shows after that.
		long settled = System.currentTimeMillis() + 500;
		TestApp.waitFor(() -> System.currentTimeMillis() > settled && rows(list) == 2);
		assertEquals("评书大会", text(row(list, 0), R.id.item_title));

		// Index 2 is the third item offered, and the city label then shows it.
		assertEquals("[所有, 北京, 天津, 沈阳, 上海]", pick(yanchu.findViewById(R.id.textView_city), 2));
		TestApp.waitFor(() -> rows(list) == 3);
		assertEquals("天津", text(yanchu, R.id.textView_city));
		// The date filter narrows within the chosen city: item 1 leaves one show, and item 6, the
		// last date, leaves a different single show.
		assertEquals("[所有, 常年, 2014-12-20, 2014-12-27, 2015-01-01, 2015-01-10, 2015-01-17]",
				pick(yanchu.findViewById(R.id.imageButton_nav_calendar), 1));
		TestApp.waitFor(() -> rows(list) == 1);
		assertEquals("周末相声会", text(row(list, 0), R.id.item_title));
		pick(yanchu.findViewById(R.id.imageButton_nav_calendar), 6);
		TestApp.waitFor(() -> rows(list) == 1 && "相声大赛决赛".equals(text(row(list, 0), R.id.item_title)));

		// The detail screen gets the remaining show's id under the "showId" extra.
		list.performItemClick(row(list, 0), 1, 0);
		Intent show = ForumTest.nextStarted();
		assertEquals(YanChuDetailActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(10, show.getIntExtra("showId", 0));
		AlbumsTest.failedRefresh(list);
	}

	@Test
	public void showDetailCountsTheBuyAndOpensTheBuyPage() throws Exception {
		YanChuDetailActivity detail = Robolectric.buildActivity(YanChuDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), YanChuDetailActivity.class).putExtra("showId", 4)).setup().get();
		final View buy = detail.findViewById(R.id.imageButton_buyticket);
		// Fields are read only after the buy button becomes enabled.
		TestApp.waitFor(() -> buy.isEnabled());
		assertEquals("周末相声会", text(detail, R.id.textView_showname));
		assertEquals("常年", text(detail, R.id.item_time));
		assertEquals("天津", text(detail, R.id.item_address));
		assertEquals("天津名流茶馆", text(detail, R.id.TextView_address));
		assertEquals("60元", text(detail, R.id.item_price));

		buy.performClick();
		// peek leaves the intent queued, so the following getNextStartedActivity still returns it.
		TestApp.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent page = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(Uri.parse("http://www.ticket.example/buy/4"), page.getData());
		// The click is counted on the backend: the show's buyNumber goes from nothing to 1.
		assertEquals(1, server.store.find("shows", "showId", 4).get("buyNumber").getAsInt());

		BackendServer.useProxy(1); // the buy can't be counted: its page opens all the same
		buy.performClick();
		TestApp.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals(Uri.parse("http://www.ticket.example/buy/4"), shadowOf(detail).getNextStartedActivity().getData());
	}
}
