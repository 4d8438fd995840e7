/*
 * Runs a download queue held entirely in static state. Constructing an instance creates the temp
 * folder and starts one worker thread. addTask puts UrlCallbackObjects at the front of the shared
 * pool; a worker waits on pool, takes the head, streams the URL into a temp file, then reports
 * through the task's callbacks. Progress is stored per URL once per elapsed second for
 * getProgressFromUrl to poll. Hosts that refused a connection are skipped until the next batch add
 * clears the list, and IO failures requeue the task up to a retry limit.
 */
package com.fenvofen.sm.util;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HttpDownload {
	private static final String TAG = "HttpDownload";
	public static final int LEVEL_FULL_SPEED = 0;
	public static final int LEVEL_HALF_SPEED = 1;
	public static final int LEVEL_QUARTER_SPEED = 2;

	private static final long MAX_DOWNLOAD_RATE = 512000;

	// 最大线程数
	private static final int maxThreadCount = 1;

	/**
	 * Stays null until the constructor or setTmpFolder sets it. getTmpFolder falls back to
	 * external storage /.tmp/ without creating it.
	 */
	private static String tmpFolder = null;

	// 待下载任务池
	private static ArrayList<UrlCallbackObject> pool = new ArrayList<UrlCallbackObject>();

	// 下载线程池
	public static ArrayList<Thread> threadPool = new ArrayList<Thread>();
	private static ArrayList<DownloadThread> runnablePool = new ArrayList<DownloadThread>();

	/**
	 * Workers loop while this is true. After stopDownload, a worker exits once its current
	 * download ends, or after at most one 500 ms wait on an empty pool.
	 */
	private static volatile boolean isRunning = false;

	// 错误的主机:端口
	private static ArrayList<String> mUnconnectHost = new ArrayList<String>();

	// 下载速度级别
	private static volatile int speedLevel = LEVEL_FULL_SPEED;

	/**
	 * speedLevel indexes this array. The entry is the pause taken after each one-second progress
	 * report and after each task.
	 */
	private static final int SLEEP_MINI_SEC_LIST[] = { 100, 800, 1600 };

	/**
	 * checkDownloadStatus clears downloadStarted, and startDownload sets it. needRestart is set
	 * when no download began within 500 ms while tasks were waiting, and nothing here resets it.
	 */
	private static boolean downloadStarted = false;

	public static boolean needRestart = false;

	// current progress url map
	private static Map<String, Long> currentUrlProgress = Collections.synchronizedMap(new HashMap<String, Long>());

	/**
	 * Reads runnablePool by index, so it requires the constructor to have run; with an empty list,
	 * get(0) throws IndexOutOfBoundsException.
	 */
	public static boolean isRunning() {
		for (int i = 0; i < maxThreadCount; i++) {
			if (runnablePool.get(i).isThreadRunning) {
				return true;
			}
		}
		return false;
	}

	public static String getTmpFolder() {
		return tmpFolder == null ? Environment.getExternalStorageDirectory()
				.getPath() + "/.tmp/" : tmpFolder;
	}

	public static void setTmpFolder(String folder) {
		tmpFolder = folder;
		new File(tmpFolder).mkdirs();
	}

	/**
	 * Every construction starts maxThreadCount more threads and inserts them at indices 0.. of the
	 * static lists.
	 */
	public HttpDownload() {

		Log.i(TAG, "init HttpDownload");

		// 初始化池
		if (tmpFolder == null) {
			tmpFolder = Environment.getExternalStorageDirectory().getPath()
					+ "/.tmp/";
			new File(tmpFolder).mkdirs();
		}
		isRunning = true;
		for (int i = 0; i < maxThreadCount; i++) {
			DownloadThread runnable = new DownloadThread();
			Thread thread = new Thread(runnable, "DownloadThread " + i);
			threadPool.add(i, thread);
			runnablePool.add(i, runnable);
			runnable.setIndex(i);
			thread.start();
		}
	}

	public synchronized void stopDownload() {
		isRunning = false;
	}

	/**
	 * Used for retries. It sleeps 500 ms while holding the pool lock, which holds up workers and
	 * other adders. The task goes to the front, so a retried URL runs next, and unlike the batch
	 * add it keeps the unreachable-host list.
	 */
	public static void addTask(UrlCallbackObject obj) {
		synchronized (pool) {

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}

			pool.add(0, obj);// 插入到列表前面
			pool.notifyAll();
		}
		checkDownloadStatus();
	}

	public static void addTask(final String[] url) {
		addTask(url, null);
	}

	public static void addTask(final String[] url,
			HttpDownloadCallback callback) {
		addTask(url, callback, null);
	}

	/**
	 * Every URL gets the same callbacks, and the batch is inserted at the front in its given
	 * order. Clearing mUnconnectHost gives previously refused hosts another try.
	 * checkDownloadStatus then blocks the caller for about 500 ms.
	 */
	public static void addTask(final String[] url,
			HttpDownloadCallback callback,
			HttpDownloadCallback.HttpDownloadProgressCallback progressCallback) {
		ArrayList<UrlCallbackObject> list = new ArrayList<UrlCallbackObject>();
		for (String i : url) {
			list.add(new UrlCallbackObject(i, callback, progressCallback));
		}
		synchronized (pool) {
			mUnconnectHost.clear();
			pool.addAll(0, list);// 插入到列表前面
			pool.notifyAll();
		}
		checkDownloadStatus();
	}

	private static void checkDownloadStatus() {
		downloadStarted = false;
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		if (!downloadStarted && !pool.isEmpty()) {
			needRestart = true;
		}
	}

	public static void clearTask() {
		Log.w("==>", "clearTask");
		synchronized (pool) {
			mUnconnectHost.clear();
			pool.clear();
		}
		for (DownloadThread thread : runnablePool) {
			thread.setInterrupted(true);
		}
	}

	public static void removeTask(final String[] url) {
		for (String i : url) {
			removeTask(i);
		}
	}

	/**
	 * Only the first queued entry with this URL is removed. Otherwise the worker whose current
	 * task matches is interrupted; its streams are closed from this thread so a blocked read
	 * fails.
	 */
	public static void removeTask(final String url) {
		// 先从等待队列里找并删除
		synchronized (pool) {
			for (int j = 0; j < pool.size(); j++) {
				UrlCallbackObject obj = pool.get(j);
				if (url.compareTo(obj.getUrl()) == 0) {
					pool.remove(obj);
					return;
				}
			}
		}

		// 如果没有，就看是不是正在下载，如果是就停
		for (int i = 0; i < threadPool.size(); i++) {
			DownloadThread runnalbe = runnablePool.get(i);
			UrlCallbackObject obj = runnalbe.getObj();
			if (obj != null && obj.getUrl().compareTo(url) == 0) {
				runnalbe.setInterrupted(true);
				return;
			}
		}
		return;
	}

	/**
	 * Matching queued entries move to the front, in the order the URLs are given; downPriority
	 * below moves them to the back instead.
	 */
	public static void upPriority(final String[] url) {
		ArrayList<UrlCallbackObject> list = new ArrayList<UrlCallbackObject>();
		for (String i : url) {
			for (int j = 0; j < pool.size(); j++) {
				UrlCallbackObject obj = pool.get(j);
				if (i.compareTo(obj.getUrl()) == 0) {
					list.add(obj);
				}
			}
		}
		synchronized (pool) {
			pool.removeAll(list);
			pool.addAll(0, list);
		}
	}

	public static void downPriority(final String[] url) {
		ArrayList<UrlCallbackObject> list = new ArrayList<UrlCallbackObject>();
		for (String i : url) {
			for (int j = 0; j < pool.size(); j++) {
				UrlCallbackObject obj = pool.get(j);
				if (i.compareTo(obj.getUrl()) == 0) {
					list.add(obj);
				}
			}
		}
		synchronized (pool) {
			pool.removeAll(list);
			pool.addAll(list);
		}
	}

	

	/**
	 * This also resets speedLevel to 0, so polling progress cuts the per-second pause to 100 ms
	 * until the worker sets level 2 again at its next task.
	 */
	public static long getProgressFromUrl(String url, int defaultValue) {
		speedLevel = 0;
		Long res = currentUrlProgress.get(url);
		if (res == null) {
			return defaultValue;
		}
		return res.longValue();
	}

	/**
	 * Per-download state lives in these fields and is reset by initDownload for each task.
	 */
	private class DownloadThread implements Runnable {

		private byte[] buffer = new byte[BUF_SIZE];

		// 待下载的obj和当前下载状态信息
		protected UrlCallbackObject obj;
		private volatile boolean bInterrupted = false;

		private int index = 0;
		public volatile boolean isThreadRunning = false;

		DecimalFormat df1 = new DecimalFormat("####.00");
		int currentSecond = 0, justSecond = 0, size;
		long currentSize = 0, justSize = 0, startTime;

		InputStream in = null;
		FileOutputStream out = null;
		URL url = null;
		HttpURLConnection connection = null;
		String tmp;
		HttpDownloadCallback callback;
		HttpDownloadCallback.HttpDownloadProgressCallback progressCallback;
		float rate = 0;
		String rateStr = "";

		@Override
		public void run() {
			android.os.Process.setThreadPriority(16);
			while (isRunning) {// 只要isRunning为true，就一直循环去执行
				synchronized (pool) {// 当前的pool对象加锁。
					while (isRunning && pool.isEmpty())
						try {
							pool.wait(500);// 如果任务池里面没有任务，当前线程等待
						} catch (InterruptedException e) {
						}
					if (!isRunning)
						break;
					// The head is taken under the lock, and progress is seeded at 0 so pollers see
					// the task at once.
					obj = pool.remove(0);// 从任务池里面取出第一个任务。
					currentUrlProgress.put(obj.getUrl().toString(), 0L);
				}
				speedLevel = 2;
				startDownload();// 开始下载这个任务。使用这个线程下载。。。
				speedLevel = 2;
			}
		}

		public UrlCallbackObject getObj() {
			return obj;
		}

		/**
		 * Closing the streams makes a blocked read throw IOException. The IOException handler then
		 * sees bInterrupted, deletes the file and does not retry.
		 */
		public void setInterrupted(boolean interrupted) {
			this.bInterrupted = interrupted;
			if (null != out) {
				try {
					out.close();
				} catch (IOException e1) {
				}
			}
			if (null != in) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}
			if (null != connection) {
				connection.disconnect();
			}
		}

		public void setIndex(int index) {
			this.index = index;
		}
		
		/**
		 * The temp name drops everything up to the last video/, audio/, image/ or download/
		 * segment and the final extension, then Base64-decodes the rest. If decoding throws, the
		 * undecoded text is used. A decoded path ending in / becomes index.html, and only its last
		 * segment is kept.
		 */
		private String initDownload() {
		
			
			isThreadRunning = true;// 正在运行
			bInterrupted = false;// 未被打断
			startTime = System.currentTimeMillis();
			currentSecond = 0;
			justSecond = 0;
			currentSize = 0;
			justSize = 0;
			// 真的文件名
			tmp = obj.getUrl().replaceAll("^.*(video|audio|image|download)/",
					"").replaceAll("\\.[^\\.]*$", "");

			try {
				tmp =  new String(Base64.decode(tmp, Base64.NO_WRAP));
			} catch (Exception e) {
			}

			String filename = tmpFolder
					+ tmp.replaceAll("/$", "/index.html").replaceAll("^.*/", "");

			Log.v(TAG,
					"Save temp filename : "+filename);

			callback = obj.getCallback();// 得到关于回调函数的传递进来的对象
			progressCallback = obj.getProgressCallback();// 下载进度的回调函数

			in = null;
			out = null;

			return filename;
		}

		/**
		 * Runs after every buffer write but acts only when the whole-second count advances, e.g.
		 * at 2.3 s, currentSecond 2 > justSecond 1. The sleep that follows slows the download
		 * itself.
		 */
		private void monitorDownload() {
			currentSecond = (int) ((System.currentTimeMillis() - startTime) / 1000);
			if (currentSecond > justSecond) {
				currentUrlProgress.put(obj.getUrl().toString(), currentSize);// 设置这个任务下载的进度
				getRate();
				if (null != progressCallback) {
					progressCallback.call(obj.getUrl(), currentSize, rateStr);
				}
				justSecond = currentSecond;
				justSize = currentSize;
				try {
					Thread.sleep(SLEEP_MINI_SEC_LIST[speedLevel]);
				} catch (Exception e) {
				}
				isThreadRunning = true;
			}
		}

		private synchronized void startDownload() {
			downloadStarted = true;
			Log.d(TAG, "Downloading " + obj.getUrl());
			String filename = initDownload();
			
			File file = new File(filename);// 新建一个文件对象。
			// A missing temp folder fails the task at once, with no retry and no file created.
			if (!new File(tmpFolder).exists()) {// 判断需要存储到的缓存文件夹是否存在。
				isThreadRunning = false;// 停止运行
				if (null != callback) {
					callback.exception(obj.getUrl(), new Exception("Temp folder not exist"));// 如果不存在就传递一个异常。
				}
			}else {
				try {
					String objUrl = obj.getUrl();
					synchronized (pool) {
						for (String host : mUnconnectHost) {
							if (objUrl.substring(7).startsWith(host)) {
								throw new SkipConnectException(
										"Skip connectting to unconnected host "
												+ host);
							}
						}
					}

					file.createNewFile();// 在文件系统中新建一个文件
					url = new URL(objUrl);// 得到路径对象。
					connection = (HttpURLConnection)url.openConnection();// 得到连接对象的句柄
					connection.setConnectTimeout(10000);// 设置连接的超时时间
					connection.setReadTimeout(30000);// 设置超时时间

					

					in = connection.getInputStream();// 得到web服务器的response其中的inputStream对象。
					out = new FileOutputStream(file);// 得到文件output对象

					while (!bInterrupted && (size = in.read(buffer)) != -1) {// 只要bInterrupted非真，那么就下载。
						currentSize += size;
						out.write(buffer, 0, size);

						monitorDownload();
					}

					// An interrupted download deletes its partial file and returns early; finally
					// still closes the streams, but the closing sleep is skipped.
					if (bInterrupted) {
						bInterrupted = false;
						isThreadRunning = false;
						file.delete();
						currentUrlProgress.remove(obj.getUrl());
						Log.v(TAG, "return for : bInterrupted ");
						return;
					}

					// 计算下载时间
					currentSecond = (int) ((System.currentTimeMillis() - startTime) / 1000);
					currentUrlProgress.put(obj.getUrl(), currentSize);
					// The rate is computed only if at least a second passed, because getRate
					// divides by currentSecond.
					if (null != progressCallback && currentSecond != 0) {
						getRate();
						progressCallback.call(obj.getUrl(), currentSize, rateStr);
					}

					if (null != callback) {
						callback.call(obj.getUrl(), filename);
					}
				} catch (SkipConnectException e) {
					Log.v(TAG, "return for : SkipConnectException ");// 如果存在异常就在这里处理
					if (null != callback) {
						callback.exception(obj.getUrl(), e);
					}

				} catch (ConnectException e) {
					Log.v(TAG, "return for : ConnectException ");

					String host = e.getMessage().replaceAll("^[^\\d]*", "")
							.replaceAll("[^\\d]*$", "");
					host = host.replaceAll("[^\\d\\.]+", ":");
					synchronized (pool) {
						mUnconnectHost.add(host);
					}

					file.delete();// 将那个文件删除
					if (null != callback) {
						callback.exception(obj.getUrl(), e);
					}

				} catch (IOException e) {
					Log.v(TAG, "return for : IOException ");

					// When free space is under 3, the callback receives DiskLowSpaceException, and
					// retryCount is set to 4 so the increment below rules out a retry. The
					// callback then also receives the original IOException.
					if (e instanceof IOException) {
						try {
							long freeSpace = UsbFileUtil
									.FreeMemory(getTmpFolder().replaceAll(
											"\\.tmp/$", ""));
							Log.w(TAG, "Free Disk Size = " + freeSpace + "MB");
							if (freeSpace < 3) {
								if (null != callback) {
									callback.exception(
											obj.getUrl(),
											new DiskLowSpaceException(
													"Space is Low on your disk."));
								}
								obj.retryCount = 4;
							}
						} catch (Exception e3) {
						}
					}

					// With a count starting at 0, the task is requeued after each of its first
					// three failures and reported on the fourth.
					obj.retryCount++;
					if (bInterrupted) {
						file.delete();
					} else if (obj.retryCount <= 3) {
						addTask(obj);
					} else {
						file.delete();

						if (null != callback) {
							callback.exception(obj.getUrl(), e);
						}
					}
				} catch (HttpDownloadCallback.CRCErrorException e) {
					Log.v(TAG, "return for : CRCErrorException ");

					// A CRC failure from callback.call is retried once, if the count started at 0,
					// and reported the next time.
					obj.retryCount++;
					if (obj.retryCount <= 1) {
						addTask(obj);
					} else {
						file.delete();
						if (null != callback) {
							callback.exception(obj.getUrl(), e);
						}
					}
				} catch (Exception e) {
					Log.v(TAG, "return for : Exception ");
					e.printStackTrace();

					file.delete();
					if (null != callback) {
						callback.exception(obj.getUrl(), e);
					}
				} finally {
					if (null != out) {
						try {
							out.close();
						} catch (IOException ig) {
						}
					}
					if (null != in) {
						try {
							in.close();
						} catch (IOException ig) {
						}
					}
					if (null != connection) {
						connection.disconnect();
					}
				}
				
				// Reached after every outcome except an interrupt: the task's progress entry is
				// dropped and the worker pauses before taking the next task.
				isThreadRunning = false;// 停止运行，置为否
				currentUrlProgress.remove(obj.getUrl());
				try {
					Thread.sleep(SLEEP_MINI_SEC_LIST[speedLevel]);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * currentSize / currentSecond is integer division before the float conversion. E.g.
		 * 3,000,000 bytes in 2 s gives 1,500,000, which is over 1048576, so the result is "1.43
		 * MB/s".
		 */
		private void getRate() {
			rate = currentSize / currentSecond;
			rateStr = "";
			if (rate > 1024 * 1024) {
				rateStr = df1.format(rate / 1048576F) + " MB/s";
			} else if (rate > 1024) {
				rateStr = df1.format(rate / 1024F) + " KB/s";
			} else {
				rateStr = rate + " B/s";
			}
		}
	}

	public class DiskLowSpaceException extends Exception {
		private static final long serialVersionUID = 1L;

		public DiskLowSpaceException(String msg) {
			super(msg);
		}
	}

	public class SkipConnectException extends Exception {
		private static final long serialVersionUID = 1L;

		public SkipConnectException(String msg) {
			super(msg);
		}
	}

	private static final int BUF_SIZE = 65536;
}
