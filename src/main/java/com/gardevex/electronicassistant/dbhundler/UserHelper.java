package com.gardevex.electronicassistant.dbhundler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardevex.electronicassistant.bean.User;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Table user holds one row: the time the recommended apps list was last stored.
 */
public class UserHelper {
	private SQLiteDatabase db;
	private DBHelper.DatabaseHelper dbHelper;

	public UserHelper(Context context)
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
	 * get the user row; its AppTime is null while none is stored
	 */
	public User queryFromUser()
	{
		User user = new User();
		final Cursor cursor = db.rawQuery("select AppTime from user;", null);
		if(cursor.moveToFirst())
		{
			user.setAppTime(cursor.getString(0));
		}
		cursor.close();
		return user;
	}

	/*
	 * store the current time as yyyy-MM-dd HH:mm:ss, which compares as a string with the server's
	 */
	public void setAppTime()
	{
		final ContentValues values = new ContentValues();
		values.put("AppTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		db.delete("user", null, null);
		db.insert("user", null, values);
	}
}
