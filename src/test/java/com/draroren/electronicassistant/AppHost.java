package com.draroren.electronicassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.draroren.electronicassistant.stubs.ReplacementServer;
import com.gardevex.electronicassistant.dbhundler.DBHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app here as a device would have it: the app's data folder exists without a stale
 * recommended-apps cache, and the replacement servers answer as the HTTP proxy.
 */
public class AppHost {
	public static void start() throws Exception {
		// Background work that an earlier run's screens left queued ends before the folder is reset.
		drain();
		File data = new File("/data/data/com.draroren.electronicassistant/");
		data.mkdirs();
		new File(data, "databases/dzyj.db").delete();
		ReplacementServer.start();
	}

	/** Waits until the AsyncTasks queued so far have done their background work. */
	public static void drain() throws Exception {
		FutureTask<Void> drained = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(drained);
		drained.get(60, TimeUnit.SECONDS);
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	/** The first column of the first row that sql finds in the app's database, or null. */
	public static String query(String sql, String... args) {
		return query(new DBHelper.DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), sql, args);
	}

	public static String query(SQLiteDatabase db, String sql, String... args) {
		Cursor cursor = db.rawQuery(sql, args);
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		db.close();
		return value;
	}
}
