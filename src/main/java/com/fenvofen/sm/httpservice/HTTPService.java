/*
 * Android service that owns the local WebServer and an HttpDownload instance. onCreate starts the
 * server's pooled handlers and then its accept thread, then schedules a watchdog that replaces the
 * downloader whenever HttpDownload.needRestart is set. onDestroy cancels the watchdog and stops
 * downloading. Bound clients get the service object itself through HttpServiceBinder.
 */
package com.fenvofen.sm.httpservice;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fenvofen.sm.httpserver.WebServer;
import com.fenvofen.sm.util.HttpDownload;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that runs the local WebServer and keeps an HttpDownload instance.
 */
public class HTTPService extends Service {

	private static final String TAG = "HTTPService";

	private WebServer server = null;

	private HttpServiceBinder httpBinder = new HttpServiceBinder();
	private HttpDownload httpDownloader;

	Timer timer;

	public class HttpServiceBinder extends Binder {

		/**
		 * Publicly available method to return a reference to this service
		 * 
		 * @return the current HTTPService
		 */
		public HTTPService getService() {
			return HTTPService.this;
		}
	}

	@Override
	public void onCreate() {
		Log.w(TAG, "onCreate");
		super.onCreate();
		server = new WebServer(this);
		// Pooled handler threads start first, so sockets queued by the accept loop have consumers.
		server.setUpHandlers();
		server.startThread();

		httpDownloader = new HttpDownload();
		HttpDownload.needRestart = false;
		// Runs every 10 seconds after a 10-second delay. A restart stops the downloader,
		// interrupts each pooled thread and waits up to 10 seconds for each, then clears the pool
		// and the flag before building a fresh HttpDownload.
		TimerTask monitor = new TimerTask() {
			public void run() {
				if (HttpDownload.needRestart) {
					Log.i("==>", "Restarting DownloadThread...");
					httpDownloader.stopDownload();
					Thread worker = null;
					for (Thread t : HttpDownload.threadPool) {
						worker = t;
						worker.interrupt();
						try {
							worker.join(10000);
						} catch (InterruptedException e) {
							// ignore
						}
					}

					HttpDownload.threadPool.clear();
					HttpDownload.needRestart = false;
					httpDownloader = new HttpDownload();
				}
			}
		};
		timer = new Timer("DownloadThread Monitor");
		timer.schedule(monitor, 10000, 10000);
	}

	@Override
	public void onDestroy() {
		Log.w(TAG, "onDestroy");
		timer.cancel();
		httpDownloader.stopDownload();
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return httpBinder;
	}
}
