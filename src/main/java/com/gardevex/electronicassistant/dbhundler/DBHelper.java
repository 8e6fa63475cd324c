package com.gardevex.electronicassistant.dbhundler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. The helpers read columns by position, so each table keeps its column order;
 * the primary keys make their replace() overwrite a stored row.
 */
public class DBHelper {
	private static final String DATABASE_NAME = "electronic.db";
	private static final int DATABASE_VERSION = 1;

	public static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table electronic (DocId integer primary key, DocIdFormat text, PartNoName text,"
					+ " Description text, CNDescription text, Manufacturer text, PdfUrl text, Spec text,"
					+ " PartNoImg text, Count integer, Down integer);");
			db.execSQL("create table history (Keyword text primary key, VisitTime integer);");
			db.execSQL("create table historyrecord (DocId integer primary key, DocIdFormat text, PartNoName text,"
					+ " VisitTime integer);");
			db.execSQL("create table recommendapp (Id integer primary key, Name text, ImgUrl text, DownUrl text);");
			db.execSQL("create table user (AppTime text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
