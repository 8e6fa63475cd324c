/*
 * Shows the saved Electronic records from the local database through ElectronicHelper, and lets
 * the user search them by name, open one, or delete one. onStart wires the widgets, and onResume
 * starts LoadTask, which reads up to NUM rows starting at firstIndex on a background thread.
 * LoadTask then builds a MyListAdapter on the main thread. The shared resultList is overwritten by
 * LoadTask and delete, and replaced by QueryTask matches. Item clicks and deletes index into it by
 * row position. boolList holds one checked flag per row position for getView.
 */
package com.draroren.electronicassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevex.electronicassistant.bean.Electronic;
import com.gardevex.electronicassistant.dbhundler.ElectronicHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class CollectActivity extends Activity {

	private ListView listView;
	/**
	 * These are the rows that item click and delete look up by list position, so this list is
	 * replaced whenever a new adapter is set.
	 */
	private List<Electronic> resultList;
	Button backButton, deleteButton, searchButton;
	EditText searchInput;
	MyListAdapter adapter;
	/**
	 * This is the row position saved by the last long click and read by the delete button.
	 */
	private int location;
	/**
	 * This is the page size: each load asks the helper for at most 10 rows, beginning at
	 * firstIndex.
	 */
	private final int NUM = 10;
	private int firstIndex = 0;
	/**
	 * changeCheckBox flips this flag together with the delete button's visibility.
	 */
	private boolean visflag = false;
	/**
	 * getView reads the checked state from here by row position. Each task appends one false for
	 * every row it returns.
	 */
	private List<Boolean> boolList = new ArrayList<Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every start, so the views are looked up and their listeners attached again
		// each time the activity becomes visible.
		widgetInitial();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Loading in onResume refreshes the list whenever the activity comes back to the
		// foreground. LoadTask ignores the string argument.
		LoadTask task = new LoadTask();
		task.execute("");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void widgetInitial() {

		// 找到相应的组件
		backButton = (Button) findViewById(R.id.backButton);
		backButton.requestFocus();
		searchInput = (EditText) findViewById(R.id.searchInput);
		searchButton = (Button) findViewById(R.id.searchButton);
		listView = (ListView) findViewById(R.id.collectList);
		deleteButton = (Button) findViewById(R.id.delButton);

		// 返回按钮绑定事件
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CollectActivity.this.finish();
			}
		});

		// 搜索按钮绑定事件
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String search = searchInput.getText().toString();
				// Searches need at least 3 characters. For example, "ab" only shows the toast, and
				// no query runs.
				if (search == null || search.length() < 3) {
					Toast.makeText(getApplicationContext(), "请输入至少3个搜索字符",
							Toast.LENGTH_SHORT).show();
				} else {
					QueryTask queryTask = new QueryTask();
					queryTask.execute(search);
				}
			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the field reloads the first page, which brings back the full list after
				// a search.
				if (s.length() == 0) {
					LoadTask task = new LoadTask();
					task.execute(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// 输入框按键监听
		searchInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Enter (on its key up) runs the same check and search as the button;
					// returning true keeps the key from the EditText.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						searchButton.performClick();
					}
					ret = true;
				}
				return ret;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int index, long id) {
				Intent intent = new Intent();
				intent.setClass(CollectActivity.this, ShowActivity.class);
				// These extras tell ShowActivity to load the record locally by its DocId. finish()
				// then takes this screen off the back stack.
				intent.putExtra("SRC", "LOCAL");
				intent.putExtra("DocId", resultList.get(index).getDocId());
				intent.putExtra("DocIdFormat", resultList.get(index)
						.getDocIdFormat());
				CollectActivity.this.startActivity(intent);
				CollectActivity.this.finish();
			}

		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index,
					long id) {
				// A long click only records the position and shows the button; nothing is deleted
				// until the button is tapped.
				location = index;
				deleteButton.setVisibility(View.VISIBLE);
				return true;
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ElectronicHelper electronicHelper = new ElectronicHelper(CollectActivity.this.getApplicationContext());
				// After the delete, the same page is queried again so the list drops the removed
				// row. A null result is turned into an empty list so the adapter can count it.
				electronicHelper.deleteFromElectronicByID(resultList.get(location).getDocId());
				resultList = electronicHelper.queryFromElectronic(firstIndex,
						NUM);
				electronicHelper.close();
				if (resultList == null) {
					resultList = new ArrayList<Electronic>();
				}
				adapter = new MyListAdapter(resultList);
				listView.setAdapter(adapter);
				// The button stays hidden until the next long click.
				deleteButton.setVisibility(View.GONE);
			}
		});
	}
	
	private void changeCheckBox(){
		// This toggles visflag and the delete button together, then redraws the rows. It needs
		// adapter to be already set.
		if (visflag) {
			visflag = false;
			deleteButton.setVisibility(View.INVISIBLE);
		} else {
			visflag = true;
			deleteButton.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	/* 自定义一个内部类MyListAdapter，继承BaseAdapter */
	class MyListAdapter extends BaseAdapter {

		/**
		 * The adapter keeps its own reference to the list, separate from the outer field of the
		 * same name.
		 */
		List<Electronic> resultList;

		/* 参数构造器 */
		public MyListAdapter(List<Electronic> resultList) {
			this.resultList = resultList;
		}

		/* 返回模块中元素个数的方法 */
		@Override
		public int getCount() {
			return resultList.size();
		}

		/* 返回数据集的中某一项的方法 */
		@Override
		public Object getItem(int position) {
			return resultList.get(position);
		}

		/* 返回数据集的某项的索引值 */
		@Override
		public long getItemId(int position) {
			// A row's id is simply its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the child views cached in its tag, so findViewById runs only
			// when a row is first inflated.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.list_item, null);
				holder.tv = (TextView) convertView.findViewById(R.id.electronicname);
				holder.desc = (TextView) convertView.findViewById(R.id.electronicdesc);
				holder.cb = (CheckBox)convertView.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.tv.setText(resultList.get(position).getPartNoName());
			holder.desc.setText(resultList.get(position).getDescription());
			// This needs boolList to hold at least position + 1 entries. The tasks append them
			// before the adapter is set.
			holder.cb.setChecked(boolList.get(position));
			return convertView;
		}
	}

	/**
	 * 异步显示查询到的型号信息
	 * 
	 */
	class LoadTask extends AsyncTask<String, Integer, List<Electronic>> {

		@Override
		protected List<Electronic> doInBackground(String... params) {
			// This runs off the main thread. Each task opens its own helper and closes it after
			// the query.
			ElectronicHelper electronicHelper = new ElectronicHelper(
					getApplicationContext());
			resultList = electronicHelper.queryFromElectronic(firstIndex, NUM);
			electronicHelper.close();
			if (resultList != null) {
				for (int i = 0; i < resultList.size(); i++) {
					boolList.add(false);
				}
			}
			return resultList;
		}

		@Override
		protected void onPostExecute(List<Electronic> result) {
			super.onPostExecute(result);
			// A null result means there are no saved rows: a toast appears and the current adapter
			// is left in place.
			if (result == null) {
				Toast.makeText(CollectActivity.this, R.string.nocollect,
						Toast.LENGTH_SHORT).show();
			} else {
				adapter = new MyListAdapter(result);
				listView.setAdapter(adapter);
			}
		}
	}

	/**
	 * Holds the cached child views of one list_item row, stored in the row's tag.
	 */
	final class ViewHolder {
		TextView tv, desc;
		CheckBox cb;
		}

	/**
	 * 异步查询与显示已收藏型号信息
	 * 
	 */
	class QueryTask extends AsyncTask<String, Integer, List<Electronic>> {

		@Override
		protected List<Electronic> doInBackground(String... names) {
			ElectronicHelper electronicHelper = new ElectronicHelper(
					getApplicationContext());
			// Only the first argument is used as the name to match. The shared resultList is
			// replaced in onPostExecute, and only by a match, so it keeps the rows still shown.
			List<Electronic> found = electronicHelper.queryFromElectronicByName(names[0]);
			electronicHelper.close();
			if (found != null) {
				for (int i = 0; i < found.size(); i++) {
					boolList.add(false);
				}
			}
			return found;
		}

		@Override
		protected void onPostExecute(List<Electronic> result) {
			super.onPostExecute(result);
			// With no match, the notfind toast appears and the rows already shown stay.
			if (result == null) {
				Toast.makeText(CollectActivity.this, R.string.notfind,
						Toast.LENGTH_SHORT).show();
			} else {
				// This is set on the main thread, so item clicks and deletes then act on the
				// matched rows.
				resultList = result;
				adapter = new MyListAdapter(result);
				listView.setAdapter(adapter);
			}
		}

	}
}
