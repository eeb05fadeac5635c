package com.pridelia.choblet;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLog;

/**
 * Starts the API server stand-in once per JVM and waits for AsyncTask results.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts stubs/backend's server outside Robolectric's sandbox, so one instance serves all. */
	public static void startServer() {
		try {
			ClassLoader system = ClassLoader.getSystemClassLoader();
			system.loadClass("backend.ApiServer").getMethod("start", int.class, String.class)
					.invoke(null, 8089, "stubs/backend/data.json");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Stops the server stand-in; startServer starts it again with data.json's state. */
	public static void stopServer() throws Exception {
		ClassLoader.getSystemClassLoader().loadClass("backend.ApiServer").getMethod("stop").invoke(null);
	}

	/** Fails when a log line holds the session token. */
	public static void assertTokenNotLogged() {
		String token = Choblet.getInstance().getToken();
		if (token == null || token.isEmpty())
			throw new AssertionError("no session token");
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg != null && item.msg.contains(token))
				throw new AssertionError("session token logged under " + item.tag);
	}

	/** Lets the main looper's clock run until the condition holds, for at most 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}
}
