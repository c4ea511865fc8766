/*
 * Robolectric tests of chapter downloads, cache clearing and media-button control, each run
 * against the backend that PlayerTest.start brings up in setUp and tearDown stops. setUp also
 * calls reNewDownloadManager, and downloads() reads the application's current manager on every
 * call. runService takes the service start request the app recorded, runs DownloadService on it by
 * hand and waits for the first queued job to complete, so a test must click the download button
 * before calling it. press sends one key press through the registered media-button PendingIntent
 * and then lets 10 ms pass so the engine can react.
 */
package com.fenvarex.tingshu;

import static com.fenvarex.tingshu.PersonalListsTest.row;
import static com.fenvarex.tingshu.PersonalListsTest.rows;
import static com.fenvarex.tingshu.PlayerTest.engine;
import static com.fenvarex.tingshu.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import com.cynetec.jamendo.service.DownloadService;
import com.cynetec.jamendo.service.MediaButtonReceiver;
import com.cynetec.jamendo.service.PlayerService;
import com.cynetec.jamendo.util.download.DownloadJob;
import com.cynetec.jamendo.util.download.DownloadManager;
import com.fenvarex.tingshu.activity.DownloadActivity;
import com.fenvarex.tingshu.activity.PlayerActivity;
import com.fenvarex.tingshu.activity.SettingActivity;
import com.fenvarex.tingshu.backend.BackendServer;
import com.fenvarex.tingshu.util.ConstantMethod;
import com.fenvarex.tingshu.util.ImageFileCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * Held only so tearDown can stop the backend that setUp started.
	 */
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = PlayerTest.start();
		MOWTingShuApplication.getInstance().reNewDownloadManager(); // as the start does once it has a session
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static DownloadManager downloads() {
		// Not cached in a field: each call reaches whatever manager reNewDownloadManager left in
		// place for this test.
		return MOWTingShuApplication.getInstance().getDownloadManager();
	}

	@Test
	public void aQueuedChapterDownloadsThenPlaysFromItsFileAndDeletes() throws Exception {
		PlayerActivity player = PlayerTest.play(3, 1);
		// The click queues the playing chapter, so the type-2 list below shows it at 0% while the
		// service has not run yet.
		player.findViewById(R.id.imageButton_download).performClick();
		assertEquals("已经添加到下载列表", ShadowToast.getTextOfLatestToast());
		DownloadActivity list = Robolectric.buildActivity(DownloadActivity.class, new Intent().putExtra("type", 2)).setup().get();
		assertEquals(1, rows(list));
		assertEquals("第2回", text(row(list, 0), R.id.TrackRowName));
		assertEquals("七侠五义", text(row(list, 0), R.id.TrackRowArtistAlbum));
		assertEquals("0%", text(row(list, 0), R.id.TrackRowProgress));

		// The service runs only from here, so every check above sees a queued but unstarted job.
		DownloadJob job = runService(player);
		File file = new File(job.getPath());
		// The file must reach the full expected byte count, not a partial write.
		assertEquals(44 + 54 * 8000, file.length());
		// Once the job is complete it leaves the type-2 list, and clicking button_download shows
		// it as a 100% row.
		TestApp.pass(1000);
		assertEquals(0, rows(list));
		list.findViewById(R.id.button_download).performClick();
		assertEquals(1, rows(list));
		assertEquals("100%", text(row(list, 0), R.id.TrackRowProgress));

		// The stream now fails, so only the downloaded file can play.
		ShadowMediaPlayer.addException(DataSource.toDataSource(job.getPlaylistEntry().getTrack().getStream()), new IOException("offline"));
		// Stopping the engine makes the row click start playback again, and since the stream now
		// throws, only the local file can make it play.
		engine().stop();
		PersonalListsTest.list(list).performItemClick(row(list, 0), 0, 0);
		// The list only asks for the player screen; building the activity from that intent is what
		// starts playback.
		Robolectric.buildActivity(PlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		TestApp.waitFor(() -> engine().isPlaying() && engine().getPosition() > 0);
		assertEquals(302, engine().getPlaylist().getSelectedTrack().getTrack().getId());

		// On a downloaded row this button deletes the job: the file, the row and the manager's
		// entry all go.
		row(list, 0).findViewById(R.id.imageButton_pause).performClick();
		assertFalse(file.exists());
		assertEquals(0, rows(list));
		assertTrue(downloads().getAllDownloads().isEmpty());
	}

	@Test
	public void clearCacheEmptiesBothLists() throws Exception {
		// The first chapter is fully downloaded; the next chapter is then queued without running
		// the service, leaving one finished job and one pending job.
		PlayerActivity player = PlayerTest.play(3, 0);
		player.findViewById(R.id.imageButton_download).performClick();
		File done = new File(runService(player).getPath());
		PlayerTest.touch(player.findViewById(R.id.NextImageButton), 50);
		player.findViewById(R.id.imageButton_download).performClick(); // queued, not yet downloaded
		assertEquals(2, downloads().getAllDownloads().size());

		// A 1024-byte image in the image cache adds to the size that the settings screen shows.
		File image = new File(new ImageFileCache().getDirectory(), "x.png");
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), new byte[1024]);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Example: a finished file of N bytes shows as getFormatSize(N + 1024), so the queued
		// chapter adds nothing to the total.
		assertEquals(ConstantMethod.getFormatSize(done.length() + 1024), text(settings, R.id.textView_clearcache));
		settings.findViewById(R.id.RelativeLayout_clearcache).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing completes after the dialog is confirmed, so the clock moves before the toast is
		// read.
		TestApp.pass(10);
		assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(downloads().getAllDownloads().isEmpty());
		assertFalse(done.exists() || image.exists());
		assertEquals("0B", text(settings, R.id.textView_clearcache));
	}

	/** Runs the download service that the app started, until its one queued job is done. */
	static DownloadJob runService(PlayerActivity player) throws Exception {
		// Robolectric records started services without running them, and each call takes the next
		// recorded start request.
		Intent start = shadowOf(player.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		// Index 0 is taken as the job to run; the other tests call this while only one job has
		// been queued so far.
		DownloadJob job = downloads().getAllDownloads().get(0);
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		// Completion happens asynchronously, so the test polls instead of asserting at once.
		TestApp.waitFor(() -> job.isCompleted());
		return job;
	}

	@Test
	public void mediaButtonsDriveTheEngine() throws Exception {
		PlayerTest.play(3, 0);
		MOWTingShuApplication app = MOWTingShuApplication.getInstance();
		// Starting the service with the Init action is what the FLAG_NO_CREATE lookup below
		// depends on: that lookup returns null unless a matching PendingIntent for
		// MediaButtonReceiver already exists.
		Robolectric.buildService(PlayerService.class, new Intent(app, PlayerService.class).setAction("Init")).create().startCommand(0, 1);
		PendingIntent registered = PendingIntent.getBroadcast(app, 0, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.setComponent(new ComponentName(app, MediaButtonReceiver.class)), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
		assertNotNull(registered);

		// The system sends each press through the registered PendingIntent, the key event filled in.
		press(registered, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		// Playback was running from play(3, 0), so the first play/pause press pauses and the
		// headset hook resumes.
		assertFalse(engine().isPlaying());
		press(registered, KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(engine().isPlaying());
		press(registered, KeyEvent.KEYCODE_MEDIA_NEXT);
		// Next moves to track 302 and previous returns to 301.
		assertEquals(302, engine().getPlaylist().getSelectedTrack().getTrack().getId());
		press(registered, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(301, engine().getPlaylist().getSelectedTrack().getTrack().getId());
		press(registered, KeyEvent.KEYCODE_MEDIA_STOP);
		assertFalse(engine().isPlaying());
	}

	static void press(PendingIntent registered, int keyCode) throws PendingIntent.CanceledException {
		// Sends ACTION_DOWN and then ACTION_UP for one press. The fill-in intent's EXTRA_KEY_EVENT
		// is merged into the registered intent, which works because the intent was created
		// FLAG_MUTABLE.
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
			registered.send(MOWTingShuApplication.getInstance(), 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
		TestApp.pass(10);
	}
}
