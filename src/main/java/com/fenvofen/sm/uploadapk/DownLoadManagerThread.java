/*
 * Downloads a file through the system DownloadManager, clears earlier downloads recorded in shared
 * preferences, and reports progress and completion to a DownLoadThreadListener. The constructor
 * derives the target file name and registers a completion receiver. run calls startDownload, which
 * enqueues the request, keeps its id in lastDownload and starts a polling thread. The receiver and
 * the poller can both detect success, and successReported lets only the first of them report it.
 * Without a non-empty URL, startDownload only reports failure.
 */
package com.fenvofen.sm.uploadapk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownLoadManagerThread extends Thread {
	private static final String TAG = "DownLoadManagerThread";
	/**
	 * 下载接口
	 */
	private DownLoadThreadListener listener;

	/**
	 * 上下文
	 */
	private Context mContext;

	private String tempUrl;

	DownloadManager mgr;

	private Thread background;

	private String fileName;

	private String appName;

	/**
	 * Id of the enqueued download. It stays -1 until enqueue returns, so the receiver ignores
	 * completion broadcasts that arrive earlier or belong to other downloads.
	 */
	private long lastDownload = -1L;

	private int percent = 0;

	/**
	 * Flipped once with compareAndSet by whichever of the receiver or the poller first sees
	 * success, so onDownFinished(true, ...) fires at most once.
	 */
	private final AtomicBoolean successReported = new AtomicBoolean(false);

	public SharedPreferences mSettings;

	private SharedPreferences.Editor mEditor;

	public DownLoadManagerThread(Context context,
			DownLoadThreadListener listener, DownloadManager mgr, String url,
			String appName) {
		this.listener = listener;
		this.mContext = context;
		// With a null or empty URL nothing below runs: no preferences are set up and no receiver
		// is registered, and startDownload later reports failure.
		if (url != null && !url.equals("")) {
			// 获取下载内容的url地址
			this.tempUrl = url;
			this.mgr = mgr;
			this.appName = appName;
			// Mode 0 is private. The "lastDownload" key in these preferences holds the ids of
			// earlier downloads to remove.
			mSettings = mContext.getSharedPreferences("downloadapk", 0);
			mEditor = mSettings.edit();
			fileName = "";
			if (!tempUrl.equals("")) {
				String[] urlAry = tempUrl.split("/");
				int urlArySize = urlAry.length;
				fileName = tempUrl.substring(tempUrl.lastIndexOf("/")) ;
			}

			Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).mkdirs();
			Log.i(TAG, "url=" + url + " fileName=" + fileName);

			// Registered only for a non-empty URL. The receiver unregisters itself when its own
			// download completes.
			context.registerReceiver(receiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long downloadApkId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				// The broadcast fires for every download on the device, so only the id stored by
				// startDownload is handled.
				if (downloadApkId != lastDownload) {
					return;
				}
				mContext.unregisterReceiver(this);
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(lastDownload);

				Cursor c = mgr.query(query);
				if (c.moveToFirst()) {
					int columnIndex = c
							.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int status = c.getInt(columnIndex);

					if (DownloadManager.STATUS_SUCCESSFUL == status) {
						String uriString = c.getString(c
								.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						try {
							// COLUMN_LOCAL_URI is a file: URI, so it converts straight to a File.
							// A malformed URI is only logged, and no result is reported from here.
							File downloaded = new File(new URI(uriString));
							if (successReported.compareAndSet(false, true)) {
								listener.onDownFinished(true, null, downloaded);
							}
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
				}
				c.close();
			}
		}
	};

	/**
	 * 开始下载
	 */
	public void startDownload() {
		Log.d(TAG, "download() URL = " + tempUrl);
		if (tempUrl != null && !tempUrl.equals("")) {
			String filePath = ""
					+ Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
					+ "/" + fileName;

			File file = new File(filePath);

			// The poller later checks that a file exists at this path to confirm success, so a
			// stale copy is removed before enqueueing.
			if (file.exists()) {
				file.delete();
			}
			// Reached for a URL made only of spaces, such as "  ": the receiver is released and
			// failure is reported without enqueueing anything.
			if (tempUrl != null && "".equals(tempUrl.trim())) {
				mContext.unregisterReceiver(receiver);
				listener.onDownFinished(false, null, null);
				return;
			}
			// Spaces are escaped for the request URI, so "a b.apk" becomes "a%20b.apk". fileName
			// was taken earlier and keeps the space.
			if (tempUrl.indexOf(" ") > -1) {
				tempUrl = tempUrl.replace(" ", "%20");
			}
			Log.i(TAG, "tempurl==" + tempUrl + " filePath: " + filePath);

			Uri uri = Uri.parse(tempUrl);
			DownloadManager.Request dwreq = new DownloadManager.Request(uri);
			dwreq.setAllowedOverRoaming(false);
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			// The MIME type is guessed from the URL's extension, such as .apk. An unknown
			// extension gives null.
			String mimeString = mimeTypeMap
					.getMimeTypeFromExtension(MimeTypeMap
							.getFileExtensionFromUrl(tempUrl));
			dwreq.setMimeType(mimeString);
			dwreq.setTitle(uri.getLastPathSegment());
			dwreq.setDescription(uri.getHost());
			dwreq.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS,
					fileName.replaceFirst("^/", ""));
			dwreq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			dwreq.setShowRunningNotification(true);
			lastDownload = mgr.enqueue(dwreq);
			String downloads = mSettings.getString("lastDownload", "");
			// The stored value is a comma-separated list of ids. Each earlier id is removed from
			// DownloadManager, and the list is replaced by just the new id.
			if (downloads.equals("")) {
				downloads = lastDownload + "";
			} else {
				String[] downloadAry = downloads.split(",");
				for (int i = 0; i < downloadAry.length; i++) {
					mgr.remove(Long.parseLong(downloadAry[i]));
				}
				downloads = lastDownload + "";
			}
			mEditor.putString("lastDownload", downloads);
			mEditor.commit();
			Log.i(TAG, "download id==" + lastDownload);
			queryDownloadStatus();
		} else {
			listener.onDownFinished(false, null, null);
		}

	}

	public void queryDownloadStatus() {

		final DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(lastDownload);
		// Polls the download row every 200 ms on its own thread. totalsize, dowsize and
		// tempPercent persist across iterations as fields of the runnable.
		final Runnable queryRunable = new Runnable() {
			long totalsize = 0;
			long dowsize = 0;
			boolean isSuccess = false;
			Cursor c = null;
			int tempPercent = 0;

			@Override
			public void run() {

				c = mgr.query(query);
				Log.i(TAG, "c---" + c);
				c.moveToFirst();
				int status = checkDownladStatus(c);
				c.close();
				// If the first status is already failed, checkDownladStatus has removed the
				// download, so failure is reported and no loop runs.
				if (status == DownloadManager.STATUS_FAILED) {
					listener.onDownFinished(false, null, null);
				} else {
					while (!isSuccess) {
						try {
							if (c == null) {
								listener.onDownFinished(false, null, null);
								c.close();
								isSuccess = true;
							} else {
								c = mgr.query(query);

								c.moveToFirst();
								status = checkDownladStatus(c);
								if (status == DownloadManager.STATUS_FAILED) {
									listener.onDownFinished(false, null, null);
									return;
								}
								Log.i(TAG,
										"c1---" + c.getColumnCount() + " c2="
												+ c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
												+ " c3="
												+ c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
								// A size column index at or past the column count marks the row as
								// unusable. The download and its stored id are removed, failure is
								// reported and the polling thread is interrupted.
								if (c.getColumnCount() <= c
										.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
										|| c.getColumnCount() <= c
												.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) {
									delDownloads();
									listener.onDownFinished(false, null, null);
									background.interrupt();
									return;
								}
								// The total is re-read only while it is zero or negative, so it is
								// picked up once the download reports it and kept afterwards.
								if (totalsize <= 0) {
									totalsize = c
											.getLong(c
													.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
								}
								dowsize = c
										.getLong(c
												.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
								// Equal byte counts end the loop. Success is reported only if the
								// file exists at the expected path; otherwise the download is
								// removed and failure is reported.
								if (totalsize == dowsize) {
									isSuccess = true;
									String filePath = ""
											+ Environment
													.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
											+ "/" + fileName;
									File file = new File(filePath);
									if (file.exists()) {
										Log.i(TAG, "download finish");
										if (successReported.compareAndSet(false, true)) {
											listener.onDownFinished(true, null, file);
										}
									} else {
										Log.i(TAG, "can not find file");
										delDownloads();
										listener.onDownFinished(false, null,
												null);
									}
								}
							}
							if (totalsize <= 0) {
								percent = 0;
							} else {
								// Integer percent: 512 of 2048 bytes gives 51200 / 2048 = 25. The
								// multiplication is done in long, so large byte counts do not
								// overflow an int.
								percent = (int) (dowsize * 100 / totalsize);
							}
							Log.i(TAG, "percent--" + percent);
							// Only changed values are sent, so the listener is not called every
							// 200 ms with the same percent.
							if (percent != tempPercent) {
								listener.onProcess(percent,
										System.currentTimeMillis());
								tempPercent = percent;
							}
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} finally {
							c.close();
						}
					}
				}
			}
		};
		background = new Thread(queryRunable, "Query Download Status Thread");
		background.start();

	}

	@Override
	public void run() {
		// Running inside this thread keeps the enqueue and the preference writes off the thread
		// that calls start.
		startDownload();
	}

	/**
	 * Removes the current download from DownloadManager and forgets its stored id. apply writes
	 * the preference asynchronously.
	 */
	public void delDownloads() {
		mgr.remove(lastDownload);
		mEditor.remove("lastDownload");
		mEditor.apply();
	}

	private int checkDownladStatus(Cursor c) {
		int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
		// Failure also removes the download. Paused and pending fall through to the running case,
		// so they only log. Every status is returned to the caller.
		switch (status) {
		case DownloadManager.STATUS_FAILED:
			Log.v(TAG, "STATUS_FAILED");
			delDownloads();
			break;
		case DownloadManager.STATUS_PAUSED:
			Log.v(TAG, "STATUS_PAUSED");
		case DownloadManager.STATUS_PENDING:
			Log.v(TAG, "STATUS_PENDING");
		case DownloadManager.STATUS_RUNNING:
			Log.v(TAG, "STATUS_RUNNING");
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			Log.v(TAG, "下载完成");

			break;
		}
		return status;
	}
}
