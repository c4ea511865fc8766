/*
 * Robolectric tests of the forum screens: the forum list, the topic lists (per forum, the user's
 * own, and topics the user commented on), topic details with their comments, and posting with
 * pictures. Each test runs against TestApp.startBackend with the session set to user 1, and checks
 * both the views and server.store after the screen's requests. rows and row read a ListView
 * through its adapter while skipping the header views, and PersonalListsTest reuses them.
 * nextStarted removes the next started-activity intent, so tests call it once beforehand to clear
 * older intents before the click they check. Requests finish asynchronously, hence the
 * TestApp.waitFor polling; lists reload only after TestApp.pass moves the clock on.
 */
package com.fenvarex.tingshu;

import static com.fenvarex.tingshu.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvarex.tingshu.activity.LoginActivity;
import com.fenvarex.tingshu.activity.PostTopicActivity;
import com.fenvarex.tingshu.activity.SheQuActivity;
import com.fenvarex.tingshu.activity.TopicDetailActivity;
import com.fenvarex.tingshu.activity.TopicListActivity;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Fourm;
import com.fenvarex.tingshu.model.Session;
import com.fenvarex.tingshu.model.Topic;
import com.fenvarex.tingshu.topic.ImagePagerActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {
	private BackendServer server;

	@Before
	public void start() throws Exception {
		server = TestApp.startBackend();
		// Every test starts as user 1, and tests switch to user 50 where they expect the login
		// prompt.
		AppData.getInstance().session = new Gson().fromJson("{userId:1}", Session.class);
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The rows of a list, its headers and footers left out. */
	static int rows(ListView list) {
		// Example: an adapter count of 32 with 1 header and 1 footer gives 30 rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Row {@code index} (0 = first row, after the list's headers) as the list draws it. */
	static View row(ListView list, int index) {
		// A null convertView makes the adapter build a fresh view, not the one on screen. With
		// index equal to rows(list), this returns the first footer, which is how the tests reach
		// the load-more footer.
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
	}

	static Intent nextStarted() {
		// Robolectric removes the intent it returns, so a second call gives the next intent or
		// null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** 我的帖子 (type 1) or 我评论过的帖子 (type 2), opened as the forum tab's menu opens them. */
	static TopicListActivity topicList(int type) {
		Bundle b = new Bundle();
		// Stored as a Serializable Integer, which getIntExtra on the started intent reads back.
		b.putSerializable("type", type);
		return Robolectric.buildActivity(TopicListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TopicListActivity.class).putExtras(b)).setup().get();
	}

	@Test
	public void forumTabListsForumsAndOpensTopicLists() throws Exception {
		SheQuActivity shequ = Robolectric.buildActivity(SheQuActivity.class).setup().get();
		final ListView list = (ListView) shequ.findViewById(R.id.xListView);
		// The forums load asynchronously, so the test waits for all three rows.
		TestApp.waitFor(() -> rows(list) == 3);
		View first = row(list, 0);
		assertEquals("书友茶馆", text(first, R.id.item_title));
		assertEquals("聊聊你爱听的书", text(first, R.id.item_disc));
		assertEquals("帖子31个", text(first, R.id.item_count));
		// The forum image arrives after the text, so it is checked only once it has become a
		// BitmapDrawable.
		TestApp.waitFor(() -> ((ImageView) first.findViewById(R.id.imageView_album)).getDrawable() instanceof BitmapDrawable);

		View menu = shequ.findViewById(R.id.relativeLayout_menu);
		// Clears pending intents so that the next nextStarted returns the one the menu starts.
		nextStarted();
		shequ.findViewById(R.id.textView_name).performClick();
		assertEquals(View.VISIBLE, menu.getVisibility());
		shequ.findViewById(R.id.Button_one).performClick();
		assertEquals(View.INVISIBLE, menu.getVisibility());
		Intent mine = nextStarted();
		assertEquals(TopicListActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals(1, mine.getIntExtra("type", 0));
		// Button_one hid the menu, so imageButton_zhankai reopens it before Button_two requests
		// type 2.
		shequ.findViewById(R.id.imageButton_zhankai).performClick();
		shequ.findViewById(R.id.Button_two).performClick();
		assertEquals(2, nextStarted().getIntExtra("type", 0));

		// Position 2 is row index 1 plus one header, and that row must open the forum whose id is
		// 2.
		list.performItemClick(row(list, 1), 2, 1);
		Intent forum = nextStarted();
		assertEquals(TopicListActivity.class.getName(), forum.getComponent().getClassName());
		assertEquals(2, ((Fourm) forum.getSerializableExtra("Fourm")).getFourmId());
		AlbumsTest.failedRefresh(list);
	}

	@Test
	public void topicListDigsReportsPagesAndShowsAPostedTopic() throws Exception {
		// The forum object is parsed from the backend's own data, which supplies the title checked
		// below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicListActivity.class)
				.putExtra("Fourm", new Gson().fromJson(server.store.find("fourms", "fourmId", 1), Fourm.class));
		TopicListActivity topics = Robolectric.buildActivity(TopicListActivity.class, intent).setup().get();
		final ListView list = (ListView) topics.findViewById(R.id.xListView);
		// The first page holds 30 topics; the 31st arrives only through the footer's load-more.
		TestApp.waitFor(() -> rows(list) == 30);
		assertEquals("书友茶馆", text(topics, R.id.textView_name));
		View newest = row(list, 0);
		assertEquals("书友甲", text(newest, R.id.textView_username));
		assertEquals("求推荐好听的公案书。", text(newest, R.id.textView_content));
		assertEquals("3", text(newest, R.id.item_topicdig));
		GridView grid = (GridView) newest.findViewById(R.id.gridview);
		// Tapping the first picture opens the pager with that topic's image URLs, and with one
		// image its indicator reads 1/1.
		grid.performItemClick(null, 0, 0);
		Intent pager = nextStarted();
		assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(Arrays.asList("http://img.audiobook.example/topic/31_1.jpg"), pager.getSerializableExtra("image_urls"));
		assertEquals("1/1", text(Robolectric.buildActivity(ImagePagerActivity.class, pager).setup().get(), R.id.indicator));

		// A dig raises both the shown count and the stored totalDigCount from 3 to 4.
		newest.findViewById(R.id.imageButton_dig).performClick();
		TestApp.waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		// The row is drawn again here because newest is a detached view made before the dig.
		assertEquals("4", text(row(list, 0), R.id.item_topicdig));
		assertEquals(4, server.store.find("topics", "topicId", 31).get("totalDigCount").getAsInt());

		newest.findViewById(R.id.imageButton_report).performClick();
		// A report takes effect only after the dialog is confirmed, and it is stored with topic id
		// 31.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(31, server.store.list("topicReports").get(0).getAsJsonObject().get("topicId").getAsInt());

		// Index 30 equals the row count, so this is the footer's load-more view.
		View more = row(list, 30).findViewById(R.id.xlistview_footer_content);
		more.performClick();
		TestApp.pass(2000);
		TestApp.waitFor(() -> rows(list) == 31);
		// The footer goes GONE once the last page has been loaded.
		assertEquals(View.GONE, more.getVisibility());

		nextStarted();
		// A forum's topic list shows the posting bar, while the user's own lists hide it, as the
		// next test checks.
		assertEquals(View.VISIBLE, topics.findViewById(R.id.relativeLayout_bottom).getVisibility());
		topics.findViewById(R.id.relativeLayout_bottom).performClick();
		Intent compose = nextStarted();
		PostTopicActivity post = Robolectric.buildActivity(PostTopicActivity.class, compose).setup().get();
		((EditText) post.findViewById(R.id.editText_content)).setText("新书上架了");
		post.findViewById(R.id.button_posttopic).performClick();
		TestApp.waitFor(() -> post.isFinishing());
		// Robolectric does not deliver results between activities, so the result code is handed
		// back by hand, with no data.
		shadowOf(topics).receiveResult(compose, shadowOf(post).getResultCode(), null);
		TestApp.pass(2000);
		// After the reload the list is back to 30 rows, with the new topic first and written as
		// the session's user.
		TestApp.waitFor(() -> rows(list) == 30 && "新书上架了".equals(text(row(list, 0), R.id.textView_content)));
		assertEquals("听书人", text(row(list, 0), R.id.textView_username));
		AlbumsTest.failedRefresh(list);
	}

	@Test
	public void myTopicsDeleteAndCommentedTopics() throws Exception {
		TopicListActivity topics = topicList(1);
		final ListView list = (ListView) topics.findViewById(R.id.xListView);
		// Type 1 lists this user's 12 topics without the posting bar, and its rows hide the report
		// button but offer delete.
		TestApp.waitFor(() -> rows(list) == 12);
		assertEquals("我的帖子", text(topics, R.id.textView_name));
		assertEquals(View.GONE, topics.findViewById(R.id.relativeLayout_bottom).getVisibility());
		View newest = row(list, 0);
		assertEquals(View.GONE, newest.findViewById(R.id.imageButton_report).getVisibility());
		newest.findViewById(R.id.imageButton_delete).performClick();
		TestApp.waitFor(() -> "删除帖子成功".equals(ShadowToast.getTextOfLatestToast()));
		// The deletion is checked on the backend, where topic 36, the first row, is gone.
		assertNull(server.store.find("topics", "topicId", 36));
		TestApp.pass(2000);
		// After the delayed reload the list drops to 11 rows and the next topic moves up.
		TestApp.waitFor(() -> rows(list) == 11);
		assertEquals("哪位老师说的西游最好？", text(row(list, 0), R.id.textView_content));

		// Type 2 lists the 2 topics this user commented on, and their rows keep the report button.
		TopicListActivity other = topicList(2);
		final ListView otherList = (ListView) other.findViewById(R.id.xListView);
		TestApp.waitFor(() -> rows(otherList) == 2);
		assertEquals("我评论过的帖子", text(other, R.id.textView_name));
		assertEquals(View.GONE, other.findViewById(R.id.relativeLayout_bottom).getVisibility());
		assertEquals("岳飞传太感人了。", text(row(otherList, 0), R.id.textView_content));
		assertEquals(View.VISIBLE, row(otherList, 0).findViewById(R.id.imageButton_report).getVisibility());
	}

	@Test
	public void topicDetailPagesCommentsRepliesToAFloorDigsAndReports() throws Exception {
		final ListView commented = (ListView) topicList(2).findViewById(R.id.xListView);
		TestApp.waitFor(() -> rows(commented) == 2);
		nextStarted();
		// Opens the detail as a user would, from the commented list; position 2 is row index 1
		// plus one header.
		commented.performItemClick(row(commented, 1), 2, 1);
		TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class, nextStarted()).setup().get();
		final ListView list = (ListView) detail.findViewById(R.id.xListView);
		TestApp.waitFor(() -> rows(list) == 30);
		assertTrue(list.getHeight() > 0); // beside a long topic (twelve lines, nine pictures)
		assertEquals("书友甲", text(detail, R.id.textView_username));
		assertEquals("31", text(detail, R.id.item_topicsay));
		View third = row(list, 2);
		// Floors count from 1, so row index 2 shows 3楼, and imageView_louzhu is hidden there but
		// visible on the fourth row.
		assertEquals("3楼", text(third, R.id.textView_lou));
		assertEquals(View.GONE, third.findViewById(R.id.imageView_louzhu).getVisibility());
		assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.imageView_louzhu).getVisibility());
		// The load-more footer brings the 31st comment.
		row(list, 30).findViewById(R.id.xlistview_footer_content).performClick();
		TestApp.pass(2000);
		TestApp.waitFor(() -> rows(list) == 31);

		// Clicking a floor fills the box with a reply header for that floor ending in CRLF, and
		// typed text is appended after it.
		list.performItemClick(third, 3, 2);
		EditText box = (EditText) detail.findViewById(R.id.editText_content);
		assertEquals("回复3楼\r\n", box.getText().toString());
		box.append("同意");
		detail.findViewById(R.id.button_comment).performClick();
		TestApp.waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		TestApp.pass(2000);
		// The new comment becomes row 32 and floor 32, and its text is the header plus the typed
		// words.
		TestApp.waitFor(() -> rows(list) == 32);
		assertEquals("回复3楼\r\n同意", text(row(list, 31), R.id.textView_content));
		assertEquals("32楼", text(row(list, 31), R.id.textView_lou));

		detail.findViewById(R.id.imageButton_dig).performClick();
		TestApp.waitFor(() -> "点赞成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", text(detail, R.id.item_topicdig));
		detail.findViewById(R.id.imageButton_report).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		// The stored report carries the session's userId, 1.
		assertEquals(1, server.store.list("topicReports").get(0).getAsJsonObject().get("userId").getAsInt());

		// With user 50, commenting prompts for login and starts LoginActivity, and topic 1 keeps
		// its 32 comments.
		AppData.getInstance().session = new Gson().fromJson("{userId:50}", Session.class);
		nextStarted();
		detail.findViewById(R.id.button_comment).performClick();
		TestApp.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(32, server.store.filter("comments", "topicId", 1).size());
		AlbumsTest.failedRefresh(list);
	}

	@Test
	public void withoutTheTopicDigAndReportWaitAndTheProgressCloses() throws Exception {
		BackendServer.useProxy(1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicDetailActivity.class)
				.putExtra("Topic", new Gson().fromJson(server.store.find("topics", "topicId", 1), Topic.class));
		TopicDetailActivity detail = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
		// The progress dialog must close after the screen's first requests, whatever their
		// outcome.
		TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		detail.findViewById(R.id.imageButton_dig).performClick();
		detail.findViewById(R.id.imageButton_report).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.pass(100);
		// Neither the dig nor the report goes through here: no report is stored and the screen
		// stays open.
		assertTrue(server.store.list("topicReports").size() == 0 && !detail.isFinishing());
	}

	@Test
	public void postingChecksLoginAndContentAndPostsPictures() throws Exception {
		JsonObject fourm = server.store.find("fourms", "fourmId", 1);
		ActivityController<PostTopicActivity> c = Robolectric.buildActivity(PostTopicActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PostTopicActivity.class).putExtra("Fourm", new Gson().fromJson(fourm, Fourm.class))).setup();
		View send = c.get().findViewById(R.id.button_posttopic);
		// Login is checked before content. User 50 gets the login prompt; user 1 with an empty box
		// gets the content prompt, and send stays enabled.
		AppData.getInstance().session = new Gson().fromJson("{userId:50}", Session.class);
		nextStarted();
		send.performClick();
		TestApp.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		AppData.getInstance().session = new Gson().fromJson("{userId:1}", Session.class);
		send.performClick();
		TestApp.waitFor(() -> "请先填写帖子内容".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(send.isEnabled());

		// The launcher icon's bytes serve as the camera photo, the picked file and the media-store
		// GIF alike.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The camera path comes from TestApp.MediaScanner.scanned, and the photo bytes are written
		// there after the click.
		Robolectric.setupContentProvider(TestApp.MediaScanner.class, MediaStore.AUTHORITY);
		c.get().findViewById(R.id.relativeLayout_takephoto).performClick();
		Intent camera = nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Files.write(Paths.get(TestApp.MediaScanner.scanned), png);
		c.recreate(); // Android may remake the screen while the camera is in front
		PostTopicActivity post = c.get();
		// The result reaches the recreated screen, so the single image shown proves that the
		// pending photo outlived the recreation.
		shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);
		ViewGroup images = (ViewGroup) post.findViewById(R.id.linearLayout_images);
		assertEquals(1, images.getChildCount());
		// Looked up again because the old view belonged to the destroyed screen.
		send = post.findViewById(R.id.button_posttopic);
		post.findViewById(R.id.relativeLayout_choosepic).performClick();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picked = new File(post.getCacheDir(), "picked.png");
		Files.write(picked.toPath(), png);
		// A file Uri from the gallery adds the second image.
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// a GIF from the gallery's media store, then taken off again
		File gif = new File(post.getCacheDir(), "picked.gif");
		Files.write(gif.toPath(), png);
		// MediaScanner.scanned is pointed at the GIF before the content Uri is returned; that
		// entry becomes the third image and is removed again by its own delete button.
		TestApp.MediaScanner.scanned = gif.getPath();
		post.findViewById(R.id.relativeLayout_choosepic).performClick();
		shadowOf(post).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals(3, images.getChildCount());
		images.getChildAt(2).findViewById(R.id.imageButton_delete).performClick();
		assertEquals(2, images.getChildCount());

		// Going back with pictures attached asks for confirmation, and the negative button keeps
		// the screen open.
		post.findViewById(R.id.imageButton_back).performClick();
		assertEquals("确认放弃该帖子", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(post.isFinishing());

		((EditText) post.findViewById(R.id.editText_content)).setText("有图有真相");
		// Without the forum in the store the post fails with 没有这个版块 and send is enabled again;
		// once the forum is restored, the same post succeeds.
		server.store.list("fourms").remove(fourm);
		send.performClick();
		TestApp.waitFor(() -> "没有这个版块".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(send.isEnabled());
		server.store.list("fourms").add(fourm);
		send.performClick();
		TestApp.waitFor(() -> post.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		// The new topic is id 37 and carries the content and the two remaining images.
		JsonObject topic = server.store.find("topics", "topicId", 37);
		assertEquals("有图有真相", topic.get("topicContent").getAsString());
		assertEquals(2, topic.getAsJsonArray("images").size());
	}
}
