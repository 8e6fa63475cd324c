/*
 * Keeps a capped log of viewed parts in the historyrecord table, storing DocId, DocIdFormat,
 * PartNoName and VisitTime. insertIntoHistoryRecord compares the row count with 50 and, on a
 * match, first deletes the rows with the earliest VisitTime, then writes with replace.
 * queryFromHistoryRecord maps rows back to partly filled Electronic beans, newest first. Each
 * instance holds its own writable database until close.
 */
package com.gardevex.electronicassistant.dbhundler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardevex.electronicassistant.bean.Electronic;
import com.gardevex.electronicassistant.bean.HistoryRecord;

import java.util.ArrayList;
import java.util.List;

public class HistoryRecordHelper{

	private SQLiteDatabase db;
	private DBHelper.DatabaseHelper dbHelper;
	/**
	 * Row count at which insertIntoHistoryRecord evicts the oldest rows before adding one.
	 */
	private final int CACHE = 50;
	
	public HistoryRecordHelper(Context context)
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
	 * get total number from table historyrecord
	 */
	public long getTotal()
	{
		long total_entries=0;
		String sql = "select count(*) from historyrecord;";
		// count(*) always yields exactly one row, so moveToFirst and getLong(0) need no empty
		// check.
		final Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		total_entries=cursor.getLong(0);
		cursor.close();
		return total_entries;
	}
	
	/*
	 * delete the oldest record from table historyrecord
	 * called by insertIntoHistoryRecord(HistoryRecord historyRecord)
	 */
	public void deleteFromHistoryRecord()
	{	
		// Ties on the minimum VisitTime are all deleted, so one eviction can remove several rows.
		final String sql = "Delete from historyrecord where VisitTime = ( select MIN(VisitTime) from historyrecord );";
		db.execSQL(sql);
	}
	
	public void clearHistoryRecord(){
		String sql = "Delete from historyrecord;";
		db.execSQL(sql);
	}
	
	/*
	 * insert a record into table historyrecord
	 */
	public void insertIntoHistoryRecord(HistoryRecord historyRecord)
	{
		// Example: with 50 rows, the oldest is removed and the new row brings the count back to
		// 50. With 49 rows, nothing is removed and the count reaches 50.
		if(getTotal()==CACHE)
		{
			deleteFromHistoryRecord();
		}		
		final ContentValues values = new ContentValues();
		values.put("DocId", historyRecord.getDocId());
		values.put("DocIdFormat", historyRecord.getDocIdFormat());
		values.put("PartNoName", historyRecord.getPartNoName());
		values.put("VisitTime", historyRecord.getVisitTime());
		// replace deletes any row clashing on a unique key before inserting, instead of failing.
		db.replace("historyrecord", null, values);
		Log.v("history","insert");
	}
	
	/*
	 * get all records from table historyrecord, newest first
	 */
	public List<Electronic> queryFromHistoryRecord()
	{
		List<Electronic> record_array_list = null;
		String sql = "select * from historyrecord order by VisitTime DESC;";
		final Cursor cursor = db.rawQuery(sql, null);
		if(cursor.getCount()!=0)
		{
			record_array_list =new ArrayList<Electronic>();
			cursor.moveToFirst();//cursor initial is (-1) ,move to first
			for(int i=0;i<cursor.getCount();i++)
			{
				Electronic record=new Electronic();
				// Only columns 0 to 2 are mapped, so the other Electronic fields stay unset.
				record.setDocId(cursor.getInt(0));
				record.setDocIdFormat(cursor.getString(1));
				record.setPartNoName(cursor.getString(2));
				record_array_list.add(record);
				cursor.moveToNext();
			}
		}
		cursor.close();
		// null when the table holds no records.
		return record_array_list;
	}
}
