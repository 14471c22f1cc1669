package com.evnotec.yqbsdk.http;

/**
 * post calls onStart on the caller's thread before queuing, then exactly one of onSuccess or
 * onFailure from a worker thread. Offline, only onFailure is called.
 */
public interface ResponseHandlerInterface {

	/**
	 * Fired when the request is started, override to handle in your own code
	 */
	public void onStart();

	/**
	 * Fired when a request returns successfully, override to handle in your own
	 * code
	 * 
	 * @param responseBody
	 *            the body of the HTTP response from the server
	 */
	public void onSuccess(String responseBody);

	/**
	 * Fired when a request fails, override to handle in your own code
	 * 
	 */
	public void onFailure(Exception error);

}
