package com.fenvarex.tingshu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvarex.tingshu.backend.BackendServer;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowMediaPlayer;

/** What the start and the tests share: the backend stand-in, the host's media info, and waiting for replies. */
public final class TestApp {
	private TestApp() {
	}

	/** Starts a fresh backend stand-in and points the JVM's HTTP at it; the caller stops it. */
	public static BackendServer startBackend() throws IOException {
		BackendServer server = new BackendServer();
		BackendServer.useProxy(server.start());
		// The host's part: Robolectric's MediaPlayer plays any source as a minute of sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return server;
	}

	/** Runs the main looper until {@code condition} holds; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Lets {@code millis} of the app's clock pass on the main looper. */
	public static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
