/*
 * Loads bitmaps into ImageViews off the main thread. Each lookup tries a byte-sized in-memory LRU
 * cache, then a disk cache, then a network download or a local media thumbnail from the
 * controller. Each load is a TaskWithResult on a fixed thread pool: it sleeps sleepTime, resolves
 * the bitmap and posts it to a TaskHandler bound to the view, which shows it only if the view's
 * tag still equals the url. Futures are kept so the oldest can be cancelled past futureMaxSize.
 * After shutdownLoadImage, reStartLoadImage must run before any further loads happen.
 */
package com.fenvofen.sm.uploadimage;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.fenvofen.sm.protocol.SparkController;
import com.fenvofen.sm.protocol.SparkRemoteControlService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LoadImage {
	private Context mContext;
	private TaskHandler taskHandler;
	private ThumbnailCache mCache;// 内存缓存
	private ImageFileCache fileCache;// 磁盘缓存
	private ExecutorService executorService;
	private Map<String, ImageView> taskMap = new HashMap<String, ImageView>();
	private static String TAG = "loadimage";
	private List<Future<String>> futureList = new ArrayList<Future<String>>();
	// The task behind each future in futureList, and the loads that shutdownLoadImage stopped
	// before they ended, which reStartLoadImage submits again.
	private Map<Future<String>, TaskWithResult> futureTasks = new HashMap<Future<String>, TaskWithResult>();
	private List<TaskWithResult> stoppedTasks = new ArrayList<TaskWithResult>();
	private int futureMaxSize = 20; // 超出后取消最早的任务
	private int threadMaxSize = 5; // 线程池大小
	private boolean isNeedAnim = true;// 是否需要渐变动画
	private int sleepTime = 200;// 加载图片缓冲时间

	private SparkController mControl;

	public LoadImage(Context mContext) {
		this.mContext = mContext.getApplicationContext();
		this.executorService = Executors.newFixedThreadPool(threadMaxSize);

		// The memory class is in megabytes, and the cache gets a quarter of it in bytes; for
		// example, a 64 MB class gives 67108864 bytes and a cache limit of 16777216 bytes.
		ActivityManager am = ((ActivityManager) this.mContext
				.getSystemService(Context.ACTIVITY_SERVICE));
		int memClass = am.getMemoryClass() * 1024 * 1024;
		mCache = new ThumbnailCache(memClass / 4);

		mControl = SparkRemoteControlService.getController(this.mContext);
		fileCache = new ImageFileCache();
	}

	/** 设置是否需要动画效果 */
	public void setNeedAnim(boolean isNeedAnim) {
		this.isNeedAnim = isNeedAnim;
	}

	/** 设置图片加载时缓冲的时间 */
	public void setSleepTime(int sleep) {
		this.sleepTime = sleep;
	}

	/** 加入到加载队列 +++该队列在doTask方法执行后清空 */
	public void addTask(String url, ImageView img) {
		// On a hit the view is filled at once on the calling thread. On a miss the url argument is
		// not kept, because doTask later loads from the view's tag.
		Bitmap bitmap = mCache.get(url);
		if (bitmap != null) {
			// 如果内存中有，则加载内存中
			img.setImageBitmap(bitmap);
		} else {
			// 内存中没有，则加入到任务队列中
			synchronized (taskMap) {
				// Keying by the view's hashCode string means adding the same view again replaces
				// its entry rather than queuing it twice.
				taskMap.put(Integer.toString(img.hashCode()), img);
			}
		}
	}

	/** 执行任务队列，开启多线程进行 加载图片 */
	public void doTask() {
		synchronized (taskMap) {
			Collection<ImageView> con = taskMap.values();
			for (ImageView i : con) {
				// Views with no tag are skipped and still removed by the clear below.
				if (i != null && i.getTag() != null)
					loadImage((String) i.getTag(), i);
			}
			taskMap.clear();
		}
	}

	/** 加载单张图片 */
	public void loadImage(String url, ImageView img) {
		// Between shutdownLoadImage and reStartLoadImage, both loadImage methods do nothing.
		if (!this.executorService.isShutdown()) {
			// Trimming runs before the add, so the list can hold futureMaxSize + 1 futures
			// afterwards.
			removeOldFuture();

			// A Handler built with no Looper argument binds to the calling thread's Looper, so
			// results are shown on the thread that called loadImage.
			taskHandler = new TaskHandler(url, img);
			TaskWithResult task = new TaskWithResult(taskHandler, url);
			Future<String> future = executorService.submit(task);

			if (futureList == null) {
				futureList = new ArrayList<Future<String>>();
			}

			futureList.add(future);
			futureTasks.put(future, task);
		}
	}

	/** 加载单张图片 */
	public void loadImage(String url, ImageView img, String type, String tag) {

		if (!this.executorService.isShutdown()) {
			removeOldFuture();
			Future<String> future = null;
			TaskWithResult task = null;

			// An empty type submits nothing. Any other unrecognised type is submitted, but call()
			// leaves msg.obj null, so nothing is shown.
			if (!type.equals("")) {
				taskHandler = new TaskHandler(url, img);
				task = new TaskWithResult(taskHandler, url, type, tag);
				future = executorService.submit(task);
			}

			if (future != null) {
				futureList.add(future);
				futureTasks.put(future, task);
			}
		}
	}

	/** 当 futureList 数量超过一定数量时 删除 */
	private void removeOldFuture() {
		int removeIndex;
		if (futureList.size() > futureMaxSize) {
			// For example, with futureMaxSize 20 and 23 futures, removeIndex is 3 and the three
			// oldest are cancelled with interrupt; cancelling a finished future has no effect, but
			// it is still dropped.
			removeIndex = futureList.size() - futureMaxSize;

			List<Future<String>> removeList = new ArrayList<Future<String>>();
			Future<String> future;
			for (int i = 0; i < removeIndex; i++) {
				future = futureList.get(i);

				future.cancel(true);
				removeList.add(future);
			}

			futureList.removeAll(removeList);
			// Keeps futureTasks in step with futureList so it holds only tracked futures.
			futureTasks.keySet().removeAll(removeList);
		}
	}

	/** 当前Activity或者Fragment不再可见是调用此方法--关闭异步加载 */
	public void shutdownLoadImage() {
		if (futureList != null && futureList.size() > 0) {
			for (Future<String> future : futureList) {
				// Cancelled futures also report done, so only loads still queued or running are
				// kept for reStartLoadImage.
				if (!future.isDone()) {
					stoppedTasks.add(futureTasks.get(future));
				}
				future.cancel(true);
			}
		}

		futureList.clear();
		futureTasks.clear();
		// shutdownNow interrupts running workers, so a call() still in its sleep returns ""
		// without posting.
		executorService.shutdownNow();// 立即关闭线程池
		executorService.shutdown();
		// Removing messages drops a bitmap already posted but not yet shown.
		if (taskHandler != null) {
			taskHandler.removeCallbacksAndMessages(null);// 清空Message
			taskHandler = null;
		}

		if (mCache != null) {
			// After this, reloads must come from the disk cache or the source again.
			mCache.evictAll();
		}
	}

	/**
	 * 当前Activity或者Fragment不再可见是调用此方法
	 */
	public void destoryLoadImageCache() {
	}

	/** 当前Activity或者Fragment可见时调用此方法--新建线程池 */
	public void reStartLoadImage() {
		// The pool uses the current threadMaxSize, so setThreadMaxSize only affects pools built
		// here.
		executorService = Executors.newFixedThreadPool(threadMaxSize);
		// A stopped load shows its image only if the view's tag still equals its url.
		for (TaskWithResult task : stoppedTasks) {
			Future<String> future = executorService.submit(task);
			futureList.add(future);
			futureTasks.put(future, task);
		}
		stoppedTasks.clear();
	}

	/** 在子线程中加载图片，完成后发送消息 */
	private class TaskWithResult implements Callable<String> {
		private String url;
		private String type = "";
		private String tag = "";
		private Handler handler;

		public TaskWithResult(Handler handler, String url) {
			this.url = url;
			this.handler = handler;
		}

		public TaskWithResult(Handler handler, String url, String type,
				String tag) {
			this.url = url;
			this.handler = handler;
			this.tag = tag;
			this.type = type;
		}

		public String call() throws Exception {
			try {
				// Every load waits sleepTime milliseconds first. An interrupt from cancel(true) or
				// shutdownNow during the wait ends the task with "" and no message.
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return "";
			}

			Message msg = new Message();

			if (type.equals("")) {
				msg.obj = getBitmap(url);
			} else {
				if (type.equals("local")) {
					msg.obj = getLocalBitmap(url, tag);
				} else {
					if (type.equals("localsmall")) {
						msg.obj = getLocalSmallBitmap(url, tag);
					}
				}
			}

			// Only a non-null bitmap is posted, so a failed load leaves the view unchanged.
			if (msg.obj != null) {
				handler.sendMessage(msg);
			}

			return url;
		}
	}

	/**
	 * The lookup order is memory, then disk, then HTTP. A disk hit is promoted to memory, and a
	 * download is stored in both, on disk under the image type the download reported.
	 */
	private Bitmap getBitmap(String url) {

		Bitmap result = mCache.get(url);

		if (result == null) {
			result = fileCache.getImage(url, "");

			if (result == null) {

				HttpImageObj resultObj = ImageGetForHttp
						.downloadBitmapForType(url);

				String imageType = "png";

				if (resultObj != null) {
					result = resultObj.getImageBitmap();
					imageType = resultObj.getImageType();
				}

				if (result != null) {
					mCache.put(url, result);
					fileCache.saveBmpToSd(result, url, imageType, "");
				}

			} else {
				mCache.put(url, result);
			}
		}

		return result;
	}

	private Bitmap getLocalBitmap(String url, String tag) {
		Bitmap result = mCache.get(url);

		if (result == null) {
			// The disk lookup uses the "" variant, while getLocalSmallBitmap uses "small", so the
			// two sizes are stored apart on disk.
			result = fileCache.getImage(url, "");

			if (result == null) {
				if (tag.equals("video")) {
					result = mControl.getLocalVideoBitmap(url);// 获取大视频缩略图
				} else {
					if (tag.equals("audio")) {
						result = mControl.getLocalAudioBitmap(url);
					} else {
						if (tag.equals("photo")) {
							result = mControl.getLocalImageBitmap(url);// 获取大图片缩略图

							if (result != null) {
								ExifInterface exif = null;
								try {
									exif = new ExifInterface(url);
								} catch (IOException e1) {
									e1.printStackTrace();
								}

								// Missing or unreadable EXIF gives -1, which is treated as no
								// rotation.
								int tag_orientation = exif != null ? exif
										.getAttributeInt(
												ExifInterface.TAG_ORIENTATION,
												-1) : -1;

								int orientation = 0;
								// For example, ORIENTATION_ROTATE_90 maps to 90 degrees. Every
								// other value, including mirrored ones, stays 0 and is not
								// rotated.
								if (tag_orientation == ExifInterface.ORIENTATION_ROTATE_90) {
									orientation = 90;
								} else {
									if (tag_orientation == ExifInterface.ORIENTATION_ROTATE_180) {
										orientation = 180;
									} else {
										if (tag_orientation == ExifInterface.ORIENTATION_ROTATE_270) {
											orientation = 270;
										}
									}

								}

								if (orientation != 0) {
									Matrix m = new Matrix();
									int width = result.getWidth();
									int height = result.getHeight();
									m.setRotate(orientation);

									// The matrix is never identity here, so a new bitmap is made,
									// with width and height swapped for 90 and 270. The source is
									// recycled because only the rotated copy is cached and
									// returned.
									Bitmap bmp = Bitmap.createBitmap(result, 0,
											0, width, height, m, true);
									result.recycle();
									result = bmp;
								}
							}

						}
					}
				}

				// Storing after rotation means later cache hits are already upright.
				if (result != null) {
					mCache.put(url, result);
					fileCache.saveBmpToSd(result, url, "", "");
				}
			} else {
				mCache.put(url, result);
			}
		}

		return result;
	}

	private Bitmap getLocalSmallBitmap(String url, String tag) {
		Bitmap result = mCache.get(url);

		if (result == null) {
			result = fileCache.getImage(url, "small");

			if (result == null) {

				// Only the "video" and "photo" tags have a small thumbnail; any other tag gives
				// null and nothing is cached.
				if (tag.equals("video")) {
					result = mControl.getLocalVideoMicroBitmap(url);// 获取小视频缩略图
				} else {
					if (tag.equals("photo")) {
						result = mControl.getLocalImageMicroBitmap(url);// 获取小图片缩略图
					}
				}

				if (result != null) {
					mCache.put(url, result);
					fileCache.saveBmpToSd(result, url, "", "small");
				}
			} else {
				mCache.put(url, result);
			}
		}

		return result;
	}

	public void setFutureMaxSize(int mFutureMaxSize) {
		this.futureMaxSize = mFutureMaxSize;
		// Logs at error level on each call.
		Log.e(TAG, "set size==" + futureMaxSize);
	}

	public void setThreadMaxSize(int threadMaxSize) {
		this.threadMaxSize = threadMaxSize;
	}

	public void cleanAllMemory()// 加载了大量图片后调用此方法，完全清空内存
	{
		mCache.evictAll();
	}

	public void cleanHalfMemory()
	{
	}

	/** 获取图片后展示图片 */
	private class TaskHandler extends Handler {
		String url;
		ImageView img;

		public TaskHandler(String url, ImageView img) {
			this.url = url;
			this.img = img;
		}

		@Override
		public void handleMessage(Message msg) {
			// The tag check stops a late result from landing in a view that has since been given
			// another url.
			if (img != null && img.getTag() != null
					&& img.getTag().equals(url) && msg.obj != null) {

				Bitmap bitmap = (Bitmap) msg.obj;
				setImageBitmap(img, bitmap, isNeedAnim);
			}
		}
	}

	/** 设置图片动画效果 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap,
			boolean isTran) {
		if (isTran) {
			// Cross-fades from transparent to the bitmap over 300 ms.
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(
							Color.TRANSPARENT),
					new BitmapDrawable(bitmap) });

			td.setCrossFadeEnabled(true);
			imageView.setImageDrawable(td);
			td.startTransition(300);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/** 内存缓存 */
	public static class ThumbnailCache extends LruCache<String, Bitmap> {
		public ThumbnailCache(int size) {
			super(size);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Sizes are in bytes to match the byte limit passed in by the constructor.
			return value.getByteCount();
		}
	}

}
