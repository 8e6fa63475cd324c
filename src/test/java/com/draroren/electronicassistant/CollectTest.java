package com.draroren.electronicassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gardevex.electronicassistant.bean.Electronic;
import com.gardevex.electronicassistant.bean.History;
import com.gardevex.electronicassistant.bean.HistoryRecord;
import com.gardevex.electronicassistant.bean.RecomdApp;
import com.gardevex.electronicassistant.dbhundler.ElectronicHelper;
import com.gardevex.electronicassistant.dbhundler.HistoryHelper;
import com.gardevex.electronicassistant.dbhundler.HistoryRecordHelper;
import com.gardevex.electronicassistant.dbhundler.RecomdAppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	private void save(int docId, String name, int count) {
		Electronic electronic = new Electronic();
		electronic.setDocId(docId);
		electronic.setDocIdFormat(name);
		electronic.setPartNoName(name);
		electronic.setCount(count);
		ElectronicHelper helper = new ElectronicHelper(context);
		helper.insertIntoElectronic(electronic);
		helper.close();
	}

	private static List<String> names(List<Electronic> parts) {
		List<String> names = new ArrayList<String>();
		for (Electronic part : parts) {
			names.add(part.getPartNoName());
		}
		return names;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(((Electronic) list.getAdapter().getItem(i)).getPartNoName());
		}
		return rows;
	}

	@Test
	public void listsSearchesDeletesAndOpensSavedParts() throws Exception {
		save(1001, "LM7805CT", 1);
		save(1007, "NE555P", 3);
		save(1008, "LM393N", 2);
		Activity collect = Robolectric.buildActivity(CollectActivity.class).setup().get();
		ListView list = (ListView) collect.findViewById(R.id.collectList);
		EditText input = (EditText) collect.findViewById(R.id.searchInput);
		AppHost.waitFor(() -> rows(list).equals(List.of("NE555P", "LM393N", "LM7805CT")));

		input.setText("lm");
		collect.findViewById(R.id.searchButton).performClick();
		assertEquals("请输入至少3个搜索字符", ShadowToast.getTextOfLatestToast());
		input.setText("lm3");
		collect.findViewById(R.id.searchButton).performClick();
		AppHost.waitFor(() -> rows(list).equals(List.of("LM393N")));
		input.setText("XYZ");
		collect.findViewById(R.id.searchButton).performClick();
		AppHost.waitFor(() -> collect.getString(R.string.notfind).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(list).performItemClick(0);
		assertEquals(1008, shadowOf(collect).getNextStartedActivity().getIntExtra("DocId", 0));
		input.setText("");
		AppHost.waitFor(() -> rows(list).size() == 3);

		assertEquals(View.GONE, collect.findViewById(R.id.delButton).getVisibility());
		shadowOf(list).populateItems();
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		assertEquals(View.VISIBLE, collect.findViewById(R.id.delButton).getVisibility());
		collect.findViewById(R.id.delButton).performClick();
		assertEquals(List.of("NE555P", "LM7805CT"), rows(list));

		shadowOf(list).performItemClick(1);
		Intent show = shadowOf(collect).getNextStartedActivity();
		assertEquals("LOCAL", show.getStringExtra("SRC"));
		assertEquals(1001, show.getIntExtra("DocId", 0));
		assertEquals(true, collect.isFinishing());
		Activity detail = Robolectric.buildActivity(ShowActivity.class, show).setup().get();
		AppHost.waitFor(() -> "LM7805CT".equals(ShowTest.text(detail, R.id.electronicname)));
		detail.findViewById(R.id.backButton).performClick();
		assertEquals(CollectActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyCollection() throws Exception {
		Robolectric.buildActivity(CollectActivity.class).setup();
		AppHost.waitFor(() -> "暂无收藏".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void storeRules() throws Exception {
		save(1, "A", 0);
		save(2, "B", 1);
		ElectronicHelper parts = new ElectronicHelper(context);
		assertEquals(List.of("B", "A"), names(parts.queryFromElectronic(0, 10)));
		parts.queryElectronicByID(1);
		parts.queryElectronicByID(1);
		assertEquals(List.of("A", "B"), names(parts.queryFromElectronic(0, 10)));
		assertEquals(2, parts.getTotal());
		parts.close();
		save(1, "A2", 0);
		assertEquals("A2", AppHost.query("select PartNoName from electronic where DocId = 1"));

		HistoryHelper history = new HistoryHelper(context);
		for (int i = 1; i <= 13; i++) {
			History keyword = new History();
			keyword.setKeyword(i == 13 ? "k5" : "k" + i);
			keyword.setVisitTime(i);
			history.insertIntoHistory(keyword);
			if (i == 12) {
				List<String> kept = history.queryFromHistory();
				assertEquals(11, kept.size());
				assertEquals("k12", kept.get(0));
				assertEquals("k2", kept.get(10));
			}
		}
		List<String> keywords = history.queryFromHistory();
		history.close();
		assertEquals("k5", keywords.get(0));
		assertEquals(1, java.util.Collections.frequency(keywords, "k5"));

		HistoryRecordHelper records = new HistoryRecordHelper(context);
		for (int i = 1; i <= 52; i++) {
			HistoryRecord record = new HistoryRecord();
			record.setDocId(i);
			record.setPartNoName("P" + i);
			record.setVisitTime(i);
			records.insertIntoHistoryRecord(record);
		}
		List<Electronic> viewed = records.queryFromHistoryRecord();
		assertEquals(50, viewed.size());
		assertEquals("P52", viewed.get(0).getPartNoName());
		assertEquals("P3", viewed.get(49).getPartNoName());
		records.clearHistoryRecord();
		assertNull(records.queryFromHistoryRecord());
		records.close();

		RecomdAppHelper apps = new RecomdAppHelper(context);
		for (String name : new String[] { "old", "new" }) {
			RecomdApp app = new RecomdApp();
			app.setId(7);
			app.setName(name);
			apps.insertIntoRecomdApp(app);
		}
		assertEquals(1, apps.queryFromRecomdApp().size());
		assertEquals("new", apps.queryFromRecomdApp().get(0).getName());
		apps.close();
	}
}
