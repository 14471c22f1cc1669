package com.evnotec.yqbsdk.http;

/**
 * The game's callback for a request's result, called on the main thread.
 */
public interface RequestListener {

	public void onSuccess(String result);

	public void onFail(int errCode, String errMsg);
}
