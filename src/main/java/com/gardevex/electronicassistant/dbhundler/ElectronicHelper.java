package com.gardevex.electronicassistant.dbhundler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gardevex.electronicassistant.bean.Electronic;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens a writable database when constructed; call close() when finished, which closes the helper
 * and then the database.
 */
public class ElectronicHelper{

	private SQLiteDatabase db;
	private DBHelper.DatabaseHelper dbHelper;
	public ElectronicHelper(Context context)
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
	 * insert a electronic into table electronic
	 */
	public void insertIntoElectronic(Electronic electronic)
	{
		final ContentValues values = new ContentValues();
		values.put("DocId", electronic.getDocId());
		values.put("DocIdFormat", electronic.getDocIdFormat());
		values.put("PartNoName", electronic.getPartNoName());
		values.put("Description", electronic.getDescription());
		values.put("CNDescription", electronic.getCNDescription());
		values.put("Manufacturer", electronic.getManufacturer());
		values.put("PdfUrl", electronic.getPdfUrl());
		values.put("Spec", electronic.getSpec());
		values.put("PartNoImg", electronic.getPartNoImg());
		values.put("Count", electronic.getCount());
		values.put("Down",electronic.getDown());
		// replace() inserts the row, or overwrites a row that clashes on a unique key instead of
		// failing; queryElectronicByID relies on this to store the raised Count.
		db.replace("electronic", null, values);
		Log.v("electronic", "insert");
	}
	/*
	 * get total number from table electronic
	 */
	public long getTotal()
	{
		long total_entries=0;
		String sql = "select count(*) from electronic;";
		final Cursor cursor = db.rawQuery(sql, null);
		// count(*) always yields exactly one row, so moveToFirst needs no check here.
		cursor.moveToFirst();
		total_entries=cursor.getLong(0);
		cursor.close();
		return total_entries;//return the number of entries
	}
	
	/*
	 * get all data from table electronic, most visited first
	 */
	public List<Electronic> queryFromElectronic(final int firstIndex, int num)
	{
		List<Electronic> electronic_array_list = null;//return a array of electronic
		Log.v("query local", "electronic");
		// Columns are read by position, so the table's column order must stay DocId, DocIdFormat,
		// PartNoName, Description, CNDescription, Manufacturer for indexes 0 to 5.
		String sql = "select * from electronic order by Count DESC" ;
		final Cursor cursor = db.rawQuery(sql, null);//commit SQL to select DATA
		// Returns null, not an empty list, when there are no rows; only the first six columns are
		// copied into each result.
		if(cursor.getCount()!=0)
		{
			electronic_array_list =new ArrayList<Electronic>();
			cursor.moveToFirst();//cursor initial is (-1) ,move to first
			for(int i=0;i<cursor.getCount();i++)
			{
				Electronic electronic=new Electronic();
				electronic.setDocId(cursor.getInt(0));
				electronic.setDocIdFormat(cursor.getString(1));
				electronic.setPartNoName(cursor.getString(2));
				electronic.setDescription(cursor.getString(3));
				electronic.setCNDescription(cursor.getString(4));
				electronic.setManufacturer(cursor.getString(5));
				electronic_array_list.add(electronic);//add electronic to the array
				cursor.moveToNext();//move to the next entry
			}
		}
		cursor.close();
		return electronic_array_list;
	}
	
	/*
	 * search from table electronic by name
	 */
	public List<Electronic> queryFromElectronicByName(String query_str)
	{
		List<Electronic> electronic_array_list =null;//return a array of electronic
		String sql = "select * from electronic Where PartNoName like ?;";
		// The % on both sides matches the text anywhere in PartNoName; SQLite's default LIKE
		// ignores case for ASCII letters only.
		final Cursor cursor = db.rawQuery(sql, new String[] { "%" + query_str + "%" });//commit SQL to select DATA
		if(cursor.getCount()!=0)
		{
			electronic_array_list =new ArrayList<Electronic>();
			cursor.moveToFirst();//cursor initial is (-1) ,move to first
			for(int i=0;i<cursor.getCount();i++)
			{
				Electronic electronic=new Electronic();
				electronic.setDocId(cursor.getInt(0));
				electronic.setDocIdFormat(cursor.getString(1));
				electronic.setPartNoName(cursor.getString(2));
				electronic.setDescription(cursor.getString(3));
				electronic.setCNDescription(cursor.getString(4));
				electronic.setManufacturer(cursor.getString(5));
				Log.v("search by name", " find ");
				electronic_array_list.add(electronic);//add electronic to the array
				cursor.moveToNext();//move to the next entry
			}
		}
		cursor.close();
		return electronic_array_list;
	}
	
	/*
	 * search from table electronic by DocId and get it 
	 */
	public Electronic queryElectronicByID(int docId)
	{
		Electronic result =null;//return an electronic
		String sql = "select * from electronic where DocId = "+docId+";";
		final Cursor cursor = db.rawQuery(sql,null);
		if(cursor.getCount()!=0)
		{
			cursor.moveToFirst();
			result=new Electronic();
			result.setDocId(cursor.getInt(0));
			result.setDocIdFormat(cursor.getString(1));
			result.setPartNoName(cursor.getString(2));
			result.setDescription(cursor.getString(3));
			result.setCNDescription(cursor.getString(4));
			result.setManufacturer(cursor.getString(5));
			result.setPdfUrl(cursor.getString(6));
			result.setSpec(cursor.getString(7));
			result.setPartNoImg(cursor.getString(8));
			// Reading an entry counts as a visit: a stored Count of 4 becomes 5, and the row is
			// then rewritten, which is the order queryFromElectronic sorts by.
			result.setCount(cursor.getInt(9)+1);//count this visit
			result.setDown(cursor.getInt(10));
			cursor.close();
			//update count
			insertIntoElectronic(result);
		}
		else 
		{
			cursor.close();
		}
		return result;
	}
	
	/*
	 * delete an electronic from table electronic
	 */
	public void deleteFromElectronicByID(int id)
	{
		String sql = "Delete from electronic where DocId = "+id+";";
		db.execSQL(sql);
	}

	/**
	 * Changes only the Down column; when no row has this docId, nothing changes.
	 */
	public void setDownByID(int docId, int down)
	{
		String sql_update = "UPDATE electronic SET Down = "+down+" WHERE DocId = "+docId+";";
		db.execSQL(sql_update);
		Log.e("set down "+docId, " = "+down);
	}
	
	public boolean ifExistID(int docId)
	{
		String sql = "select * from electronic WHERE DocId = "+docId+";";
		final Cursor cursor = db.rawQuery(sql, null);
		// True only when exactly one row has this DocId.
		if(cursor.getCount()==1)
		{
			cursor.close();
			return true;
		}
		else
		{
			cursor.close();
			return false;
		}
	}
	
	/*
	 * delete all from table electronic
	 */
	public void clearElectronicCollect(){
		String sql = "Delete from electronic;";
		db.execSQL(sql);
	}

}
