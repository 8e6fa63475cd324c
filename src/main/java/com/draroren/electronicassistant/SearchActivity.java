/*
 * Shows the user's past search keywords when the screen opens, then searches a remote part list by
 * keyword one page at a time and lists the parts found. A search can start from the search button,
 * from Enter in the input, or from a tap on a history row. Each of these checks the input, saves
 * the keyword to history, resets the page and the results, and starts SearchTask. SearchTask
 * fetches one page off the UI thread, posts a status message to mUIHandler and returns the parsed
 * rows, which onPostExecute appends. The handler switches the one list view between the history
 * and result adapters, advances page, and tells the pull-down view that loading finished. A
 * pull-up calls onMore, which asks for the next page of the same keyword, so page, searchFirst,
 * keyword and resultList are shared by all these steps.
 */
package com.draroren.electronicassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevex.electronicassistant.bean.Electronic;
import com.gardevex.electronicassistant.bean.History;
import com.gardevex.electronicassistant.dbhundler.HistoryHelper;
import com.gardevex.electronicassistant.util.MyHttpClient;
import com.gardevex.electronicassistant.view.PullDownView;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：搜索界面
 */
public class SearchActivity extends Activity implements PullDownView.OnPullDownListener {
	Button backButton;
	EditText searchInput;
	Button searchButton;
	ProgressBar progressBar;
	/**
	 * Last accepted input of at least 3 characters; onMore searches it again for the next page.
	 */
	String keyword;
	/**
	 * Overwritten by each request just before it is sent, so it holds the URL of the most recent
	 * request.
	 */
	private String searchURL;
	TextView text;
	
	/**
	 * Rows drawn by the result adapter; emptied when a new keyword is searched and grown by one
	 * page per successful request.
	 */
	private List<Electronic> resultList = new ArrayList<Electronic>();
	/**
	 * Keywords drawn by the history adapter; loadHistory refills it on the UI thread.
	 */
	private List<String> historyList = new ArrayList<String>();
	private int page; // 请求第几页的数据
	private PullDownView mPullDownView;
	private ListView listView;
	private SearchListAdapter adapter; // 搜索结果的adapter
	private RecordListAdapter historyAdapter;
	
	private SearchListClickListener searchListClickListener = new SearchListClickListener();
	private HistoryListClickListener historyListClickListener = new HistoryListClickListener();
	
	/**
	 * An empty reply while this is true posts NOTFIND; the first reply with rows clears it, and
	 * after that an empty page counts as an ordinary load.
	 */
	private boolean searchFirst; // 该次搜索是否为该关键字下的首次搜索
	
	/**
	 * Message codes for mUIHandler: each worker path posts one of them, and the handler picks its
	 * UI update by the code.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;
	private static final int LOAD_HISTORY = 3;
	/**
	 * Set after the first history load in onResume, so a later resume keeps the list showing what
	 * it last showed; only onCreate resets it.
	 */
	private boolean historyLoaded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		historyLoaded = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("start");
		// onResume needs listView and historyAdapter set here; the lifecycle runs onStart before
		// onResume, which keeps that order.
		widgetInitial();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Only the first resume after onCreate puts the history adapter and its click listener on
		// the list.
		if(!historyLoaded){
			listView.setAdapter(historyAdapter);
			listView.setOnItemClickListener(historyListClickListener);
			loadHistory();
			historyLoaded = true;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * 描述：初始化控件及工作
	 */
	private void widgetInitial() {
		backButton = (Button) findViewById(R.id.backButton);
		searchInput = (EditText) findViewById(R.id.searchInput);
		searchButton = (Button) findViewById(R.id.searchButton);
		text = (TextView) findViewById(R.id.resultinfo);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
		mPullDownView.setOnPullDownListener(this);
		// One list view inside the pull-down view serves both history and results; the handler and
		// onResume swap its adapter and click listener.
		listView = mPullDownView.getListView();
		// Both adapters wrap the activity's own lists, so changes to those lists show once
		// notifyDataSetChanged is called.
		adapter = new SearchListAdapter(resultList);
		historyAdapter = new RecordListAdapter(historyList);
		

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress bar is shown before validation and hidden again when the input is
				// too short.
				progressBar.setVisibility(View.VISIBLE);
				String input = searchInput.getText().toString();
				
				// A search needs at least 3 characters; shorter input only shows a toast and
				// keeps the keyword that a pull-up loads more of.
				if (input == null || input.length() < 3) {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), "请输入至少3个搜索字符",
							Toast.LENGTH_SHORT).show();
				} else {//执行搜索操作
					keyword = input;
					// hide the keyboard
					if(getCurrentFocus() != null){
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// The keyword is stored on the UI thread before the search starts, so it stays
					// in history even if the search fails or finds nothing.
					insertIntoHistory(keyword);
					SearchActivity.this.searchFirst(keyword);
				}
			}

		});
		
		searchInput.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isKeyEnter = false;
				if(keyCode == KeyEvent.KEYCODE_ENTER){
					// Enter sends a key down and a key up; only the key up searches.
					if(event.getAction() == KeyEvent.ACTION_UP){
						searchButton.performClick();
					}
					isKeyEnter = true;
				}
				
				// Returning true for both Enter events consumes them, so the input does not also
				// act on Enter itself.
				return isKeyEnter;
			}
		});
	}
	
	/**
	 * 描述：加载历史记录并显示在listview界面
	 */
	private void loadHistory(){
		// The database query runs on a new thread; all view updates are left to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Obtained up front and filled in once the query result is known; sendToTarget
				// queues it for mUIHandler.
				Message msgObj = mUIHandler.obtainMessage(LOAD_HISTORY);
				HistoryHelper historyHelper = new HistoryHelper(getApplicationContext());
				List<String> resultList = historyHelper.queryFromHistory();
				historyHelper.close();
				
				// This runs on the worker thread; the list that the history adapter draws from
				// changes on the UI thread, before LOAD_HISTORY is handled. A null query result
				// is treated like an empty one, and both report NOHISTORY.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						historyList.clear();
						if(resultList != null){
							historyList.addAll(resultList);
						}
					}
				});
				if(resultList != null){
					if(resultList.size() == 0){
						msgObj.obj = "NOHISTORY";
					}else{
						msgObj.obj = "HISTORY";
					}
				}else{
					msgObj.obj = "NOHISTORY";
				}
				msgObj.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 描述：将关键字搜索记录写入历史数据库
	 */
	private void insertIntoHistory(String keyword){
		// Runs on the caller's thread and stamps the keyword with the current time in
		// milliseconds.
		HistoryHelper historyHelper = new HistoryHelper(this.getApplicationContext());
		History history = new History();
		history.setKeyword(keyword);
		history.setVisitTime(System.currentTimeMillis());
		historyHelper.insertIntoHistory(history);
		historyHelper.close();
	}
	
	/**
	 * 描述：开始首次搜索
	 */
	private void searchFirst(final String keyword) {
		// Old rows are cleared before the task starts, so the first page of the new keyword is not
		// appended to the previous results.
		page = 1;
		searchFirst = true;
		resultList.clear();
		new SearchTask().execute(keyword);
	}
	
	/**
	 * 向网络请求数据，通过Handler处理完了之后给上面显示（在当前线程中直接执行）
	 */
	private void doSearch(final String keyword) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = MyHttpClient.getHttpClient(10000,
							11000);
					searchURL = "http://www.ic5.cn/apii1.aspx?ApiKey=PartNoList&PartNoKey="
							+ keyword + "&page=" + page + "&action=j";
					HttpGet getMethod = new HttpGet(searchURL);
					HttpResponse response = httpClient.execute(getMethod);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String txt = EntityUtils.toString(response.getEntity());
						JSONArray jsonArray = new JSONArray(txt);
						if(jsonArray.length() == 0 && searchFirst){
							Message msgObj = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
							msgObj.obj = "NOTFIND";
							msgObj.sendToTarget();
						}else{
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject obj = (JSONObject) jsonArray.opt(i);
								Electronic electronic = new Electronic();
								electronic.setDocId(obj.getInt("DocId"));
								electronic.setDocIdFormat(obj.getString("DocIdFormat"));
								electronic.setPartNoName(obj.getString("PartNoName"));
								electronic.setDescription(obj.getString("Description"));
								electronic.setCNDescription(obj.getString("CNDescription"));
								electronic.setManufacturer(obj.getString("ManufacturerShort"));
								resultList.add(electronic);
							}
							searchFirst = false;
							Message msgObj = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
							msgObj.sendToTarget();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 本次请求失败，pulldownView报告加载失败
					Message msgObj = mUIHandler.obtainMessage(WHAT_DID_MORE);
					msgObj.obj = "LOADMOREFAIL";
					msgObj.sendToTarget();
				}
			}
		}).run();
	}

	/**
	 * Handler处理完了之后给上面显示
	 */
	private Handler mUIHandler = new Handler() {
		// Runs on the UI thread. msg.obj holds an optional status string, and equals on a constant
		// means a null obj is just a message with no status.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_REFRESH:
				mPullDownView.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				// Posted by onMore as soon as its task starts, and by a task that threw; it
				// switches the list to results and calls notifyDidMore without waiting for the
				// page.
				text.setVisibility(View.INVISIBLE);
				if("LOADMOREFAIL".equals(msg.obj)){
					Toast.makeText(getApplicationContext(), R.string.loadfail, Toast.LENGTH_SHORT).show();
				}
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(searchListClickListener);
				adapter.notifyDataSetChanged();
				mPullDownView.notifyDidMore();
				break;
			case WHAT_DID_LOAD_DATA:
				// Posted by the task after rows were parsed, with NOTFIND after an empty first
				// reply, and with LOADMOREFAIL after a non-200 status.
				progressBar.setVisibility(View.GONE);
				text.setVisibility(View.INVISIBLE);
				if("NOTFIND".equals(msg.obj)){
					Toast.makeText(SearchActivity.this, R.string.notfind, Toast.LENGTH_SHORT).show();
				}
				if("LOADMOREFAIL".equals(msg.obj)){
					Toast.makeText(getApplicationContext(), R.string.loadfail, Toast.LENGTH_SHORT).show();
				}
				// page advances on every load message but the non-200 LOADMOREFAIL case, and only
				// after the request URL was built. Example: a first search asks for page 1, this
				// sets page to 2, and the next pull-up asks for page 2; a failed page is asked
				// for again.
				if(!"LOADMOREFAIL".equals(msg.obj)){
					page++;
				}
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(searchListClickListener);
				adapter.notifyDataSetChanged();
				mPullDownView.notifyDidLoad();
				break;
			case LOAD_HISTORY:
				// History loaded, whether or not any was found: the label is shown and the list
				// redrawn from historyList.
				text.setVisibility(View.VISIBLE);
				if("NOHISTORY".equals(msg.obj)){
					Toast.makeText(getApplicationContext(), R.string.nohistory, Toast.LENGTH_SHORT).show();
				}
				historyAdapter.notifyDataSetChanged();
				mPullDownView.notifyHisLoad();
				break;
			}
		}
	};

	/**
	 * PullDownListener的刷新回调
	 */
	@Override
	public void onRefresh() {
		// Refreshing fetches nothing; the callback only posts WHAT_DID_REFRESH so the pull-down
		// view can end its refresh.
		Message msgObj = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
		msgObj.sendToTarget();
	}

	/**
	 * PullDownListener的加载更多回调
	 */
	@Override
	public void onMore() {
		// Uses the page number the handler already advanced. Example: after page 1 loaded, page is
		// 2, so this asks for page 2.
		new SearchTask().execute(keyword);
		Message msgObj = mUIHandler.obtainMessage(WHAT_DID_MORE);
		msgObj.sendToTarget();
	}

	/**
	 * 搜索结果的adapter
	 */
	class SearchListAdapter extends BaseAdapter {
		/**
		 * Refers to the same list object as the activity's resultList.
		 */
		List<Electronic> resultList;

		public SearchListAdapter(List<Electronic> resultList) {
			this.resultList = resultList;
		}

		@Override
		public int getCount() {
			return resultList.size();
		}

		@Override
		public Object getItem(int position) {
			return resultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 显示型号名称和说明
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; a layout is inflated only when no old row is handed in.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item, null);
			}
			
			TextView electronicName = (TextView) convertView.findViewById(R.id.electronicname);
			TextView electronicDesc = (TextView) convertView.findViewById(R.id.electronicdesc);
			
			electronicName.setText(resultList.get(position).getPartNoName());
			electronicDesc.setText(resultList.get(position).getDescription());
			
			return convertView;
		}
	}
	
	/**
	 * 历史记录listview监听器
	 */
	class HistoryListClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			progressBar.setVisibility(View.VISIBLE);
			
			// The tapped keyword goes through the search button, so it passes the same length
			// check and history insert as typed input.
			searchInput.setText(historyList.get(position));
			searchButton.performClick();
		}
	}
	
	/**
	 * 历史搜索记录的adapter
	 */
	class RecordListAdapter extends BaseAdapter {
		List<String> resultList;

		public RecordListAdapter(List<String> resultList) {
			this.resultList = resultList;
		}

		@Override
		public int getCount() {
			return resultList.size();
		}

		@Override
		public Object getItem(int position) {
			return resultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.linetext, null);
			}
			
			final TextView electronicName = (TextView) convertView.findViewById(R.id.text);
			electronicName.setText(resultList.get(position));
			
			return convertView;
		}
	}
	
	/**
	 * 搜索结果监听器  点了就会马上跳到ShowActivity
	 */
	class SearchListClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent();
			intent.setClass(SearchActivity.this, ShowActivity.class);
			intent.putExtra("SRC", "NET");
			// position indexes resultList, the list the result adapter draws, so the row tapped is
			// the row shown; ShowActivity gets SRC NET and both document ids.
			intent.putExtra("DocId", resultList.get(position).getDocId());
			intent.putExtra("DocIdFormat", resultList.get(position).getDocIdFormat());
			startActivity(intent);
		}
		
	}
	
	/**
	 * 搜索AsyncTask，传入keyword后开始搜索
	 */
	class SearchTask extends AsyncTask<String, Integer, List<Electronic>> {

		@Override
		protected List<Electronic> doInBackground(String... params) {
			try {
				HttpClient httpClient = MyHttpClient.getHttpClient(25000,
						26000);
				// The keyword is URL-encoded as UTF-8, and page is read at this moment, on the
				// worker thread.
				searchURL = "http://www.ic5.cn/apii1.aspx?ApiKey=PartNoList&PartNoKey="
						+ URLEncoder.encode(params[0], "UTF-8") + "&page=" + page + "&action=j";
				HttpGet getMethod = new HttpGet(searchURL);
				HttpResponse response = httpClient.execute(getMethod);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String txt = EntityUtils.toString(response.getEntity());
					JSONArray jsonArray = new JSONArray(txt);
					// Rows are parsed into a list of their own; onPostExecute adds them to
					// resultList on the UI thread.
					List<Electronic> found = new ArrayList<Electronic>();
					// NOTFIND returns null, so onPostExecute adds no rows and only redraws.
					if(jsonArray.length() == 0 && searchFirst){
						Message msgObj = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
						msgObj.obj = "NOTFIND";
						msgObj.sendToTarget();
						return null;
					}else{
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject obj = (JSONObject) jsonArray.opt(i);
							Electronic electronic = new Electronic();
							electronic.setDocId(obj.getInt("DocId"));
							electronic.setDocIdFormat(obj.getString("DocIdFormat"));
							electronic.setPartNoName(obj.getString("PartNoName"));
							electronic.setDescription(obj.getString("Description"));
							electronic.setCNDescription(obj.getString("CNDescription"));
							electronic.setManufacturer(obj.getString("ManufacturerShort"));
							found.add(electronic);
						}
						searchFirst = false;
						// This message is queued before the task posts its result, so the handler
						// advances page and redraws first, and onPostExecute then adds the rows
						// and redraws again.
						Message msgObj = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
						msgObj.sendToTarget();
						return found;
					}
				}
			} catch (Exception e) {
				// Network errors, bad JSON, a missing key (getInt and getString throw) and a
				// non-object element all land here. Rows parsed before the failing element are
				// dropped.
				e.printStackTrace();
				// 本次请求失败，pulldownView报告加载失败
				Message msgObj = mUIHandler.obtainMessage(WHAT_DID_MORE);
				msgObj.obj = "LOADMOREFAIL";
				msgObj.sendToTarget();
				return null;
			}
			
			// Reached only for a non-200 status. It reports failure through the load path, while
			// an exception reports it through the more path.
			Message msgObj = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
			msgObj.obj = "LOADMOREFAIL";
			msgObj.sendToTarget();
			return null;
		}
		

		/**
		 * 结果主要由Handler处理，这里只刷新adapter
		 */
		@Override
		protected void onPostExecute(List<Electronic> result) {
			super.onPostExecute(result);
			// This runs on the UI thread even when result is null, so the list is redrawn after
			// every request; the rows found are added here.
			if (result != null) {
				resultList.addAll(result);
			}
			adapter.notifyDataSetChanged();
		}
	}
}
