/*
 * Tests ShowActivity, the part detail screen, which ShowTest.open starts with SRC, DocId and
 * DocIdFormat extras. The screen loads the part in the background, either from ReplacementServer's
 * catalogue or from the collection in ElectronicHelper. The tests cover the shown fields,
 * collecting a part, downloading and opening its PDF, the recommended apps list, and
 * AppListAdapter's icon loading. Failure paths come from changing ReplacementServer's static
 * fields or the JVM proxy properties, which setUp restores through AppHost.start. open and text
 * are static so that SettingsTest can reuse them.
 */
package com.draroren.electronicassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draroren.electronicassistant.stubs.ReplacementServer;
import com.gardevex.electronicassistant.bean.Electronic;
import com.gardevex.electronicassistant.bean.RecomdApp;
import com.gardevex.electronicassistant.dbhundler.ElectronicHelper;
import com.gardevex.electronicassistant.view.AppListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShowTest {
	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	/** Opens a part as SearchActivity does, and waits until its name shows. */
	static Activity open(String src, int docId, String docIdFormat) throws Exception {
		// These extra keys are the ones SearchActivity passes; "NET" as SRC asks for the part from
		// the catalogue.
		Intent intent = new Intent().putExtra("SRC", src).putExtra("DocId", docId).putExtra("DocIdFormat", docIdFormat);
		Activity show = Robolectric.buildActivity(ShowActivity.class, intent).setup().get();
		// The part name is filled only once loading finishes, so a non-empty name is the signal to
		// continue.
		AppHost.waitFor(() -> text(show, R.id.electronicname).length() > 0);
		return show;
	}

	/**
	 * Throws ClassCastException if id is not a TextView.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Electronic stored(Activity activity, int docId) {
		ElectronicHelper helper = new ElectronicHelper(activity);
		// ifExistID is checked first, so queryElectronicByID runs only for stored ids; otherwise
		// the result is null.
		Electronic electronic = helper.ifExistID(docId) ? helper.queryElectronicByID(docId) : null;
		helper.close();
		return electronic;
	}

	private static File pdf(int docId) {
		return new File(Environment.getExternalStorageDirectory(), "DAKAElectronicassistant/" + docId + ".pdf");
	}

	@Test
	public void showsAPartCollectsItAndOpensItsDatasheet() throws Exception {
		// Part 1001 has a spec, images and a datasheet in the served catalogue, so every section
		// is visible.
		Activity show = open("NET", 1001, "LM7805CT");
		assertEquals("LM7805CT", text(show, R.id.electronicname));
		assertEquals("STMicroelectronics", text(show, R.id.manufacturer));
		assertEquals("5V 1.5A positive voltage regulator", text(show, R.id.description));
		// Spec items are shown one per line; the collected part in a later test turns "a;b" into
		// "a\nb".
		assertEquals("输出电压:5V\n输出电流:1.5A\n封装:TO-220", text(show, R.id.detail));
		assertEquals(View.VISIBLE, show.findViewById(R.id.content4).getVisibility());
		assertEquals(View.VISIBLE, show.findViewById(R.id.images).getVisibility());
		// Each image loads on its own, so the test waits for every view; img is effectively final
		// inside the enhanced for, so the lambda can capture it.
		for (int img : new int[] { R.id.img1, R.id.img2, R.id.img3 }) {
			AppHost.waitFor(() -> ((ImageView) show.findViewById(img)).getDrawable() != null);
		}

		// Collecting writes the part into the electronic table, where stored finds it with the
		// served manufacturer.
		show.findViewById(R.id.functionButton).performClick();
		assertEquals(show.getString(R.string.collectok), ShadowToast.getTextOfLatestToast());
		assertEquals("STMicroelectronics", stored(show, 1001).getManufacturer());

		show.findViewById(R.id.pdfButton).performClick();
		// The download shows a progress dialog first, then opens the file with ACTION_VIEW when it
		// completes.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		AppHost.waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
		Intent opened = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("application/pdf", opened.getType());
		assertEquals(pdf(1001).getPath(), opened.getData().getPath());
		assertEquals(show.getString(R.string.downfinish), ShadowToast.getTextOfLatestToast());
		assertTrue(new String(java.nio.file.Files.readAllBytes(pdf(1001).toPath())).contains("LM7805CT datasheet"));
		assertEquals(1, ReplacementServer.downloads.size());
		// ReplacementServer records downloads as imei/docid, so the recorded entry ends with the
		// part's id.
		assertTrue(ReplacementServer.downloads.get(0).endsWith("/1001"));
		// The Down column is set to 1 for a part whose datasheet was downloaded.
		assertEquals("1", AppHost.query("select Down from electronic where DocId = ?", "1001"));

		// A second press opens the saved file straight away, without waiting, so no new download
		// is needed.
		show.findViewById(R.id.pdfButton).performClick();
		assertEquals(pdf(1001).getPath(), shadowOf(show).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void aPartWithoutSpecImagesOrDatasheet() throws Exception {
		// Part 1008 has no spec, images or datasheet: detail shows nullnow, content4 is GONE and
		// images is only INVISIBLE.
		Activity show = open("NET", 1008, "LM393N");
		assertEquals("ON Semiconductor", text(show, R.id.manufacturer));
		assertEquals(show.getString(R.string.nullnow), text(show, R.id.detail));
		assertEquals(View.GONE, show.findViewById(R.id.content4).getVisibility());
		assertEquals(View.INVISIBLE, show.findViewById(R.id.images).getVisibility());

		show.findViewById(R.id.pdfButton).performClick();
		// The missing datasheet ends in the downerror toast, with no file, no viewer Intent and no
		// download record.
		AppHost.waitFor(() -> show.getString(R.string.downerror).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(pdf(1008).exists());
		assertNull(shadowOf(show).getNextStartedActivity());
		assertTrue(ReplacementServer.downloads.isEmpty());
	}

	@Test
	public void aCollectedPartLoadsFromTheCollectionAndCountsTheVisit() throws Exception {
		Electronic saved = new Electronic();
		saved.setDocId(1003);
		saved.setDocIdFormat("LM7808CT");
		saved.setPartNoName("LM7808CT");
		saved.setManufacturer("saved maker");
		saved.setSpec("a;b");
		saved.setCount(4);
		// No activity exists yet, so the row is written through the application context into the
		// same database.
		ElectronicHelper helper = new ElectronicHelper(org.robolectric.RuntimeEnvironment.getApplication());
		helper.insertIntoElectronic(saved);
		helper.close();

		// The collected row wins over the catalogue, so the stored manufacturer shows, and the
		// visit raises Count from 4 to 5.
		Activity show = open("NET", 1003, "LM7808CT");
		assertEquals("saved maker", text(show, R.id.manufacturer));
		assertEquals("a\nb", text(show, R.id.detail));
		assertEquals("5", AppHost.query("select Count from electronic where DocId = ?", "1003"));
	}

	@Test
	public void aCancelledDownloadThenAChunkedOne() throws Exception {
		Activity show = open("NET", 1002, "LM7806CT");
		show.findViewById(R.id.pdfButton).performClick();
		// Cancelling the progress dialog mid-download must leave no partial file and start no
		// viewer.
		ShadowDialog.getLatestDialog().cancel();
		// Finishes the background work, then the main looper, so any late result of the cancelled
		// download has already run before the checks.
		AppHost.drain();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pdf(1002).exists());
		assertNull(shadowOf(show).getNextStartedActivity());

		// Chunked answers carry no length, so this download must finish without a Content-Length.
		ReplacementServer.chunked = true;
		show.findViewById(R.id.pdfButton).performClick();
		AppHost.waitFor(() -> shadowOf(show).peekNextStartedActivity() != null);
		assertEquals(pdf(1002).getPath(), shadowOf(show).getNextStartedActivity().getData().getPath());
		assertTrue(new String(java.nio.file.Files.readAllBytes(pdf(1002).toPath())).contains("LM7806CT datasheet"));
	}

	@Test
	public void recommendedAppsFallBackThenComeFromTheServer() throws Exception {
		// With appsFile at none.json the list does not come from the app server, and the adapter
		// ends up with two fallback entries.
		ReplacementServer.appsFile = new File("stubs/data/none.json");
		Activity first = open("NET", 1007, "NE555P");
		ListView apps = (ListView) first.findViewById(R.id.appList);
		AppHost.drain();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals("Acme电源设计", ((RecomdApp) apps.getAdapter().getItem(0)).getName());
		// Lays out the list's rows so getChildAt returns real row views.
		shadowOf(apps).populateItems();
		assertNotNull(((ImageView) apps.getChildAt(1).findViewById(R.id.toos_list_ige)).getDrawable());
		shadowOf(apps).performItemClick(1);
		assertEquals("http://haina.qq.com/android/appdetail.jsp?apkid=10212483",
				shadowOf(first).getNextStartedActivity().getDataString());

		// start() puts appsFile back on apps.json and the proxy back on the server, so the next
		// screen gets the three served apps.
		ReplacementServer.start();
		Activity next = open("NET", 1007, "NE555P");
		ListView served = (ListView) next.findViewById(R.id.appList);
		AppHost.waitFor(() -> served.getAdapter().getCount() == 3);
		assertEquals("电阻色环", ((RecomdApp) served.getAdapter().getItem(1)).getName());
		shadowOf(served).performItemClick(2);
		assertEquals("http://www.files.example/apk/simulator.apk", shadowOf(next).getNextStartedActivity().getDataString());
		// The served list is also cached: the appcache table in dzyj.db ends up with its three
		// rows.
		AppHost.waitFor(() -> "3".equals(AppHost.query(SQLiteDatabase.openDatabase(
				"/data/data/com.draroren.electronicassistant/databases/dzyj.db", null, 0), "select count(*) from appcache")));
	}

	@Test
	public void aLoadedIconDoesNotRedrawTheListAgain() throws Exception {
		RecomdApp app = new RecomdApp();
		app.setId(11);
		app.setImgUrl("http://www.dataserver.example/electronic/android/icon/app11.png");
		AppListAdapter adapter = new AppListAdapter(RuntimeEnvironment.getApplication(), List.of(app));
		// A one-element array lets the anonymous observer change a counter from inside its method.
		int[] redraws = { 0 };
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		adapter.getView(0, null, null);
		// The first getView starts the icon load, and the finished load notifies observers once.
		AppHost.waitFor(() -> redraws[0] == 1);
		adapter.getView(0, null, null);
		// With the icon already loaded, getView draws it without another notify, so the count
		// stays at 1.
		assertEquals(1, redraws[0]);
	}

	@Test
	public void anUnknownHostIsToldOnTheScreen() throws Exception {
		// An unresolvable proxy host makes every request fail before connecting; showedToast
		// matches any toast shown, not only the latest one.
		System.setProperty("http.proxyHost", "[zz]");
		Intent intent = new Intent().putExtra("SRC", "NET").putExtra("DocId", 1007).putExtra("DocIdFormat", "NE555P");
		Robolectric.buildActivity(ShowActivity.class, intent).setup();
		AppHost.waitFor(() -> ShadowToast.showedToast("网络连接失败"));
	}
}
