/*
 * Drives the settings screen, SetActivity, under Robolectric: each test clicks one row, then
 * checks what that click leads to. The checks cover the started Intent, toasts and dialogs, the
 * history database, files on external storage, and what ReplacementServer recorded. setUp runs
 * AppHost.start before building a fresh activity for every test. A test simulates having no
 * network by clearing the ConnectivityManager's active network info through noNetwork.
 */
package com.draroren.electronicassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.draroren.electronicassistant.stubs.ReplacementServer;
import com.gardevex.electronicassistant.bean.History;
import com.gardevex.electronicassistant.dbhundler.HistoryHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Rebuilt in setUp for each test; tap and noNetwork both act on this instance.
	 */
	private Activity set;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		// setup() takes the activity through create, start and resume, so its rows exist for
		// findViewById.
		set = Robolectric.buildActivity(SetActivity.class).setup().get();
	}

	/**
	 * Clicks the view with id row and returns the next Intent the activity started, or null if the
	 * click started none. getNextStartedActivity removes that Intent, so a second tap returns the
	 * Intent of the second click.
	 */
	private Intent tap(int row) {
		set.findViewById(row).performClick();
		return shadowOf(set).getNextStartedActivity();
	}

	private void noNetwork() {
		ConnectivityManager manager = (ConnectivityManager) set.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app's connectivity check fails before any request is made.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	@Test
	public void clearRemovesDownloadedPdfsAndSearchHistory() throws Exception {
		// The same folder and name that ShowTest.pdf builds for a downloaded datasheet, so
		// clearing has a real file to delete.
		File pdf = new File(Environment.getExternalStorageDirectory(), "DAKAElectronicassistant/1001.pdf");
		pdf.getParentFile().mkdirs();
		pdf.createNewFile();
		HistoryHelper helper = new HistoryHelper(set);
		History history = new History();
		history.setKeyword("LM7805");
		helper.insertIntoHistory(history);
		helper.close();

		tap(R.id.clear);
		// Clearing only runs after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work queued on the main looper so the deletion and the toast have happened
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pdf.exists());
		helper = new HistoryHelper(set);
		// queryFromHistory gives null once the table is empty, so the keyword inserted above is
		// gone.
		assertNull(helper.queryFromHistory());
		helper.close();
		assertEquals(set.getString(R.string.historycleared), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the suggestion dialog, fills both fields and presses submit. It returns the dialog so
	 * the caller can see whether it stayed open, which it does on empty input or failure.
	 */
	private Dialog suggest(String suggestion, String contact) {
		tap(R.id.suggest);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.suggestInput)).setText(suggestion);
		((EditText) dialog.findViewById(R.id.contactInput)).setText(contact);
		dialog.findViewById(R.id.submitButton).performClick();
		return dialog;
	}

	@Test
	public void suggestionIsSentOffTheUiThreadUnlessEmptyOfflineOrFailed() throws Exception {
		Dialog dialog = suggest("搜索很快", "me@mail.example");
		// The dialog is still open right after the click, so the post runs off the UI thread and
		// closes the dialog only when it succeeds.
		assertTrue(dialog.isShowing());
		AppHost.waitFor(() -> !dialog.isShowing());
		assertEquals(set.getString(R.string.suggest_submit), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ReplacementServer.suggestions.size());
		assertEquals("搜索很快", ReplacementServer.suggestions.get(0).get("content"));
		assertEquals("me@mail.example", ReplacementServer.suggestions.get(0).get("contact"));
		// ReplacementServer stores the decoded POST form, so content, contact and an imei field
		// are read back as sent.
		assertTrue(ReplacementServer.suggestions.get(0).containsKey("imei"));

		// Moves the JVM's HTTP proxy off ReplacementServer's port, so this post fails, the
		// networkwrong toast shows and the dialog stays open.
		System.setProperty("http.proxyPort", "1");
		Dialog failed = suggest("再试一次", "");
		AppHost.waitFor(() -> set.getString(R.string.networkwrong).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(failed.isShowing());

		// An empty suggestion is refused at once with pleaseinput, and the dialog stays open.
		assertTrue(suggest("", "me@mail.example").isShowing());
		assertEquals(set.getString(R.string.pleaseinput), ShadowToast.getTextOfLatestToast());
		noNetwork();
		suggest("离线", "");
		assertEquals(set.getString(R.string.networkwrong), ShadowToast.getTextOfLatestToast());
		// Still one recorded suggestion: the failed, empty and offline attempts never reached the
		// server.
		assertEquals(1, ReplacementServer.suggestions.size());
	}

	@Test
	public void activateAnswersUnpaid() {
		tap(R.id.activate);
		// The same toast that AlixPay.pay shows.
		assertEquals(set.getString(R.string.remote_call_failed), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Checks that the update row targets UpdateActivity, builds that activity from the Intent, and
	 * waits until its status text is filled, meaning the version check is done.
	 */
	private Activity update() throws Exception {
		Intent intent = tap(R.id.update);
		assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
		Activity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
		AppHost.waitFor(() -> ShowTest.text(update, R.id.text).length() > 0);
		return update;
	}

	@Test
	public void updateFindsTheServedNewVersion() throws Exception {
		Activity update = update();
		assertEquals(update.getString(R.string.findnewversion), ShowTest.text(update, R.id.text));
		update.findViewById(R.id.submitButton).performClick();
		Intent apk = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, apk.getAction());
		// The APK address comes from version.json in ReplacementServer.filesDir.
		assertEquals("http://www.files.example/apk/electronicassistant-2.apk", apk.getDataString());
	}

	@Test
	public void updateWithNoNewerVersionOrNoNetwork() throws Exception {
		// A fresh folder holding only a version.json with versionCode 1, which the app reports as
		// no new version.
		ReplacementServer.filesDir = Files.createTempDirectory("files").toFile();
		Files.write(new File(ReplacementServer.filesDir, "version.json").toPath(), "{\"versionCode\": 1, \"apk\": \"a.apk\"}".getBytes());
		Activity update = update();
		assertEquals(update.getString(R.string.nonewversion), ShowTest.text(update, R.id.text));
		assertEquals(View.GONE, update.findViewById(R.id.submitButton).getVisibility());

		noNetwork();
		// Built without an Intent; with no network it toasts networkwrong instead of checking the
		// version.
		Robolectric.buildActivity(UpdateActivity.class).setup();
		assertEquals(set.getString(R.string.networkwrong), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toolsAndSearch() {
		assertEquals(CPToolsActivity.class.getName(), tap(R.id.tools).getComponent().getClassName());
		// The search button both starts SearchActivity and finishes the settings screen. The
		// earlier tap already consumed the tools Intent, so this one reads the search Intent.
		assertEquals(SearchActivity.class.getName(), tap(R.id.searchButton).getComponent().getClassName());
		assertTrue(set.isFinishing());
	}
}
