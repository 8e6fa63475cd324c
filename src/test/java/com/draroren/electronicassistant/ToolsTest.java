/*
 * Tests CPToolsActivity's recommended tools list. A first open loads the list from
 * ReplacementServer's app server, stores the rows in recommendapp, stores a time in the user table
 * and caches each icon on external storage. Later opens read the stored rows. open builds the
 * activity and waits for the three entries of the served list, so every test that uses it expects
 * exactly three apps. Empty lists, server errors and a missing network each end in a toast.
 */
package com.draroren.electronicassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draroren.electronicassistant.stubs.ReplacementServer;
import com.gardevex.electronicassistant.bean.RecomdApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	private static ListView open() throws Exception {
		Activity tools = Robolectric.buildActivity(CPToolsActivity.class).setup().get();
		ListView list = (ListView) tools.findViewById(R.id.appList);
		// The adapter is set only after loading, so it is checked for null before its count.
		AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Lays out the rows so getChildAt returns views for the name and icon checks.
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void listComesFromTheServerThenFromTheDatabase() throws Exception {
		ListView list = open();
		assertEquals("元件计算器", ((TextView) list.getChildAt(0).findViewById(R.id.appname)).getText().toString());
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.appimg)).getDrawable());
		// Each icon is saved under the cache folder as appimg followed by the app's Id.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ElectronicAssistant/cache/appimg13.png").exists());
		assertEquals("3", AppHost.query("select count(*) from recommendapp"));
		assertNotNull(AppHost.query("select AppTime from user"));

		// Renaming a stored row and reopening shows that the second open reads the database rather
		// than the server; the icon still comes back.
		AppHost.query("update recommendapp set Name = ? where Id = 12", "stored");
		list = open();
		RecomdApp second = (RecomdApp) list.getAdapter().getItem(1);
		assertEquals("stored", second.getName());
		assertNotNull(second.getImg());
		shadowOf(list).performItemClick(1);
		// The list's context is the activity, whose started Intent carries the clicked app's APK
		// address.
		assertEquals("http://www.files.example/apk/colorcode.apk",
				shadowOf((Activity) list.getContext()).getNextStartedActivity().getDataString());
	}

	@Test
	public void anAppWhoseIconFailsIsListedWithoutIt() throws Exception {
		ReplacementServer.appsFile = Files.createTempFile("apps", ".json").toFile();
		// A copy of apps.json whose first icon points at a file the server answers with 404; that
		// app keeps a null image while the others load theirs.
		Files.write(ReplacementServer.appsFile.toPath(), new String(Files.readAllBytes(new File("stubs/data/apps.json").toPath()),
				StandardCharsets.UTF_8).replace("/icon/app11.png", "/icon/none.png").getBytes(StandardCharsets.UTF_8));
		ListView list = open();
		assertNull(((RecomdApp) list.getAdapter().getItem(0)).getImg());
		assertNotNull(((RecomdApp) list.getAdapter().getItem(2)).getImg());
	}

	@Test
	public void aStoredListTimeWithNoStoredAppsLoadsThemFromTheServer() throws Exception {
		// A stored AppTime alone is not enough: with no stored apps the list is still fetched from
		// the server.
		AppHost.query("insert into user(AppTime) values(?)", "9999-12-31 00:00:00");
		assertEquals("电路仿真", ((RecomdApp) open().getAdapter().getItem(2)).getName());
	}

	@Test
	public void emptyListServerErrorAndNoNetwork() throws Exception {
		ReplacementServer.appsFile = Files.createTempFile("apps", ".json").toFile();
		// With an empty list, getAppTime and getRecommendApp both answer "null", and the activity
		// toasts that there are no tools.
		Files.write(ReplacementServer.appsFile.toPath(), "[]".getBytes());
		Robolectric.buildActivity(CPToolsActivity.class).setup();
		AppHost.waitFor(() -> "暂无推荐工具".equals(ShadowToast.getTextOfLatestToast()));

		ReplacementServer.appsFile = new File("stubs/data/none.json");
		Activity failed = Robolectric.buildActivity(CPToolsActivity.class).setup().get();
		// On a failed fetch the progress bar is hidden before the failure toast is checked.
		AppHost.waitFor(() -> failed.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());

		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network gives the same failure toast without any request.
		shadowOf(manager).setActiveNetworkInfo(null);
		Robolectric.buildActivity(CPToolsActivity.class).setup();
		AppHost.waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
