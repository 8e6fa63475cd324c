package com.draroren.electronicassistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherOpensEachScreen() throws Exception {
		AppHost.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.draroren.electronicassistant");
		Activity home = Robolectric.buildActivity(CPMainActivity.class, launch).setup().get();
		assertEquals(new ComponentName(home, CPMainActivity.class), launch.getComponent());
		int[] buttons = { R.id.searchButton, R.id.collectButton, R.id.recommendButton, R.id.setButton };
		@SuppressWarnings("unchecked")
		Class<? extends Activity>[] screens = new Class[] { SearchActivity.class, CollectActivity.class, CPToolsActivity.class, SetActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			Robolectric.buildActivity(screens[i], started).setup();
		}
	}
}
