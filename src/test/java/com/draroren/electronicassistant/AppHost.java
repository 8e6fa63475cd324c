package com.draroren.electronicassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draroren.electronicassistant.stubs.ReplacementServer;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Starts the app here as a device would have it: the app's data folder exists without a stale
 * recommended-apps cache, and the replacement servers answer as the HTTP proxy.
 */
public class AppHost {
	public static void start() throws Exception {
		File data = new File("/data/data/com.draroren.electronicassistant/");
		data.mkdirs();
		new File(data, "databases/dzyj.db").delete();
		ReplacementServer.start();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}
}
