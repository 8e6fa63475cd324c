package com.draroren.electronicassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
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
		AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void listComesFromTheServerThenFromTheDatabase() throws Exception {
		ListView list = open();
		assertEquals("元件计算器", ((TextView) list.getChildAt(0).findViewById(R.id.appname)).getText().toString());
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.appimg)).getDrawable());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ElectronicAssistant/cache/appimg13.png").exists());
		assertEquals("3", AppHost.query("select count(*) from recommendapp"));
		assertNotNull(AppHost.query("select AppTime from user"));

		AppHost.query("update recommendapp set Name = ? where Id = 12", "stored");
		list = open();
		RecomdApp second = (RecomdApp) list.getAdapter().getItem(1);
		assertEquals("stored", second.getName());
		assertNotNull(second.getImg());
		shadowOf(list).performItemClick(1);
		assertEquals("http://www.files.example/apk/colorcode.apk",
				shadowOf((Activity) list.getContext()).getNextStartedActivity().getDataString());
	}

	@Test
	public void emptyListAndNoNetwork() throws Exception {
		ReplacementServer.appsFile = Files.createTempFile("apps", ".json").toFile();
		Files.write(ReplacementServer.appsFile.toPath(), "[]".getBytes());
		Robolectric.buildActivity(CPToolsActivity.class).setup();
		AppHost.waitFor(() -> "暂无推荐工具".equals(ShadowToast.getTextOfLatestToast()));

		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		Robolectric.buildActivity(CPToolsActivity.class).setup();
		AppHost.waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
