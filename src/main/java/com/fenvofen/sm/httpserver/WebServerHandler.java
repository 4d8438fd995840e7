package com.fenvofen.sm.httpserver;

import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

public class WebServerHandler implements Runnable {

	private static final String TAG = "WebServerHandler";
	/**
	 * Pool of sockets for use in the pooled server
	 */
	protected static List<Socket> pool = new LinkedList<Socket>();

	/**
	 * Server that handles the pooled connections
	 */
	private WebServer mServer;

	public WebServerHandler(WebServer server) {
		mServer = server;
	}

	/**
	 * Waits on the pool in 3 s slices and takes the oldest socket. It serves the socket outside
	 * the lock so other workers can take the next one. An interrupt ends the worker.
	 */
	public void run() {
		while (true) {
			Socket connect = null;
			synchronized (pool) {
				// wait for entry in the connection pool
				while (pool.isEmpty()) {
					try {
						pool.wait(3000);
					} catch (InterruptedException e) {
						return;
					}
				}
				// get a connection and remove it from the pool
				connect = pool.remove(0);
			}
			mServer.handleServerRequest(connect);
		}
	}

	/**
	 * Appends at the tail, so sockets are served in arrival order. notifyAll wakes every waiting
	 * worker; the losers go back to waiting.
	 */
	public static void processRequest(Socket request) {
		synchronized (pool) {
			pool.add(pool.size(), request);
			pool.notifyAll();
		}
	}

}
