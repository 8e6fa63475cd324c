/*
 * Stores recommended apps in the recommendapp table and reads them back as RecomdApp beans.
 * insertIntoRecomdApp writes Id, Name, ImgUrl and DownUrl with replace. queryFromRecomdApp maps
 * columns 0 to 3 back in that order and returns null for an empty table. Each instance opens its
 * own writable database, which close releases.
 */
package com.gardevex.electronicassistant.dbhundler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardevex.electronicassistant.bean.RecomdApp;

import java.util.ArrayList;
import java.util.List;

public class RecomdAppHelper{

	private SQLiteDatabase db;
	private DBHelper.DatabaseHelper dbHelper;
	public RecomdAppHelper(Context context)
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
	 * insert an app into table recommendapp
	 */
	public void insertIntoRecomdApp(RecomdApp record)
	{
		final ContentValues values = new ContentValues();
		values.put("Id", record.getId());
		values.put("Name", record.getName());
		values.put("ImgUrl", record.getImgUrl());
		values.put("DownUrl", record.getDownUrl());
		// replace removes any row clashing on a unique key before inserting, so reinserting an app
		// can overwrite it rather than fail.
		db.replace("recommendapp", null, values);
		Log.v("recommendapp", "insert");
	}
	
	/*
	 * get all apps from table recommendapp
	 */
	public List<RecomdApp> queryFromRecomdApp()
	{
		List<RecomdApp> record_array_list = null;
		// There is no ORDER BY, so rows come back in SQLite's scan order.
		String sql = "select * from recommendapp ;";
		final Cursor cursor = db.rawQuery(sql, null);
		if(cursor.getCount()!=0)
		{
			record_array_list =new ArrayList<RecomdApp>();
			cursor.moveToFirst();//cursor initial is (-1) ,move to first
			for(int i=0;i<cursor.getCount();i++)
			{
				RecomdApp record=new RecomdApp();
				record.setId(cursor.getInt(0));
				record.setName(cursor.getString(1));
				record.setImgUrl(cursor.getString(2));
				record.setDownUrl(cursor.getString(3));
				record_array_list.add(record);
				cursor.moveToNext();
			}
		}
		cursor.close();
		return record_array_list;
	}
}
