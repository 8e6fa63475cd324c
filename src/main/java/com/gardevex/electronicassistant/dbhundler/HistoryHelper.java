/*
 * Keeps a capped log of search keywords in the history table. insertIntoHistory checks the row
 * count first, and when it equals 11 it drops the rows with the earliest VisitTime before writing
 * the new one with replace. queryFromHistory returns the keywords newest first. Each instance
 * opens its own writable database, which close releases.
 */
package com.gardevex.electronicassistant.dbhundler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardevex.electronicassistant.bean.History;

import java.util.ArrayList;
import java.util.List;

public class HistoryHelper {
	private SQLiteDatabase db;
	private DBHelper.DatabaseHelper dbHelper;
	/**
	 * Row count at which insertIntoHistory evicts the oldest rows before adding a new one.
	 */
	private final int CACHE = 11;
	public HistoryHelper(Context context)
	{
		dbHelper = new DBHelper.DatabaseHelper(context);
		db = dbHelper.getWritableDatabase();
	}
	public void close()
	{
		dbHelper.close();
		db.close();
	}
	/*
	 * get total from table history
	 */
	public long getTotal()
	{
		long total_num=0;
		final String sql = "select count(*) from history ;";
		final Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		total_num=cursor.getLong(0);
		cursor.close();
		return total_num;
	}

	/*
	 * delete the oldest history from table history
	 * called by insertIntoHistory(History history)
	 */
	public void deleteFromHistory()
	{	
		// Every row whose VisitTime equals the minimum is removed, so ties at the oldest time go
		// together.
		final String sql = "Delete from history  where VisitTime = ( select MIN(VisitTime) from history  );";
		db.execSQL(sql);
	}

	public void clearHistory(){
		String sql = "Delete from history ;";
		db.execSQL(sql);
	}
	/*
	 * insert a history into history table
	 */
	public void insertIntoHistory(History history)
	{	
		if(getTotal()==CACHE)
		{
			deleteFromHistory();
		}

		final ContentValues values = new ContentValues();
		values.put("Keyword", history.getKeyword());
		values.put("VisitTime", history.getVisitTime());
		// replace inserts the row, or first deletes any existing row that clashes with it on a
		// unique key.
		db.replace("history ", null, values);
		Log.v("history","insert");
	}

	/*
	 * get all keywords from table history, newest first
	 */
	public List<String> queryFromHistory()
	{
		List<String> keyword_array_list = null;
		String sql = "select * from history  order by VisitTime DESC;";
		final Cursor cursor = db.rawQuery(sql, null);
		if(cursor.getCount()!=0)
		{
			keyword_array_list =new ArrayList<String>();
			cursor.moveToFirst();//cursor initial is (-1) ,move to first
			for(int i=0;i<cursor.getCount();i++)
			{
				// Only column 0 is read, and it is taken as the keyword.
				String keyword=cursor.getString(0);
				keyword_array_list.add(keyword);
				cursor.moveToNext();
			}
		}
		cursor.close();
		// null, not an empty list, when the table has no rows.
		return keyword_array_list;
	}


}
