/*
 * A process-wide store of AudioMeta rows in one SQLite table. The helper is built from the
 * application context on first use. add inserts through AudioMeta.getContentValues, delete matches
 * rows by id, and getAll reads every row back. Errors from insert and delete are logged and
 * reported as false, not thrown.
 */
package com.melrerio.reader.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrerio.reader.App;
import com.melrerio.reader.data.AudioMeta;
import com.melrerio.reader.util.Zlog;

import java.util.ArrayList;
import java.util.List;

public class MyAudioDB {
	private static MyAudioDB instance;
	private MyAudioDBHelper helper;
	
	public final static String DB_NAME = "airprofile.db";
	private static final String TABLE_NAME = "MyAudioDB";
	
	private MyAudioDB() {
		helper = new MyAudioDBHelper(App.appInstance());
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance and one helper.
	 */
	public static synchronized MyAudioDB getInstance() {
		if (instance == null)
			instance = new MyAudioDB();
		return instance;
	}
	
	public boolean add(AudioMeta meta) {
		boolean ret = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// insert returns -1 on failure, and since id is the primary key, a repeated id also
			// fails.
			ret = db.insert(TABLE_NAME, null, meta.getContentValues()) != -1;
		} catch (Exception e) {
            Zlog.e(e);
        }
		return ret;
	}
	
	public boolean delete(AudioMeta meta) {
		boolean ret = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// Rows are matched by id alone; delete returns how many rows went.
			ret = db.delete(TABLE_NAME, "id=" + meta.id, null) > 0;
		} catch (Exception e) {
            Zlog.e(e);
        }
		return ret;
	}
	
	public List<AudioMeta> getAll() {
		List<AudioMeta> ret = new ArrayList<AudioMeta>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
		while (c.moveToNext()) {
			// Columns are read by position, so this order must match the column order in onCreate.
			AudioMeta item = new AudioMeta(c.getInt(0), c.getString(1), c.getString(2),
					c.getString(3), c.getInt(4), c.getInt(5), c.getString(6), c.getString(7));
			ret.add(item);
		}
		try {
			c.close();
		} catch (Exception e) {
            Zlog.e(e);
        }
		return ret;
	}
	
	class MyAudioDBHelper extends SQLiteOpenHelper {
		private MyAudioDBHelper(Context context) {
			// Shares DBConst.DB_VERSION with MyFavoriteDB, so raising the version affects both
			// databases.
			super(context, DB_NAME, null, DBConst.DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase sqlite) {
			// IF NOT EXISTS leaves an existing table alone.
			sqlite.execSQL(DBConst.CREATE_PREFIX + TABLE_NAME + " ("
					+ AudioMeta.KEY_ID + " INTEGER PRIMARY KEY,"
					+ AudioMeta.KEY_TITLE + " TEXT,"
					+ AudioMeta.KEY_LECTURER + " TEXT,"
					+ AudioMeta.KEY_MODULE + " TEXT,"
					+ AudioMeta.KEY_DURATION + " INTEGER,"
					+ AudioMeta.KEY_SIZE + " INTEGER,"
					+ AudioMeta.KEY_BASEURL + " TEXT,"
					+ AudioMeta.KEY_NAME + " TEXT"
					+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqlite, int oldVersion,
				int newVersion) {
		}
	}
}
