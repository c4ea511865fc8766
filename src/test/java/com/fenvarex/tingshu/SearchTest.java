/*
 * Tests SearchActivity under Robolectric against a fresh backend. setUp writes the backend's
 * keyword list into default SharedPreferences under Utils.MOW_HOTSEARCHKEY, wrapped as
 * {"keywords": …}, before any screen reads it. open() launches the screen with typed text, and
 * searched() waits out the search delay and the reply, then returns the row count. History is
 * checked in two places: the static SearchActivity.autoList and the stored "autoList" object read
 * back through ConstantMethod.readObj.
 */
package com.fenvarex.tingshu;

import static com.fenvarex.tingshu.PersonalListsTest.list;
import static com.fenvarex.tingshu.PersonalListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.cynetec.jamendo.api.Album;
import com.fenvarex.tingshu.activity.ChaptersActivity;
import com.fenvarex.tingshu.activity.SearchActivity;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.util.ConstantMethod;
import com.fenvarex.tingshu.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Search: hot keywords, history kept across starts, results paged, empty and unmatched searches. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startBackend();
		// commit writes synchronously, so the keywords are stored before the activity is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Utils.MOW_HOTSEARCHKEY, "{\"keywords\":" + server.store.list("keywords") + "}").commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens search as 听书馆's search box does with {@code text} typed. */
	private static SearchActivity open(String text) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
		intent.putExtra("MOWSearch", text);
		// visible() attaches the window, so the views get laid out and clicks reach them.
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().visible().get();
	}

	/** Waits out the search's 2 s delay and its reply; returns the number of albums listed. */
	private static int searched(SearchActivity activity) throws Exception {
		TestApp.pass(2000);
		// Either a toast or at least one row ends the wait, so an unmatched search, which toasts,
		// returns 0 instead of hanging.
		TestApp.waitFor(() -> ShadowToast.shownToastCount() > 0 || rows(activity) > 0);
		return rows(activity);
	}

	@Test
	public void hotWordSearchPagesOpensAnAlbumAndIsKeptInTheHistory() throws Exception {
		SearchActivity activity = open("");
		ViewGroup hot = (ViewGroup) activity.findViewById(R.id.flowlayout_items);
		// Ten hot words become ten buttons in the flow layout.
		assertEquals(10, hot.getChildCount());
		assertEquals("王福山", ((Button) hot.getChildAt(1)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_items).getVisibility());
		ListView history = (ListView) activity.findViewById(R.id.listView_items);
		assertEquals(1 + 1, history.getAdapter().getCount());

		hot.getChildAt(1).performClick();
		// The first page holds 8 albums. Pulling up loads one more, after which the adapter counts
		// two rows beyond the 9 albums.
		assertEquals(8, searched(activity));
		final ListView list = list(activity);
		AlbumsTest.pullUp(list);
		TestApp.waitFor(() -> list.getAdapter().getCount() == 9 + 2);
		// The click opens ChaptersActivity with the chosen Album parcelled under "album".
		list.performItemClick(null, 9, 9);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChaptersActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("岳飞传", ((Album) next.getParcelableExtra("album")).getAlbumName());

		SearchActivity again = open("");
		history = (ListView) again.findViewById(R.id.listView_items);
		// The static autoList now starts with the searched word and ends with the clear-history
		// entry.
		assertEquals("王福山", SearchActivity.autoList.get(0));
		assertEquals("清除搜索历史", SearchActivity.autoList.get(1));
		// Clicking a history row fills the box with that word and runs the same search again.
		history.performItemClick(null, 1, 1);
		assertEquals(8, searched(again));
		assertEquals("王福山", ((EditText) again.findViewById(R.id.autotv_searchresult)).getText().toString());

		// Position 2 is the clear-history row. Afterwards only that row is left in autoList and
		// the stored list is empty.
		history.performItemClick(null, 2, 2);
		assertEquals(1, SearchActivity.autoList.size());
		assertEquals(0, ((java.util.List<?>) ConstantMethod.readObj(again, "autoList")).size());
		AlbumsTest.failedRefresh(list(again));
	}

	@Test
	public void emptyBoxAndUnmatchedSearchesToast() throws Exception {
		SearchActivity activity = open("");
		EditText box = (EditText) activity.findViewById(R.id.autotv_searchresult);
		// An empty box toasts both from the search button and from the keyboard's search action,
		// which makes two toasts.
		activity.findViewById(R.id.imageButton_search).performClick();
		assertEquals("请输入搜索词", ShadowToast.getTextOfLatestToast());
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(2, ShadowToast.shownToastCount());

		box.setText("相声");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The count is reset after the search starts; otherwise the earlier toasts would satisfy
		// searched() at once and it would return 0.
		ShadowToast.reset();
		assertEquals(4, searched(activity));

		box.setText("红楼梦");
		activity.findViewById(R.id.imageButton_search).performClick();
		// An unmatched word lists nothing and toasts. The history area is shown again and the
		// result list is hidden.
		assertEquals(0, searched(activity));
		assertEquals("没有相匹配的专辑信息！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayout_items).getVisibility());
		assertEquals(View.INVISIBLE, list(activity).getVisibility());
	}
}
