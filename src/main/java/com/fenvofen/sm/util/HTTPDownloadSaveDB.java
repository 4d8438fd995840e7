/*
 * Records a batch of download URLs as database rows under one random task id, queues them on
 * HttpDownload, and updates each row's status as the shared callback reports a result. The
 * four-argument constructor does the recording and queuing. The two-argument constructor leaves
 * taskId null, so getList returns an empty array and only the id-based methods are useful. The
 * callback moves each finished temp file to its final path, marks the row 1 and has ScanFile scan
 * it; failures mark the row -1. getAllList and getListByTaskId turn cursor rows into JSON, taking
 * live byte counts from HttpDownload for unfinished rows.
 */
package com.fenvofen.sm.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.fenvofen.sm.db.DownloadDatabaseAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPDownloadSaveDB {
	private static final String TAG = "HTTPDownloadSaveDB";
	private ScanFile scanFile;

	protected DownloadDatabaseAdapter mDBAdapter;
	protected String taskId;

	private Context mContext;
	private String type;

	/**
	 * type is stored before init runs because init filters URLs with it and the callback maps
	 * final paths with it.
	 */
	public HTTPDownloadSaveDB(DownloadDatabaseAdapter adapter,
			HashMap<String, String> downloadUrlArray, String type, Context context) {
		this.mDBAdapter = adapter;
		this.taskId = StringUtil.getRandomString();
		this.type = type;
		this.mContext = context;
		init(this.taskId, downloadUrlArray);
	}

	public HTTPDownloadSaveDB(DownloadDatabaseAdapter adapter, Context context) {
		this.mDBAdapter = adapter;
		mContext = context;
	}

	/**
	 * Keys are URLs and values are size strings. Rows inserted here share taskId and one
	 * timestamp. A non-numeric size throws NumberFormatException, and rows already inserted stay
	 * in place.
	 */
	public void init(String taskId, HashMap<String, String> downloadUrlArray) {

		// The callback uses scanFile, so it depends on init having run first.
		scanFile = new ScanFile(mContext);

		String[] idList = null;
		StringBuffer idsBuf = new StringBuffer();
		String filename = null;
		String url = null;
		long size = 0;
		long current = new Date().getTime();
		for (Iterator<String> i = downloadUrlArray.keySet().iterator(); i
				.hasNext();) {
			url = i.next();
			if (StringsUtil.isAddToDownLoad(url, this.type)) {
				Log.i(TAG, "down ====" + url);
				// A URL ending in /a/ becomes /a/index.html and then index.html; one ending in
				// /a/b.mp4 gives b.mp4.
				filename = url.replaceAll("/$", "/index.html").replaceAll("^.*/", "");
				size = Long.parseLong(downloadUrlArray.get(url));
				mDBAdapter.insertTask(filename, url, size, taskId, current);
				idsBuf.append((url + ","));
			}
		}
		Log.i(TAG, "post download===taskId==" + taskId + "=" + idsBuf);
		if(idsBuf != null && idsBuf.length() > 0){
			// The URLs are joined with commas and split again after the trailing comma is dropped,
			// e.g. "u1,u2," gives [u1, u2]. A URL that itself holds a comma ends up split into
			// pieces.
			idList = idsBuf.substring(0, idsBuf.length() - 1).split(",");
		}
		// Nothing is queued when no URL passed the type filter.
		if (idList != null && idList.length > 0) {
			HttpDownload.addTask(idList, callback);
		}
	}

	/**
	 * HttpDownload runs these methods on its worker thread once per task. call may throw
	 * IOException or CRCErrorException, and HttpDownload may then retry the download.
	 */
	protected HttpDownloadCallback callback = new HttpDownloadCallback() {

		public void call(String url, String filename)
				throws IOException, CRCErrorException {
			// The URL is cut at its last dot, dropping the extension, before it is decoded to a
			// path and mapped for this type.
			String baseUrl = StringsUtil.getFilePathFromBase64(url.substring(0, url.lastIndexOf(".")));
			baseUrl = FileUtil.covertTempUrl(baseUrl, type);
			File file;
			File newFile;
			boolean renamed = false;
			try {
				file = new File(filename);
				newFile = new File(baseUrl);
				renamed = file.renameTo(newFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed or throwing rename goes through exception(), so the row is marked -1 rather
			// than left unchanged.
			if (!renamed) {
				exception(url, new IOException("Could not move file to " + baseUrl));
				return;
			}
			// status 1: download succeeded
			mDBAdapter.updateTaskStatus(url, taskId,
					1,
					new Date().getTime(), baseUrl);

			Log.i(TAG, "Download '" + url + "' + success! Saved to " + baseUrl);
			// Scan errors are only printed, so the row keeps status 1.
			try {
				scanFile.fileScan(baseUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The URL itself is stored in the row's path field, because a failed task has no saved
		// file.
		public void exception(String url, Exception e) {

			// status -1: download failed
			mDBAdapter.updateTaskStatus(url, taskId,
					-1,
					new Date().getTime(), url);
			Log.e(TAG, "Download '" + url + "' + fail!");
		}

	};

	public JSONArray getList() throws JSONException {
		return getListByTaskId(taskId);
	}

	/**
	 * Each row becomes an object with taskId, crc (taken from the size column), url, status,
	 * modifyDate and progress. Finished rows (status 1) report the stored size. Other rows read
	 * HttpDownload's live byte count, which is 0 when the URL is not in progress.
	 */
	public JSONArray getAllList() throws JSONException {
		JSONArray jsonAry = new JSONArray();
		Cursor cursor = mDBAdapter.getAllTaskWithStatu();
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null) {
				cursor.close();
			}
			return jsonAry;
		}
		cursor.moveToFirst();
		do {
			JSONObject ret= new JSONObject();
			String taskId = cursor.getString(cursor.getColumnIndex("taskId"));
			String crc = cursor.getString(cursor.getColumnIndex("size"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			int itemStatus = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("status")));
			// finished tasks report their size as progress
			Object progress = crc;
			ret.put("taskId", taskId);
			ret.put("crc", crc);
			ret.put("url", url);
			ret.put("status", itemStatus);
			ret.put("modifyDate", cursor.getString(cursor
					.getColumnIndex("modifyDate")));
			if (itemStatus != 1) {
				progress = HttpDownload.getProgressFromUrl(url, 0);
			}

			ret.put("progress", progress);
			jsonAry.put(ret);
		} while (cursor.moveToNext());
		cursor.close();


		return jsonAry;
	}

	/**
	 * Same row-to-JSON mapping as getAllList, limited to one task. A null or empty id returns an
	 * empty array without a query.
	 */
	public JSONArray getListByTaskId(String tempTaskId) throws JSONException {
		JSONArray jsonAry = new JSONArray();
		if (tempTaskId == null || tempTaskId.equals("")) {
			return jsonAry;
		}
		Cursor cursor = mDBAdapter.getTask(tempTaskId);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return jsonAry;
		}
		do {
			JSONObject ret= new JSONObject();
			String taskId = cursor.getString(cursor.getColumnIndex("taskId"));
			String crc = cursor.getString(cursor.getColumnIndex("size"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			int itemStatus = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("status")));
			// finished tasks report their size as progress
			Object progress = crc;
			ret.put("taskId", taskId);
			ret.put("crc", crc);
			ret.put("url", url);
			ret.put("status", itemStatus);
			ret.put("modifyDate", cursor.getString(cursor
					.getColumnIndex("modifyDate")));
			if (itemStatus != 1) {
				progress = HttpDownload.getProgressFromUrl(url, 0);
			}

			ret.put("progress", progress);
			jsonAry.put(ret);
		} while (cursor.moveToNext());
		cursor.close();
		return jsonAry;
	}


	/**
	 * Each URL of the task is either removed from the queue or has its running download stopped.
	 * Every row of the task is then set to -2, and the method returns the adapter's result.
	 */
	public int downloadCancelTask(String taskId){

		Cursor cursor = mDBAdapter.getTask(taskId);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {

				String url = cursor.getString(cursor.getColumnIndex("url"));
				HttpDownload.removeTask(url);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		// status -2: stopped by user
		return mDBAdapter.updateTaskStatus(taskId,
				-2, new Date().getTime());
	}


	/**
	 * Only the rows change; queued or running downloads of this task keep going.
	 */
	public int downloadHideTask(String taskId){
		// status -3: hidden
		return mDBAdapter.updateTaskStatus(taskId,
				-3, new Date().getTime());

	}

}
