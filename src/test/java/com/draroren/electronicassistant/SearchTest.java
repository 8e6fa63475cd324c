package com.draroren.electronicassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gardevex.electronicassistant.bean.History;
import com.gardevex.electronicassistant.dbhundler.HistoryHelper;
import com.gardevex.electronicassistant.view.PullDownView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private Activity search;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
	}

	private void open() {
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		list = ((PullDownView) search.findViewById(R.id.pull_down_view)).getListView();
	}

	private void search(String keyword) {
		((EditText) search.findViewById(R.id.searchInput)).setText(keyword);
		search.findViewById(R.id.searchButton).performClick();
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			rows.add(item instanceof String ? (String) item
					: ((com.gardevex.electronicassistant.bean.Electronic) item).getPartNoName());
		}
		return rows;
	}

	private List<String> storedKeywords() {
		HistoryHelper helper = new HistoryHelper(search);
		List<String> keywords = helper.queryFromHistory();
		helper.close();
		return keywords;
	}

	@Test
	public void searchesPagesAndOpensAResult() throws Exception {
		open();
		search("lm78");
		AppHost.waitFor(() -> rows().size() == 5);
		assertEquals("LM7805CT", rows().get(0));
		View footer = (View) search.findViewById(R.id.pulldown_footer_text).getParent();
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		AppHost.drain();
		assertEquals(5, rows().size());
		AppHost.waitFor(() -> rows().size() == 6);
		assertEquals("LM7815CT", rows().get(5));

		shadowOf(list).performItemClick(5);
		Intent show = shadowOf(search).getNextStartedActivity();
		assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("NET", show.getStringExtra("SRC"));
		assertEquals(1006, show.getIntExtra("DocId", 0));
		assertEquals("LM7815CT", show.getStringExtra("DocIdFormat"));

		EditText input = (EditText) search.findViewById(R.id.searchInput);
		input.setText("NE555");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		AppHost.drain();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("NE555P"), rows());
		assertEquals(List.of("NE555", "lm78"), storedKeywords());
	}

	@Test
	public void historyShowsElevenNewestAndSearchesATappedOne() throws Exception {
		HistoryHelper helper = new HistoryHelper(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 12; i++) {
			History history = new History();
			history.setKeyword(i == 12 ? "ne555" : "key" + i);
			history.setVisitTime(i);
			helper.insertIntoHistory(history);
		}
		helper.close();
		// Records whether the history rows are added on the UI thread, which draws them.
		List<Boolean> addedOnUiThread = new ArrayList<Boolean>();
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).create();
		Field historyList = SearchActivity.class.getDeclaredField("historyList");
		historyList.setAccessible(true);
		historyList.set(controller.get(), new ArrayList<String>() {
			@Override
			public boolean addAll(Collection<? extends String> rows) {
				addedOnUiThread.add(Looper.myLooper() == Looper.getMainLooper());
				return super.addAll(rows);
			}
		});
		search = controller.start().postCreate(null).resume().visible().get();
		list = ((PullDownView) search.findViewById(R.id.pull_down_view)).getListView();
		AppHost.waitFor(() -> rows().size() == 11);
		assertEquals(List.of(true), addedOnUiThread);
		assertEquals("ne555", rows().get(0));
		assertEquals("key2", rows().get(10));
		assertEquals(View.VISIBLE, search.findViewById(R.id.resultinfo).getVisibility());

		shadowOf(list).performItemClick(0);
		AppHost.waitFor(() -> rows().equals(List.of("NE555P")));
		assertEquals("ne555", storedKeywords().get(0));
	}

	@Test
	public void shortNotFoundAndFailedSearches() throws Exception {
		open();
		AppHost.waitFor(() -> "暂无搜索历史".equals(ShadowToast.getTextOfLatestToast()));
		search("LM");
		assertEquals("请输入至少3个搜索字符", ShadowToast.getTextOfLatestToast());
		assertEquals(null, storedKeywords());

		search("XYZ999");
		AppHost.waitFor(() -> search.getString(R.string.notfind).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows().size());

		System.setProperty("http.proxyPort", "1");
		search("LM7805");
		AppHost.waitFor(() -> search.getString(R.string.loadfail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(rows().contains("LM7805CT"));
	}

	@Test
	public void pullingTheListDownAtItsTopRefreshes() throws Exception {
		open();
		View header = (View) search.findViewById(R.id.pulldown_header_text).getParent();
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
		assertEquals(View.VISIBLE, header.getVisibility());
		list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 100, 0));
		AppHost.waitFor(() -> header.getVisibility() == View.GONE);
	}
}
