/*
 * Drives ChaptersActivity on album 1, opened as a list row would open it. Each test gets a fresh
 * BackendServer, user 1's session, and the user settings from the store. The tests cover the
 * header and paging of 30 then 32 chapters, and the favourite toggle with the backend up and then
 * stopped. They also cover download mode: ticking rows, asking first on mobile data, queueing jobs
 * in the application's download manager, and cancelling. The last test checks that a clicked
 * chapter becomes the current play index. Helpers pick the connected network, read the download
 * queue and read user 1's stored favourites.
 */
package com.fenvarex.tingshu;

import static com.fenvarex.tingshu.PersonalListsTest.list;
import static com.fenvarex.tingshu.PersonalListsTest.rows;
import static com.fenvarex.tingshu.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cynetec.jamendo.api.Album;
import com.cynetec.jamendo.db.DatabaseImpl;
import com.cynetec.jamendo.util.download.DownloadJob;
import com.fenvarex.tingshu.activity.ChaptersActivity;
import com.fenvarex.tingshu.activity.DownloadActivity;
import com.fenvarex.tingshu.activity.PlayerActivity;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.common.AppData;
import com.fenvarex.tingshu.model.Session;
import com.fenvarex.tingshu.model.UserSetting;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** An album's chapters: header, paging, favourite, download mode and playing. */
@RunWith(RobolectricTestRunner.class)
public class ChaptersTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = TestApp.startBackend();
		// Signed in as user 1 with the seeded settings; the download flow reads these settings and
		// writes them back.
		AppData.getInstance().session = new Gson().fromJson("{\"userId\":1}", Session.class);
		AppData.getInstance().userSettings = new Gson().fromJson(server.store.list("userSettings"), new TypeToken<List<UserSetting>>() {
		}.getType());
	}

	@After
	public void tearDown() {
		server.stop();
		AppData.getInstance().session = null;
	}

	/** Opens album 1 as a list row does. */
	private ChaptersActivity start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChaptersActivity.class);
		// The cast picks the Parcelable overload of putExtra, since Album can be written to a
		// Parcel.
		intent.putExtra("album", (android.os.Parcelable) new Gson().fromJson(server.store.find("albums", "albumId", 1), Album.class));
		// visible() lays out the list's children, which checkbox() and getChildAt need.
		return Robolectric.buildActivity(ChaptersActivity.class, intent).setup().visible().get();
	}

	/** Opens album 1 and waits for its first page of chapters. */
	private ChaptersActivity open() throws Exception {
		final ChaptersActivity activity = start();
		// The first page holds 30 of album 1's 32 chapters.
		TestApp.waitFor(() -> rows(activity) == 30);
		return activity;
	}

	/** The on-screen checkbox of chapter row {@code index} (0-based). */
	private static CheckBox checkbox(Activity activity, int index) {
		ListView list = list(activity);
		// Child 0 of the list is the header, and getChildAt counts only on-screen children. With
		// the list at the top, chapter 2 is child 3.
		return (CheckBox) list.getChildAt(index + 1 - list.getFirstVisiblePosition()).findViewById(R.id.checkbox_current);
	}

	/** Makes Wi-Fi or mobile data the connected network. */
	private static void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE };
		for (int type : types) {
			// Only the requested type is connected, and that one is also made the active network.
			boolean on = wifi == (type == ConnectivityManager.TYPE_WIFI);
			NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, on);
			// Sets the type name to "WIFI" or "MOBILE" to match the connection type.
			ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(cm).setNetworkInfo(type, info);
			if (on)
				shadowOf(cm).setActiveNetworkInfo(info);
		}
	}

	private static List<Integer> queued() {
		List<Integer> ids = new ArrayList<Integer>();
		// Ids of the queued tracks, in the order getAllDownloads returns them.
		for (DownloadJob job : MOWTingShuApplication.getInstance().getDownloadManager().getAllDownloads())
			ids.add(job.getPlaylistEntry().getTrack().getId());
		return ids;
	}

	private JsonArray favourites() {
		// User 1's array of favourite album ids in the seed.
		return server.store.seed.getAsJsonObject("favouritesByUser").getAsJsonArray("1");
	}

	@Test
	public void headerChaptersPagingAndFavouriteToggle() throws Exception {
		ChaptersActivity activity = open();
		assertEquals("东汉末年群雄逐鹿，三分天下。", text(activity, R.id.textView_album));
		assertEquals("章节列表（共32章节）", text(activity, R.id.textView_count));
		assertEquals("9.8万", text(activity, R.id.item_download));
		View row = list(activity).getChildAt(3);
		assertEquals("第3回", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
		// Shows the chapter's size and duration on one line, three spaces apart.
		assertEquals("164.11KB   00:21", ((TextView) row.findViewById(R.id.item_history)).getText().toString());
		AlbumsTest.pullUp(list(activity));
		TestApp.waitFor(() -> rows(activity) == 32);

		activity.findViewById(R.id.relativeLayout_addtofavorite).performClick();
		TestApp.waitFor(() -> "专辑收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[1]", favourites().toString());
		assertTrue(new DatabaseImpl(activity).hasFavoritesAlbum(1));
		assertEquals("取消收藏", text(activity, R.id.textView_addtofavorite));
		activity.findViewById(R.id.relativeLayout_addtofavorite).performClick();
		TestApp.waitFor(() -> "删除收藏专辑成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, favourites().size());
		assertFalse(new DatabaseImpl(activity).hasFavoritesAlbum(1));
		assertEquals("收藏", text(activity, R.id.textView_addtofavorite));

		// With the server stopped, favouriting fails: the toast reads "专辑收藏失败", and both the local
		// database and the label stay unfavoured.
		server.stop();
		activity.findViewById(R.id.relativeLayout_addtofavorite).performClick();
		TestApp.waitFor(() -> "专辑收藏失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new DatabaseImpl(activity).hasFavoritesAlbum(1));
		assertEquals("收藏", text(activity, R.id.textView_addtofavorite));
		AlbumsTest.failedRefresh(list(activity));
	}

	@Test
	public void withoutTheBackendTheProgressClosesAndSelectAllWaitsForChapters() throws Exception {
		// The screen starts while the backend cannot be reached, so the progress dialog must still
		// close.
		BackendServer.useProxy(1);
		ChaptersActivity activity = start();
		TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		activity.findViewById(R.id.relativeLayout_download).performClick();
		// The first click enters download mode; the second, select all, must leave the label at
		// "全选" while there are no chapters.
		activity.findViewById(R.id.relativeLayout_download).performClick();
		assertEquals("全选", text(activity, R.id.textView_download));
		assertEquals(0, rows(activity));
	}

	@Test
	public void downloadOnMobileDataAsksAndTurnsWifiOnlyOff() throws Exception {
		network(false);
		ChaptersActivity activity = open();
		// Entering download mode shows "全选" and the cancel button, and hides back.
		activity.findViewById(R.id.relativeLayout_download).performClick();
		TestApp.pass(20);
		assertEquals("全选", text(activity, R.id.textView_download));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.Button_cancel).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageButton_back).getVisibility());
		// Ticks chapters 0 and 2, whose ids are 101 and 103.
		checkbox(activity, 0).performClick();
		checkbox(activity, 2).performClick();
		// scrolling down and back recycles the ticked rows for other chapters
		for (int position : new int[] { 5, 10, 15, 20, 25, 20, 15, 10, 5, 0 }) {
			list(activity).setSelection(position);
			TestApp.pass(20);
		}
		// The tick is still on chapter 0 after the rows were reused, so ticks follow chapters, not
		// row views.
		assertTrue(checkbox(activity, 0).isChecked());

		// In download mode this button confirms the download. On mobile data it first asks; the
		// negative button queues nothing.
		activity.findViewById(R.id.relativeLayout_addtofavorite).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您正在使用移动数据，是否继续？", shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.pass(10);
		assertEquals(0, queued().size());
		activity.findViewById(R.id.relativeLayout_addtofavorite).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.pass(10);
		// Confirming queues exactly the ticked chapters and opens DownloadActivity with type 2. It
		// also leaves download mode, so the label reads "下载" again.
		assertEquals("[101, 103]", queued().toString());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("type", 0));
		assertEquals("下载", text(activity, R.id.textView_download));
		TestApp.waitFor(() -> "更新设置成功".equals(ShadowToast.getTextOfLatestToast()));
		// Every setting of type 2 for user 1 must now read 0 in the store.
		for (JsonElement e : server.store.seed.getAsJsonObject("settingsByUser").getAsJsonArray("1"))
			if (e.getAsJsonObject().get("mowsettingType").getAsInt() == 2)
				assertEquals(0, e.getAsJsonObject().get("mowsettingValue").getAsInt());
	}

	@Test
	public void downloadOnWifiAtOnceAndCancelLeavesTheMode() throws Exception {
		network(true);
		ChaptersActivity activity = open();
		activity.findViewById(R.id.relativeLayout_download).performClick();
		// On Wi-Fi the second click selects all, and confirming queues all 30 loaded chapters with
		// no question.
		activity.findViewById(R.id.relativeLayout_download).performClick();
		activity.findViewById(R.id.relativeLayout_addtofavorite).performClick();
		assertEquals(30, queued().size());
		assertEquals(DownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.relativeLayout_download).performClick();
		TestApp.pass(20);
		checkbox(activity, 1).performClick();
		// Cancel hides the checkboxes, clears the tick on row 1 and shows back again.
		activity.findViewById(R.id.Button_cancel).performClick();
		TestApp.pass(20);
		assertEquals(View.GONE, checkbox(activity, 1).getVisibility());
		assertFalse(checkbox(activity, 1).isChecked());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButton_back).getVisibility());
	}

	@Test
	public void aChapterPlaysFromItself() throws Exception {
		ChaptersActivity activity = open();
		// List position 3 is chapter index 2, past the header. The play index is 2, and the play
		// list is the album's chapters, where index 2 is id 103.
		list(activity).performItemClick(null, 3, 3);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, AppData.getInstance().playIndex);
		assertEquals(103, AppData.getInstance().playListAlbum.getTracks()[2].getId());
	}
}
