/*
 * Moves request callbacks, which AsyncPostTask calls from a worker thread, onto the thread whose
 * Looper built the handler. onStart, onSuccess and onFailure post messages 0, 1 and 2.
 * handleMessage turns them into handleStart, handleSuccess and handleFail on that thread.
 */
package com.evnotec.yqbsdk.http;

import android.os.Handler;
import android.os.Message;

public abstract class AsyncHttpResponseHandler implements
		ResponseHandlerInterface {

	/**
	 * Built with no Looper argument, so it binds to the constructing thread's Looper; creating a
	 * subclass on a thread without a Looper throws.
	 */
	private Handler handler = new ResponderHandler(this);// UI Handler

	protected AsyncHttpResponseHandler() {

	}

	@Override
	public void onStart() {
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onSuccess(String response) {
		Message msg = handler.obtainMessage(1, response);
		msg.sendToTarget();
	}

	@Override
	public void onFailure(Exception e) {
		Message msg = handler.obtainMessage(2, e);
		msg.sendToTarget();
	}

	/**
	 * 处理返回结果
	 * 
	 * @param msg
	 */
	private void handleMessage(Message msg) {
		// Messages reach one handler in the order they were posted, so the start message from post
		// is handled before the result.
		switch (msg.what) {
		case 0:
			handleStart();
			break;
		case 1:
			handleSuccess((String) msg.obj);
			break;
		case 2:
			handleFail((Exception) msg.obj);
			break;
		}
	}

	protected abstract void handleStart();
	protected abstract void handleSuccess(String response);
	protected abstract void handleFail(Exception error);

	private static class ResponderHandler extends Handler {
		private final AsyncHttpResponseHandler mResponder;

		ResponderHandler(AsyncHttpResponseHandler mResponder) {
			this.mResponder = mResponder;
		}

		@Override
		public void handleMessage(Message msg) {
			mResponder.handleMessage(msg);
		}
	}
}
