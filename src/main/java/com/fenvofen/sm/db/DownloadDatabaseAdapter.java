package com.fenvofen.sm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite table of download tasks: one row per url of a task, with its local file, size, status
 * and times. Status: 0 running, 1 done, -1 failed, -2 stopped by user, -3 hidden.
 */
public class DownloadDatabaseAdapter {
	private static final String DATABASE_NAME = "download.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_TASK = "download_task";

	private static final String KEY_ID = "_id";
	private static final String KEY_FILENAME = "filename";
	private static final String KEY_URL = "url";
	private static final String KEY_SIZE = "size";
	private static final String KEY_TASKID = "taskId";
	private static final String KEY_STATUS = "status";
	private static final String KEY_PATH = "path";
	private static final String KEY_CREATEDATE = "createDate";
	private static final String KEY_MODIFYDATE = "modifyDate";

	private static final int STATUS_RUNNING = 0;
	private static final int STATUS_HIDDEN = -3;

	private static final String CREATE_TABLE_TASK = "CREATE TABLE " + TABLE_TASK + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_FILENAME + " TEXT, "
			+ KEY_URL + " TEXT NOT NULL, "
			+ KEY_SIZE + " INTEGER, "
			+ KEY_TASKID + " TEXT NOT NULL, "
			+ KEY_STATUS + " INTEGER NOT NULL DEFAULT " + STATUS_RUNNING + ", "
			+ KEY_PATH + " TEXT, "
			+ KEY_CREATEDATE + " INTEGER, "
			+ KEY_MODIFYDATE + " INTEGER)";

	private final Context mContext;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_TASK);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASK);
			onCreate(db);
		}
	}

	public DownloadDatabaseAdapter(Context context) {
		this.mContext = context;
	}

	public DownloadDatabaseAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * Adds a running download of url to the task.
	 * @return the row id, -1 on error.
	 */
	public long insertTask(String filename, String url, long size, String taskId, long time) {
		ContentValues values = new ContentValues();
		values.put(KEY_FILENAME, filename);
		values.put(KEY_URL, url);
		values.put(KEY_SIZE, size);
		values.put(KEY_TASKID, taskId);
		values.put(KEY_STATUS, STATUS_RUNNING);
		values.put(KEY_CREATEDATE, time);
		values.put(KEY_MODIFYDATE, time);
		return mDb.insert(TABLE_TASK, null, values);
	}

	/**
	 * Sets the status and local path of one url of a task.
	 * @return the number of rows changed.
	 */
	public int updateTaskStatus(String url, String taskId, int status, long time, String path) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, status);
		values.put(KEY_MODIFYDATE, time);
		values.put(KEY_PATH, path);
		return mDb.update(TABLE_TASK, values, KEY_URL + " = ? AND " + KEY_TASKID + " = ?",
				new String[] { url, taskId });
	}

	/**
	 * Sets the status of every url of a task.
	 * @return the number of rows changed.
	 */
	public int updateTaskStatus(String taskId, int status, long time) {
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, status);
		values.put(KEY_MODIFYDATE, time);
		return mDb.update(TABLE_TASK, values, KEY_TASKID + " = ?", new String[] { taskId });
	}

	/**
	 * The rows of a task, in insert order.
	 */
	public Cursor getTask(String taskId) {
		return mDb.query(TABLE_TASK, null, KEY_TASKID + " = ?", new String[] { taskId },
				null, null, KEY_ID);
	}

	/**
	 * The rows of every task not hidden, newest change first.
	 */
	public Cursor getAllTaskWithStatu() {
		return mDb.query(TABLE_TASK, null, KEY_STATUS + " <> ?",
				new String[] { String.valueOf(STATUS_HIDDEN) }, null, null,
				KEY_MODIFYDATE + " DESC");
	}
}
