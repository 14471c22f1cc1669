package com.evnotec.yqbsdk;

/**
 * The page's application cache events, called by its script.
 */
public interface ApplicationCacheListener {

	void onchecking();

	void onnoupdate();

	void ondownloading();

	void onprogress();

	void oncached();

	void onupdateready();

	void onobselete();

	void onerror();
}
