/*
 * A process-wide store of favourite forum threads in one SQLite table, keyed by tid. add inserts
 * the ContentValues built by FavoriteForumMeta, and delete and isFavorite both match by tid.
 * getAll returns every stored row as new objects. Insert and delete failures are logged and
 * returned as false, while getAll and isFavorite let errors propagate.
 */
package com.melrerio.reader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrerio.reader.App;
import com.melrerio.reader.data.FavoriteForumMeta;
import com.melrerio.reader.util.Zlog;

import java.util.ArrayList;
import java.util.List;

public class MyFavoriteDB {
	private static MyFavoriteDB instance;
	private MyFavoriteDBHelper helper;
	
	public final static String DB_NAME = "favorite.db";
	private static final String TABLE_NAME = "MyFavoriteDB";
	
	private MyFavoriteDB() {
		helper = new MyFavoriteDBHelper(App.appInstance());
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized MyFavoriteDB getInstance() {
		if (instance == null)
			instance = new MyFavoriteDB();
		return instance;
	}
	
	public boolean add(FavoriteForumMeta meta) {
		boolean ret = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// Because tid is the primary key, adding a thread that is already stored returns
			// false.
			ret = db.insert(TABLE_NAME, null, meta.getContentValues()) != -1;
		} catch (Exception e) {
            Zlog.e(e);
        }
		return ret;
	}
	
	public boolean delete(FavoriteForumMeta meta) {
		boolean ret = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// Rows are matched by tid alone.
			// delete returns the rows removed: none means the tid was not stored.
			ret = db.delete(TABLE_NAME, "tid=" + meta.tid, null) > 0;
		} catch (Exception e) {
            Zlog.e(e);
        }
		return ret;
	}
	
	public List<FavoriteForumMeta> getAll() {
		List<FavoriteForumMeta> ret = new ArrayList<FavoriteForumMeta>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
		while (c.moveToNext()) {
			// Reads the columns by position, so they must stay in the order created in onCreate:
			// tid, title, author.
			FavoriteForumMeta item = new FavoriteForumMeta(c.getInt(0), c.getString(1), c.getString(2));
			ret.add(item);
		}
		try {
			c.close();
		} catch (Exception e) {
            Zlog.e(e);
        }
		return ret;
	}
	
	public boolean isFavorite(int tid) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, "tid=" + tid, null, null, null, null);
		// tid is the primary key, so the count is 0 or 1, and the cursor is closed before
		// returning.
		boolean ret = c.getCount() != 0;
		c.close();
		return ret;
	}
	
	class MyFavoriteDBHelper extends SQLiteOpenHelper {
		private MyFavoriteDBHelper(Context context) {
			// Shares DBConst.DB_VERSION with MyAudioDB, so a version change reaches both.
			super(context, DB_NAME, null, DBConst.DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase sqlite) {
			sqlite.execSQL(DBConst.CREATE_PREFIX + TABLE_NAME + " ("
					+ FavoriteForumMeta.KEY_TID + " INTEGER PRIMARY KEY,"
					+ FavoriteForumMeta.KEY_TITLE + " TEXT,"
					+ FavoriteForumMeta.KEY_AUTHOR + " TEXT"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqlite, int oldVersion,
				int newVersion) {
		}
	}
}
