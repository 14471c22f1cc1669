/*
 * Performs one POST through HttpUtils.doPost and reports the body to onSuccess or the IOException
 * to onFailure, holding the optional lock for the whole request.
 */
package com.evnotec.yqbsdk.http;

import com.evnotec.yqbsdk.util.HttpUtils;

import java.io.IOException;
import java.util.Map;

public class AsyncPostTask implements Runnable {

	private String url;
	private Map<String, String> params;
	private ResponseHandlerInterface responseHandler;
	private Object lock;

	public AsyncPostTask(String url, Map<String, String> params,
			ResponseHandlerInterface responseHandler) {
		this(url, params, responseHandler, null);
	}

	public AsyncPostTask(String url, Map<String, String> params,
			ResponseHandlerInterface responseHandler, Object lock) {
		this.url = url;
		this.params = params;
		this.responseHandler = responseHandler;
		this.lock = lock;
	}

	@Override
	public void run() {
		// Tasks sharing a lock run one after another, in no guaranteed order, because the lock is
		// held across the network call.
		if (lock != null) {
			synchronized (lock) {
				execute();
			}
		} else {
			execute();
		}
	}

	private void execute() {
		// Any exception other than IOException escapes to the executor thread, and no callback is
		// made.
		try {
			String result = HttpUtils.doPost(params, url);
			responseHandler.onSuccess(result);
		} catch (IOException e) {
			responseHandler.onFailure(e);
		}
	}

}
