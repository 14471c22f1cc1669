/*
 * Entry object bound to one activity context that forwards exchange, balance, dynamic-argument and
 * open calls to RequestManager and WebManager. Each call is dropped silently when SDKManager.init
 * is false or destroy() has run. onYqbClose, called from YqbActivity.onDestroy, starts YqbService,
 * resets SDKManager's shared balance and SDK reference, and tells the listener unless destroyed.
 */
package com.evnotec.yqbsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.http.RequestListener;

public class YqbSDK {

	private Context context;

	private WebManager webManager;

	private RequestManager requestManager;

	/**
	 * Starts as a default listener, so getYqbListener never returns null.
	 */
	private YqbListener yqbListener = new DefaultYqbListener();

	private boolean destroy;

	public YqbSDK(Activity activity) {
		context = activity;

		webManager = new WebManager(this);
		requestManager = new RequestManager(this);
	}

	Context getContext() {
		return context;
	}

	public YqbListener getYqbListener() {
		return yqbListener;
	}

	/**
	 * 
	 * @param listener
	 *            为null 不起作用
	 */
	public void setYqbListener(YqbListener listener) {
		if (listener != null) {
			yqbListener = listener;
		}
	}

	public void exchange(String itemID) {
		// Exchanges a single item with the default type.
		exchange(itemID, 1, RequestManager.ExchgType.DEFAULT);
	}

	public void exchange(String itemID, int exchgNum) {
		exchange(itemID, exchgNum, RequestManager.ExchgType.DEFAULT);
	}

	protected void exchange(String itemID, int exchgNum, RequestManager.ExchgType exchgType) {
		if (!SDKManager.init || destroy) {
			return;
		}
		requestManager.exchange(itemID, exchgNum, exchgType);
	}

	public void getYqbBalance(RequestListener listener) {
		if (!SDKManager.init || destroy || listener == null) {
			return;
		}
		requestManager.getYqbBalance(listener);
	}

	public void getDynamicArg(String method, RequestListener listener) {
		if (!SDKManager.init || destroy || listener == null) {
			return;
		}
		requestManager.getDynamicArg(method, listener);
	}

	public void open() {
		if (!SDKManager.init || destroy) {
			return;
		}
		OpenInfo openInfo = new OpenInfo();
		webManager.openWeb(openInfo);
	}

	protected void open(OpenInfo openInfo) {
		if (!SDKManager.init || destroy) {
			return;
		}
		webManager.openWeb(openInfo);
	}

	void onYqbClose(int methodID) {
		Intent intent = new Intent(context, YqbService.class);
		context.startService(intent);

		// -1 marks the balance unknown, so YqbActivity.onEntered skips refreshAmount.
		SDKManager.yqbBalance = -1;
		SDKManager.openSDK = null;
		if (!destroy) {
			yqbListener.onYqbClose(methodID);
		}
	}

	public void destroy() {
		webManager.destroy();
		requestManager.destroy();
		// After this every forwarding method returns at once; the instance can't be revived.
		destroy = true;
	}
}
