package com.evnotec.yqbsdk.http;

/**
 * Handed to onFailure when no network is available.
 */
public class NetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkException() {
		super("network is unavailable");
	}
}
