/*
 * Loads full-size images for a list of photo entries on one low-priority background thread and
 * keeps their encoded bytes in a cache keyed by item index. HTTP sources are downloaded with size
 * parameters appended; local files are decoded with subsampling, rotated by EXIF, scaled to the
 * view and re-encoded as JPEG. getBitmap records the viewed position and either decodes cached
 * bytes or queues a load, and each finished task caches its bytes, posts the index to the handler
 * and calls checkNextTask to prefetch the nearest uncached neighbour. sFutureMap is the in-flight
 * set shared by caller and worker, and while it is non-empty no prefetch starts. pause shuts the
 * executor down and resume must run before new tasks can be submitted.
 */
package com.fenvofen.sm.photo;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class BitmapReadHelper {
	private static String TAG = "BitmapReadHelper";
	/**
	 * In-flight tasks keyed by item index; readFileToCache skips any index already present, and
	 * checkNextTask starts nothing while any entry remains.
	 */
	private Map<Integer, Future<String>> sFutureMap = new ConcurrentHashMap<Integer, Future<String>>();
	/**
	 * Encoded image bytes keyed by item index, trimmed in saveCache once it holds more than
	 * MAX_CACHE entries.
	 */
	private Map<Integer, ByteArrayOutputStream> sCacheMap = new ConcurrentHashMap<Integer,ByteArrayOutputStream>();
	/**
	 * MAX_CACHE/2 = 5 is the window radius: prefetch tries offsets 0 to 4 around the position, and
	 * results more than 5 away are discarded or evicted.
	 */
	private static int MAX_CACHE = 10;
	/**
	 * A single worker, so loads run one at a time in submission order.
	 */
	private static int MAX_THREAD = 1;
	private static int BUF_SIZE = 65536;
	private ExecutorService executorService;
	private Handler mLoadHandler;
	private int mMsgWhat;

	private Context mContext;
	private int mMsgWhatThumb;
	private int mPosition;
	
	private BitmapReadHelper bitmapReadHelper = null;
	
	/**
	 * Query suffix for HTTP downloads, built by setWidthAndHeight.
	 */
	private String param = null;
	private int viewWidth = 1280;
	private int viewHeight = 720;
	/**
	 * Set by pause and cleared by resume; while set, checkNextTask starts no prefetch.
	 */
	private boolean bPause;
	
	private List<HashMap<String, Object>> mData;

	public BitmapReadHelper() {
		initThread();
	}
	
	private void initThread(){
		executorService = Executors.newFixedThreadPool(MAX_THREAD, new ThreadFactory(){

			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "photo-BitmapReadHelper-thread");
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			}
			
		});
	}


	/**
	 * Lazily creates a nested helper held by this instance, not a static one, so repeated calls on
	 * the same object return the same nested helper.
	 */
	public BitmapReadHelper GetBitmapReadHelper() {
		if (bitmapReadHelper == null)
			bitmapReadHelper = new BitmapReadHelper();
		return bitmapReadHelper;
	}
	
	/**
	 * Cached bytes and running tasks were produced for the old size, so both are dropped and
	 * cancelled; for 1280x720 the suffix becomes ?sample=0&width=1280&height=720&rotate=0, then
	 * prefetch restarts around mPosition.
	 */
	public void setWidthAndHeight(int viewWidth, int viewHeight){
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.param = "?sample=0&width=" + this.viewWidth + "&height=" + this.viewHeight + "&rotate=0";
		sCacheMap.clear();
		Iterator<?> iter = sFutureMap.entrySet().iterator();
		while (iter.hasNext()) {
            @SuppressWarnings("unchecked")
			Map.Entry<Integer, Future<String>> entry = (Map.Entry<Integer, Future<String>>) iter.next();
            int index = entry.getKey();
            Future<String> value = entry.getValue();
            if (value != null)
            	value.cancel(true);
            iter.remove();
		}
		checkNextTask();
	}

	public void setHander(Handler dirHandler, int msg) {
		this.mLoadHandler = dirHandler;
		this.mMsgWhat = msg;
	}

	public void setData(List<HashMap<String, Object>> data) {
		this.mData = data;
	}
	
	public void setContext(Context context){
		this.mContext = context;
	}
	
	/**
	 * Submits at most one load per call, alternating ahead then behind: with position 7 and items
	 * 6, 7 and 8 cached, offset 2 tries 9 first. Each finished task calls back here, so the chain
	 * continues until offsets 0 to 4 are cached.
	 */
	private void checkNextTask(){
		Log.d(TAG,"mPosition: " + mPosition + "sCacheMap: " + sCacheMap.size() +  " sFutureMap: " + sFutureMap.size());
		if(!sFutureMap.isEmpty() || bPause || mData == null || mData.size() == 0 || mPosition < 0)
			return;
		// prefetch the nearest uncached item around the current position
		for(int i=0;i<MAX_CACHE/2;i++){
			int idx = mPosition + i;
			if(idx <= mData.size()-1 && sCacheMap.get(idx) == null){
				readFileToCache(idx, (String)mData.get(idx).get("bigSrc"), false);
				return;
			}
			idx = mPosition - i;
			if(idx >= 0 && sCacheMap.get(idx) == null){
				readFileToCache(idx, (String)mData.get(idx).get("bigSrc"), false);
				return;
			}
		}
		return;
	}
	
	/**
	 * idx is the item to return; position is the viewed item that centres prefetch and eviction.
	 */
	public Bitmap getBitmap(int idx,int position) {
		Bitmap ret = null;
		mPosition = position;
		if (mData != null) {
			 ret = getFile(idx, (String) mData.get(idx).get("bigSrc"));
		}
		return ret;
	}
	
	public Bitmap getFileFromCache(int idx){
	    ByteArrayOutputStream cacheData = sCacheMap.get(idx);
		Bitmap bb = null;
		if(cacheData != null && cacheData.size() > 0){
			bb = BitmapFactory.decodeByteArray(cacheData.toByteArray(), 0,
				cacheData.size());
		}
		return bb;
	}
	
	/**
	 * On a cache hit the bytes are decoded and prefetch continues. On a miss every other in-flight
	 * task is cancelled so the single worker turns to idx, and null is returned; the bitmap
	 * arrives later through the handler message carrying idx.
	 */
	public Bitmap getFile(int idx, String url) {
		ByteArrayOutputStream cacheData = sCacheMap.get(idx);
		Bitmap bitmap = null;
		
	    if(cacheData != null && cacheData.size() > 0){
	    	BitmapFactory.Options options=new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inMutable = true;
            options.inPreferQualityOverSpeed = false;
            
	    	bitmap = BitmapFactory.decodeByteArray(cacheData.toByteArray(), 0, cacheData.size(), options);
	    	if (bitmap != null)
	    		bitmap.setHasAlpha(false);
	    	Log.i(TAG, "cacheData.size() = "+cacheData.size());
	    	checkNextTask();
	    }else{
	    	Iterator<?> iter = sFutureMap.entrySet().iterator();
	    	while (iter.hasNext()) {
	    		Map.Entry entry = (Map.Entry) iter.next();
	    		int index = (Integer)entry.getKey();
	    		if(index != idx){
	    			Future<String> value = (Future<String>) entry.getValue();
	    			if (value != null)
	    				value.cancel(true);
	    			iter.remove();
	    		}
	    	}
	    	readFileToCache(idx,url,true);
	    }	
		return bitmap;
	}
	
	/**
	 * Negative indices are clamped to 0, and an index already cached or in flight is not queued
	 * twice.
	 */
	private void readFileToCache(int idx, String url,boolean bThumb){
		if(idx <= 0)
			idx = 0;
		if(sCacheMap.get(idx) != null || sFutureMap.get(idx) != null)
		{
			return;
		}
		Callable<String> task = new TaskWithResult(url,idx,bThumb);
		Future<String> future = executorService.submit(task);
		sFutureMap.put(idx, future);
	}
	
	/**
	 * With mData null, checkNextTask no longer prefetches.
	 */
	public void clear(){
		sCacheMap.clear();
		sFutureMap.clear();
		mLoadHandler = null;
		mData = null;
	}
	
	public void resume(){
		bPause = false;
		if(executorService == null)
			initThread();
	}
	
	/**
	 * Waits at most 100 ms for the worker; the executor is set to null so resume builds a fresh
	 * one.
	 */
	public void pause(){
		try {
			bPause = true;
			sFutureMap.clear();
		    executorService.shutdown();
		    executorService.awaitTermination(100, TimeUnit.MILLISECONDS);
		    executorService = null;
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	public void destory(){
		pause();
		clear();
		bitmapReadHelper = null;
		System.gc();
	}

	/**
	 * Captures the view size at construction so saveCache can tell whether setWidthAndHeight ran
	 * while the task was working.
	 */
	private class TaskWithResult implements Callable<String> {
		private String url;
		private int idx = 0;
		private boolean bThumb = false;
		private int taskWidth = viewWidth;
		private int taskHeight = viewHeight;

		public TaskWithResult(String url,int idx,boolean bThumb) {
			this.url = url;
			this.idx = idx;
			this.bThumb = bThumb;
		}

		/**
		 * The 50 ms sleep lets a cancel(true) interrupt end the task before any network I/O. The
		 * future is removed before checkNextTask because a non-empty map blocks prefetch, and on
		 * failure it is also removed so the index can be requested again.
		 */
		private void downloadHttpFile() throws IOException {
			InputStream in = null;

			try {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					sFutureMap.remove(idx);
					e.printStackTrace();
					return;
				}
				byte[] buffer = new byte[BUF_SIZE];
				int size = 0;
				url = url.replace("\\", "");
				url = url + param;
				Log.d(TAG,"url: " + url);
				in = new java.net.URL(url).openStream();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

				while ((size = in.read(buffer))!=-1) {
					outputStream.write(buffer, 0, size);
				}
				in.close();
				outputStream.close();

				saveCache(outputStream);
				sFutureMap.remove(idx);
				sendMsg();
				checkNextTask();
			} catch (Exception e) {
				sFutureMap.remove(idx);
				e.printStackTrace();

			} finally {
				if (in != null)
					in.close();
			}
		}

		/**
		 * Results more than 5 from the position or made for an old size are reset and dropped.
		 * Eviction example: position 10 with 11 entries, index 3 is 7 away and is removed, while
		 * entries inside the window stay even if the count is still above 10.
		 */
		private void saveCache(ByteArrayOutputStream outputStream) {
			synchronized (sCacheMap) {
				Log.d(TAG," start sCacheMap SIZE: " + sCacheMap.size());
				if(Math.abs(idx-mPosition) > MAX_CACHE/2 || taskWidth != viewWidth || taskHeight != viewHeight){
					outputStream.reset();
				}else{
					ByteArrayOutputStream os = sCacheMap.get(idx);
					if(os != null)
						os.reset();
					sCacheMap.put(idx, outputStream);

					// evict entries too far from the current position
					if(sCacheMap.size() > MAX_CACHE){
						Iterator<?> iter = sCacheMap.entrySet().iterator();
						while (iter.hasNext()) {
				            @SuppressWarnings("unchecked")
							Map.Entry<Integer, ByteArrayOutputStream> entry = (Map.Entry<Integer, ByteArrayOutputStream>) iter.next();
				            int index = entry.getKey();
				            if(Math.abs(index-mPosition) > MAX_CACHE/2)
				            {
				            	ByteArrayOutputStream os1 = entry.getValue();
								if(os1 != null)
									os1.reset();
								iter.remove();
				            }
						}
						Log.d(TAG," end sCacheMap SIZE: " + sCacheMap.size());
						System.gc();
					}
				}
			}

		}

		/**
		 * Posts what = mMsgWhat with the Integer index as obj, only while the handler's looper
		 * thread is alive.
		 */
		private void sendMsg() {
            if (mLoadHandler.getLooper().getThread().isAlive()) {
                Message.obtain(mLoadHandler, mMsgWhat, idx)
                        .sendToTarget();
            }
		}
		
		/**
		 * Finds the MediaStore row whose DATA column equals url, fetches its MINI_KIND thumbnail,
		 * rotates it by the EXIF angle and posts it with mMsgWhatThumb and the index in the "idx"
		 * bundle key.
		 */
		private void getThumbnail(){
			String WHERE = MediaStore.Images.ImageColumns.DATA + "= ?";
			Cursor cs = mContext.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.ImageColumns._ID},
					WHERE,
					new String[]{url},
					null);
			if(cs != null && cs.moveToFirst()){
				int _ID = cs.getInt(cs.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				Bitmap bb = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),_ID,  MediaStore.Images.Thumbnails.MINI_KIND, null);
				int rotateAngle = 0;
	            try {
	                ExifInterface exifInterface = new ExifInterface(url);
	                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	                    rotateAngle = 90;
	                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
	                    rotateAngle = 180;
	                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	                    rotateAngle = 270;
	                }
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            
	            // The rotated copy replaces the original, which is recycled to free its pixels.
	            if(rotateAngle != 0 && bb != null){
	            	Matrix m = new Matrix();
	            	int  width = bb.getWidth();
	            	int  height = bb.getHeight();
	            	m.postRotate(rotateAngle);
	            	Bitmap temp = Bitmap.createBitmap(bb, 0, 0, width, height, m, true);
	            	bb.recycle();
	            	bb = temp;
	            }
	            if (mLoadHandler.getLooper().getThread().isAlive()) {
	                Message msg = Message.obtain(mLoadHandler, mMsgWhatThumb, bb);
	                Bundle bundle = new Bundle();
	                bundle.putInt("idx", idx);
	                msg.setData(bundle);
	                msg.sendToTarget();
	            }
			}
		}
		
		/**
		 * Sleeps 200 ms so cancellation can interrupt it, and gives up if the position has moved
		 * more than 5 items away.
		 */
		private void getLocalFile(){
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				sFutureMap.remove(idx);
				e.printStackTrace();
				return;
			}
			if(Math.abs(mPosition-idx) > MAX_CACHE/2)
			{
				sFutureMap.remove(idx);
				return;
			}
			int rotateAngle = 0;
			try {
                ExifInterface exifInterface = new ExifInterface(url);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotateAngle = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotateAngle = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotateAngle = 270;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
			// The first decode reads only the image bounds, which the sample size is derived from.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(url, options);
			
			// Uses integer division: a 4000x3000 file with a 1280x720 view takes the else branch,
			// max(4000/720, 3000/1280) = max(5, 2) = 5.
			if(viewWidth < viewHeight){
				options.inSampleSize = Math.max((int)Math.ceil(options.outWidth/viewWidth),
					    (int)Math.ceil(options.outHeight/viewHeight));
			}else{
				options.inSampleSize = Math.max((int)Math.ceil(options.outWidth/viewHeight),
					    (int)Math.ceil(options.outHeight/viewWidth));
			}
			
			// An image smaller than the view in both dimensions is decoded at full resolution.
			if(options.outWidth < viewWidth && options.outHeight < viewHeight){
				options.inSampleSize = 1;
			}
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
            options.inInputShareable = true;
            options.inMutable = true;
            options.inPreferQualityOverSpeed = false;
			
			Bitmap bb = BitmapFactory.decodeFile(url, options);
			// A failed decode frees the index without sending a message.
			if(bb == null){
				sFutureMap.remove(idx);
				return;
			}
			
			Matrix m = new Matrix();
        	int  width = bb.getWidth();
        	int  height = bb.getHeight();
        	Log.d(TAG," before bb.getWidth: " + bb.getWidth() + " getHeight: " + bb.getHeight());
        	m.postRotate(rotateAngle);
        	// Shrinks to fit but never enlarges: a decoded 800x600 bitmap in a 1280x720 view gives
        	// min(1.6, 1.2), clamped to 1.0.
        	float scale = Math.min(viewWidth*1.0f/width, viewHeight*1.0f/height);
        	if(scale > 1.0f)
        		scale = 1.0f;
        	if(scale <= 0.0f)
        		scale = 1.0f;
        	Log.d(TAG,"bb scale: " + scale);
        	m.postScale(scale, scale, viewWidth/2.0f, viewHeight/2.0f);
        	Bitmap temp = Bitmap.createBitmap(bb, 0, 0, width, height, m, true);
        	bb.recycle();
        	bb = temp;
        	Log.d(TAG,"bb.getWidth: " + bb.getWidth() + " getHeight: " + bb.getHeight());
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			
			// Quality 100 JPEG, so the cache holds re-encoded bytes rather than the original file.
			bb.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			bb.recycle();
			
			saveCache(stream);
			sendMsg();
			sFutureMap.remove(idx);
			checkNextTask();
		}

		/**
		 * Sources whose string starts with "http" are downloaded, and anything else is read as a
		 * local path; the result is always null.
		 */
		@Override
		public String call() throws Exception {
			if (url.startsWith("http")) {
				downloadHttpFile();
			} else {
				getLocalFile();
			}
			return null;
		}
	}

}
