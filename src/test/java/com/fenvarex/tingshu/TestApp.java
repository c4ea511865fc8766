/*
 * Support shared by the tests: empty shadows so TabHost and TabSpec run their own code, a
 * LocalActivityManager shadow that runs embedded activities under ActivityControllers, a content
 * provider answering media-store calls, starting the backend, and two ways to drive the main
 * looper. waitFor polls a condition in real time, idling the looper between tries, because replies
 * come from background threads; pass instead moves the looper's clock so timed posts run without
 * real waiting. ChildActivities keeps one map of children per manager and resumes only the current
 * child, and only while the group itself is resumed.
 */
package com.fenvarex.tingshu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.TabHost;

import com.fenvarex.tingshu.backend.BackendServer;

import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;

/** What the start and the tests share: the backend stand-in, the host's parts (media info, tabs, embedded activities), and waiting for replies. */
public final class TestApp {
	/** Robolectric's own TabHost shadows only list the tabs; these let the real TabHost show them and start their activities (robolectric.properties). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/**
	 * Like RealTabHost, it replaces no method, so TabSpec's own code runs.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * The host's LocalActivityManager (ActivityGroup's, in single-activity mode): Robolectric cannot launch embedded
	 * activities through ActivityThread, so children run under ActivityControllers, parented to the group; only the
	 * current child is resumed, as on Android.
	 */
	@Implements(LocalActivityManager.class)
	public static class ChildActivities {
		/**
		 * Keyed by the id startActivity is given, in start order, which is also the order
		 * dispatchStop and dispatchDestroy walk.
		 */
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private Activity parent;
		/**
		 * The id last started; null until the first startActivity, and then getCurrentActivity
		 * returns null.
		 */
		private String current;
		/**
		 * Mirrors whether the group is resumed, set by dispatchResume and dispatchPause.
		 */
		private boolean resumed;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			// singleMode is not used: children are kept by id either way.
			this.parent = parent;
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> child = children.get(id);
			// The first start of an id builds a controller for the intent's class, sets the group
			// as its parent and runs it up to postCreate without resuming; later starts of that id
			// reuse it and ignore the new intent.
			if (child == null) {
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				shadowOf(child.get()).setParent(parent);
				children.put(id, child.create().start().postCreate(null));
			}
			// Switching only happens while the group is resumed: the old child pauses and the new
			// one resumes. Before that, e.g. tabs started during onCreate, the last id started
			// just becomes current and dispatchResume resumes it.
			if (resumed && !id.equals(current)) {
				if (current != null)
					children.get(current).pause();
				child.resume();
			}
			current = id;
			// The child's window goes back to the caller, which shows its decor view.
			return child.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// null for an id never started, and for a null id.
			return children.containsKey(id) ? children.get(id).get() : null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return getActivity(current);
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null)
				children.get(current).resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (current != null)
				children.get(current).pause();
		}

		@Implementation
		protected void dispatchStop() {
			// Stops every child, including ones never resumed.
			for (ActivityController<? extends Activity> child : children.values())
				child.stop();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : children.values())
				child.destroy();
			// Cleared after destroying so the destroyed controllers are not looked up or driven
			// again.
			children.clear();
		}
	}

	/**
	 * The device's media store, as far as Android calls it when a file: URI goes to the camera (it scans the file and hands out a
	 * content: URI for it) and as far as a gallery's content: URI is looked up (the picture scanned last: id, name, path).
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Static, so the path from the last call is seen by query on any instance; until call has
		 * run it is null and query throws NullPointerException from new File.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The call's argument is taken as the scanned file's path; the content URI handed back
			// is always image 1.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// One row for whatever URI is asked, with id 1 to match the URI that call hands out,
			// and the file's name and full path.
			MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA });
			row.addRow(new Object[] { 1, new java.io.File(scanned).getName(), scanned });
			return row;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private TestApp() {
	}

	/** Starts a fresh backend stand-in and points the JVM's HTTP at it; the caller stops it. */
	public static BackendServer startBackend() throws IOException {
		BackendServer server = new BackendServer();
		// start's return value is what useProxy takes, so HTTP goes to this server until another
		// useProxy call.
		BackendServer.useProxy(server.start());
		// The host's part: Robolectric's MediaPlayer plays any source as a minute of sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return server;
	}

	/** Runs the main looper until {@code condition} holds; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A wall-clock deadline, since the background threads being waited for run in real time,
		// not on the looper's clock.
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before any idling, so one that already holds returns at once.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives worker threads time between looper runs.
			Thread.sleep(10);
		}
	}

	/** Lets {@code millis} of the app's clock pass on the main looper. */
	public static void pass(long millis) {
		// Advances the looper's clock and runs every task due within it; pass(0) runs only what is
		// due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
