package com.evnotec.yqbsdk;

/**
 * The wall page's bridge, reached by its script through the name "webView".
 */
public interface IJSCallback {

	void onEntered();

	void back();

	void jump();

	void adType(int type);

	void closeVideo();

	void exchange(String uid, String itemID, String exchgNum);

	void exchangeEstimate();

	void startDownload(String url, String fileName);
}
