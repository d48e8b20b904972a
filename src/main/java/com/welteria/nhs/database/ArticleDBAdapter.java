/*
 * Reads and writes article rows in the SQLite file nhsdb, which shares its name and version with
 * MenuDBAdapter. Callers build the adapter, call open to get a writable handle into db, then use
 * the insert, query, update and delete methods and finally close; db is null until open runs.
 * Lookups join article to menu through menu.articleid, so an article is found only when a menu row
 * points at it.
 */
package com.welteria.nhs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.SQLException;

public class ArticleDBAdapter {

	public static final String KEY_PUBLISHED = "published";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_HEADING = "heading";
	public static final String KEY_CONTENT = "content";
	private static final String TAG = "DBAdapter";

	private static final String DATABASE_NAME = "nhsdb";
	private static final String DATABASE_TABLE = "article";
	/**
	 * Same name and version as MenuDBAdapter's helper, so both open one file; whichever helper
	 * first creates it runs its own onCreate, and this one makes only the article table.
	 */
	private static final int DATABASE_VERSION = 4;

	private static final String DATABASE_CREATE =
		"create table article (_id integer primary key autoincrement, " +
		"heading text, content text, published integer default 0);";

	private Context context;

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public ArticleDBAdapter(Context ctx)
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	public ArticleDBAdapter open(Context ctx) throws SQLException
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() 
	{
		DBHelper.close();
	}

	/**
	 * Stores rowid as given in _id instead of letting autoincrement choose; insert returns the new
	 * row id, or -1 when the row cannot be written, such as a duplicate _id.
	 */
	public long insertArticle(String rowid, String heading, String content, String published)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, rowid);
		initialValues.put(KEY_HEADING, heading);
		initialValues.put(KEY_CONTENT, content);
		initialValues.put(KEY_PUBLISHED, published);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteArticle(long rowId) 
	{
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public Cursor getArticle(String rowId) throws SQLException 
	{
		//join the two tables on the related menu item names
		String MY_QUERY ="" +
				"SELECT a._id, a.heading, a.content, a.published, m.heading FROM article a " +
				"INNER JOIN menu m ON m.articleid=a._id " +
				"WHERE a._id = ?";
			Cursor mCursor =
			db.rawQuery(MY_QUERY,new String[] { String.valueOf(rowId) });
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Matches the text anywhere in content, e.g. "pen" becomes "%pen%"; the second join reads the
	 * parent menu row's heading, so articles whose menu row has no matching parent are left out.
	 */
	public Cursor getArticleSearch(String searchtxt){

		String MY_QUERY ="" +
				"SELECT a._id, substr(m.heading,-0, 32), p.heading, m.colour FROM article a " +
				"INNER JOIN menu m ON m.articleid=a._id " +
				"INNER JOIN menu p ON p._id=m.parentid " +
				"WHERE a.content LIKE ?";

		String[] selectionArgs = { "%"+searchtxt+"%" };

		Cursor mCursor = db.rawQuery(MY_QUERY,selectionArgs);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public boolean updateArticle(String rowid, String heading, String content, String published) 
	{
		boolean success = true;
		ContentValues args = new ContentValues();
		
		args.put(KEY_HEADING, heading);
		args.put(KEY_CONTENT, content);
		args.put(KEY_PUBLISHED, published);
		
		String[] whereArgs = { String.valueOf(rowid) };
		// A published value of -2 deletes the row instead of updating it, and published must not
		// be null; either way the result is true only when a row was affected, so an unknown id
		// gives false.
		if (published.equalsIgnoreCase("-2"))
		{
			success = db.delete(DATABASE_TABLE, KEY_ROWID + "=?", whereArgs) > 0;
		}
		else
		{
			success = db.update(DATABASE_TABLE, args, KEY_ROWID + "=?", whereArgs) > 0;
		}
		return success;
	}	

	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "aUpgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}		
}
