/*
 * Builds the list of recommended apps from three parallel static arrays. Each index gives one
 * RecomdApp, with its id, name and download URL taken from the same position.
 */
package com.gardevex.electronicassistant.data;

import com.gardevex.electronicassistant.bean.RecomdApp;

import java.util.ArrayList;
import java.util.List;

public class Data {
	public static int[] appid = new int[] { 1, 2 };
	public static String[] appname = { "Acme电源设计", "Acme电子设计" };
	public static String[] appdownurl = {
			"http://haina.qq.com/android/appdetail.jsp?apkid=10208351",
			"http://haina.qq.com/android/appdetail.jsp?apkid=10212483" };

	public static List<RecomdApp> getapplist() {
		List<RecomdApp> list = new ArrayList<RecomdApp>();
		// appid sets the count, so appname and appdownurl need at least as many entries.
		for (int i = 0; i < appid.length; i++) {
			RecomdApp app = new RecomdApp();
			app.setId(appid[i]);
			app.setName(appname[i]);
			app.setDownUrl(appdownurl[i]);
			list.add(app);
		}
		return list;
	}
}
