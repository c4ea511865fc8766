package com.fenvarex.tingshu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvarex.tingshu.activity.SheQuActivity;
import com.fenvarex.tingshu.activity.TopicListActivity;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Fourm;
import com.fenvarex.tingshu.model.Session;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
	private BackendServer server;

	@Before
	public void start() throws Exception {
		server = TestApp.startBackend();
		AppData.getInstance().session = new Gson().fromJson("{userId:1}", Session.class);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The rows of an XListView (its header and footer left out). */
	static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Row {@code index} (0 = first row) as the list draws it. */
	static View row(ListView list, int index) {
		return list.getAdapter().getView(index + 1, null, list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void forumTabListsForumsAndOpensTopicLists() throws Exception {
		SheQuActivity shequ = Robolectric.buildActivity(SheQuActivity.class).setup().get();
		final ListView list = (ListView) shequ.findViewById(R.id.xListView);
		TestApp.waitFor(() -> rows(list) == 3);
		View first = row(list, 0);
		assertEquals("书友茶馆", text(first, R.id.item_title));
		assertEquals("聊聊你爱听的书", text(first, R.id.item_disc));
		assertEquals("帖子31个", text(first, R.id.item_count));

		View menu = shequ.findViewById(R.id.relativeLayout_menu);
		nextStarted();
		shequ.findViewById(R.id.textView_name).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		shequ.findViewById(R.id.Button_one).performClick();
		assertEquals(View.INVISIBLE, menu.getVisibility());
		Intent mine = nextStarted();
		assertEquals(TopicListActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals(1, mine.getIntExtra("type", 0));
		shequ.findViewById(R.id.imageButton_zhankai).performClick();
		shequ.findViewById(R.id.Button_two).performClick();
		assertEquals(2, nextStarted().getIntExtra("type", 0));

		list.performItemClick(row(list, 1), 2, 1);
		Intent forum = nextStarted();
		assertEquals(TopicListActivity.class.getName(), forum.getComponent().getClassName());
		assertEquals(2, ((Fourm) forum.getSerializableExtra("Fourm")).getFourmId());
	}
}
