/*
 * Runs HTTP POST requests and image loads on background thread pools from one shared client. post
 * checks connectivity, sends onStart on the caller's thread, and then queues an AsyncPostTask on
 * the cached pool. safePost adds a per-URL lock so that posts to one URL run one at a time.
 * loadImage queues an ImageLoader, which takes its lock from getFileLock and passes downloads to
 * the three-thread pool through submitImageTask.
 */
package com.evnotec.yqbsdk.http;

import android.content.Context;

import com.evnotec.yqbsdk.SDKManager;
import com.evnotec.yqbsdk.util.Tools;
import com.evnotec.yqbsdk.util.naming.FileNameGenerator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncHttpClient {

	private Map<String, Object> apiLock;
	private Map<String, Object> fileLock;
	private ExecutorService executor;
	private ExecutorService executorImage;
	/**
	 * volatile lets the double-checked creation in getInstance publish a fully built client to
	 * other threads.
	 */
	private static volatile AsyncHttpClient client;
	private Context context;

	private AsyncHttpClient() {
		apiLock = new HashMap<String, Object>();
		fileLock = new HashMap<String, Object>();
		executor = Executors.newCachedThreadPool();
		executorImage = Executors.newFixedThreadPool(3);
	}

	public static AsyncHttpClient getInstance() {
		if (client == null) {
			synchronized (AsyncHttpClient.class) {
				if (client == null) {
					client = new AsyncHttpClient();
				}
			}
		}
		return client;
	}

	public void safePost(String url, Map<String, String> params,
			ResponseHandlerInterface responseHandler) {
		this.post(url, params, responseHandler, this.getApiLock(url));
	}

	public void post(String url, Map<String, String> params,
			ResponseHandlerInterface responseHandler) {
		this.post(url, params, responseHandler, null);
	}

	public void post(String url, Map<String, String> params,
			ResponseHandlerInterface responseHandler, Object lock) {
		// The application context is fetched on first use and kept for all later calls.
		if (context == null) {
			context = SDKManager.getApplicationContext();
		}
		// Without a network the handler gets onFailure on the calling thread and never gets
		// onStart.
		if (Tools.isNetworkAvailable(context)) {
			responseHandler.onStart();
			AsyncPostTask task = null;
			if (lock == null) {
				task = new AsyncPostTask(url, params, responseHandler);
			} else {
				task = new AsyncPostTask(url, params, responseHandler, lock);
			}
			executor.execute(task);
		} else {
			responseHandler.onFailure(new NetworkException());
		}
	}

	public void loadImage(String url, ImageLoadListener listener) {
		this.loadImage(url, listener, null);
	}
	
	public void loadImage(String url, ImageLoadListener listener,
			FileNameGenerator fileNameGenerator) {
		if (context == null) {
			context = SDKManager.getApplicationContext();
		}
		ImageLoader imageloader;
		if (fileNameGenerator == null) {
			imageloader = new ImageLoader(context, url, listener);
		} else {
			imageloader = new ImageLoader(context, url, listener,
					fileNameGenerator);
		}
		executor.execute(imageloader);
	}

	/**
	 * Each key keeps one lock object for the life of the client, so two safePost calls to the same
	 * URL always share a lock.
	 */
	private Object getApiLock(String key) {
		Object lock = apiLock.get(key);
		if (lock == null) {
			lock = new Object();
			apiLock.put(key, lock);
		}
		return lock;
	}

	public Object getFileLock(String key) {
		Object lock = fileLock.get(key);
		if (lock == null) {
			lock = new Object();
			fileLock.put(key, lock);
		}
		return lock;
	}

	/**
	 * Downloads run here at most three at a time, while ImageLoader checks use the unbounded
	 * cached pool.
	 */
	public void submitImageTask(Runnable task) {
		executorImage.execute(task);
	}
}
