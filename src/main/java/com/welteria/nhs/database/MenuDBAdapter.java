/*
 * Manages the menu table and, through its helper, the shared SQLite file nhsdb that also holds the
 * article table. On first open it lets the helper create a file, overwrites it with the bundled
 * asset of the same name, and only then opens a writable handle into db; later opens find the file
 * and skip the copy. The update methods follow a published flag where -2 removes the row, and
 * getMenus returns the children of one parent ordered by orderval.
 */
package com.welteria.nhs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public class MenuDBAdapter {

	public static final String KEY_LABEL = "label";
	public static final String KEY_COLOUR = "colour";
	public static final String KEY_PARENTID = "parentid";
	public static final String KEY_ARTICLEID = "articleid";
	public static final String KEY_HEADING = "heading";
	public static final String KEY_PUBLISHED = "published";
	public static final String KEY_ORDERVAL = "orderval";
	public static final String KEY_ROWID = "_id";
	/**
	 * Article column names share values with the menu keys above, e.g. both row-id keys are _id.
	 */
	public static final String KEY_ARTICLE_ROWID = "_id";
	public static final String KEY_ARTICLE_HEADING = "heading";
	public static final String KEY_ARTICLE_CONTENT = "content";
	public static final String KEY_ARTICLE_PUBLISHED = "published";
	private static final String TAG = "DBAdapter";
	private static final String DATABASE_NAME = "nhsdb";
	private static final String DATABASE_TABLE = "menu";
	private static final int DATABASE_VERSION = 4;

	public MenuDBAdapter(Context ctx)
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	public MenuDBAdapter open(Context ctx) throws SQLException
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);

		String destPath = context.getApplicationInfo().dataDir + "/databases/" + DATABASE_NAME;
		// check if databases directory already has database file for this app
		File f = new File(destPath);
		// The path is where SQLiteOpenHelper keeps a database named DATABASE_NAME, so whether this
		// file exists decides if the bundled copy is installed; an existing file is left as it is.
		if (!f.exists()) 
		{
			Log.w("hmmm","can't find : "+destPath);

			// Creates the databases directory and the file, with the schema from onCreate, so
			// FileOutputStream has somewhere to write. It is closed again, so no open handle or
			// write-ahead log outlives the copy that then overwrites the file.
			DBHelper.getReadableDatabase();
			DBHelper.close();

			try {
				this.copyDataBase(ctx);
			} catch (IOException e) {

				// An IOException becomes an unchecked Error, so callers see no checked exception
				// and a failed copy ends the call unless something catches Error.
				throw new Error("Error copying database");
			}

		}else{

			Log.w("hmmm","file exists : "+destPath);
		}
		
		// Opened after the copy so the helper reads the copied file; if that file records a
		// version below DATABASE_VERSION, onUpgrade runs and drops both copied tables.
		db = DBHelper.getWritableDatabase();
		
		Log.w("hmmm","open2");

		return this;
	}

	private void copyDataBase(Context ctx) throws IOException
	{
		this.context = ctx;
		//Open your local db as the input stream
		InputStream myInput = context.getAssets().open(DATABASE_NAME);
		// Path to the just created empty db
		String outFileName = context.getApplicationInfo().dataDir+ "/databases/" + DATABASE_NAME;
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop; each pass writes only the bytes
		// actually read, so the last partial buffer is not padded.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	public void close() 
	{
		DBHelper.close();
	}

	public long insertMenu(String rowid, String parentid, String articleid, String heading, String colour, String label, String published, String orderval)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_ROWID, rowid);
		initialValues.put(KEY_PARENTID, parentid);
		initialValues.put(KEY_ARTICLEID, articleid);
		initialValues.put(KEY_HEADING, heading);
		initialValues.put(KEY_COLOUR, colour);
		initialValues.put(KEY_LABEL, label);
		initialValues.put(KEY_PUBLISHED, published);
		initialValues.put(KEY_ORDERVAL, orderval);
		return db.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteMenu(long rowId) 
	{
		return db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Returns rows whose parentid equals the argument, e.g. "0" for rows left at the column
	 * default, sorted by orderval ascending; unlike ArticleDBAdapter's queries the cursor is not
	 * moved to its first row.
	 */
	public Cursor getMenus(String parentid) 
	{
		String[] FROM = new String[] {
				KEY_ROWID, 
				KEY_PARENTID, 
				KEY_ARTICLEID, 
				KEY_HEADING,
				KEY_COLOUR,
				KEY_LABEL,
				KEY_PUBLISHED};
		String WHERE = KEY_PARENTID + "=?";
		String ORDER = KEY_ORDERVAL;
		return db.query(DATABASE_TABLE, FROM, WHERE, new String[] { String.valueOf(parentid) }, null, null, ORDER);

	}

	public boolean updateMenu(String rowid, String parentid, String articleid, String heading, String colour, String label, String published, String orderval) 
	{
		boolean success = true;
		ContentValues args = new ContentValues();

		args.put(KEY_PARENTID, parentid);
		args.put(KEY_ARTICLEID, articleid);
		args.put(KEY_HEADING, heading);
		args.put(KEY_COLOUR, colour);
		args.put(KEY_LABEL, label);
		args.put(KEY_PUBLISHED, published);
		args.put(KEY_ORDERVAL, orderval);

		Log.w(TAG, published);

		String[] whereArgs = { String.valueOf(rowid) };
		// Same rule as ArticleDBAdapter.updateArticle: -2 deletes, anything else overwrites all
		// seven columns, and false means no row with that _id.
		if (published.equalsIgnoreCase("-2"))
		{
			Log.w(TAG, "del");
			success = db.delete(DATABASE_TABLE, KEY_ROWID + "=?", whereArgs) > 0;
		}
		else
		{
			Log.w(TAG, "up");
			success = db.update(DATABASE_TABLE, args, KEY_ROWID + "=?", whereArgs) > 0;
		}
		return success;
	}

	private Context context;

	/**
	 * Both handles are public, and db stays null until open has run.
	 */
	public DatabaseHelper DBHelper;
	public SQLiteDatabase db;
	private static final String DATABASE_ARTICLE_TABLE = "article";

	private static final String DATABASE_CREATE =
			"create table menu (_id integer primary key autoincrement, "
					+ "parentid integer default 0, articleid integer default 0, heading text, colour text, label text, published integer default 0, orderval integer default 0);";

	private static final String DATABASE_ARTICLE_CREATE =
			"create table article (_id integer primary key autoincrement, " +
					"heading text, content text, published integer default 0);";

	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Creates both tables, so a file first made by this helper also serves ArticleDBAdapter.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(DATABASE_CREATE);
			Log.w(TAG, DATABASE_CREATE);

			db.execSQL(DATABASE_ARTICLE_CREATE);
			Log.w(TAG, DATABASE_ARTICLE_CREATE);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Discards all menu and article rows, so they have to be loaded again; onCreate makes
			// both tables.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_ARTICLE_TABLE);
			Log.w(TAG, "created");
			onCreate(db);
		}
	}    
}
