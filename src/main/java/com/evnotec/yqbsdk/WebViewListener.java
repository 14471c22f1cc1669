/*
 * Bridges JavaScript calls from the page and WebView download callbacks to YqbActivity. Most page
 * events are forwarded as empty messages to the activity's jsHandler, so the activity acts on them
 * on its handler thread. adType and the exchange calls touch the activity directly, and the
 * cache-status methods only log. Both download entry points meet in one private method, which uses
 * the activity's downloader above API 10 and the browser otherwise.
 */
package com.evnotec.yqbsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;

import com.evnotec.yqbsdk.util.LogUtils;

/**
 * 监听WebView自定义的事件，和一些下载的事件
 */
public class WebViewListener implements DownloadListener, ApplicationCacheListener, IJSCallback {

	private YqbActivity activity;

	/**
	 * The cast means the activity passed in must be a YqbActivity; any other activity throws
	 * ClassCastException here.
	 */
	public WebViewListener(Activity activity) {
		this.activity = (YqbActivity) activity;
	}

	@JavascriptInterface
	public void onEntered() {
		activity.jsHandler.sendEmptyMessage(YqbActivity.MSG_ENTERED);
	}

	@JavascriptInterface
	public void back() {
		activity.jsHandler.sendEmptyMessage(YqbActivity.MSG_FINISH);
	}
	
	/**
	 * 跳转
	 */
	@JavascriptInterface
	public void jump() {
		activity.jsHandler.sendEmptyMessage(YqbActivity.MSG_VIEWDETAIL);
	}
	
	@JavascriptInterface
	public void adType(int type) {
		// Written directly from the JavaScript bridge thread rather than through jsHandler.
		activity.type = type;
	}
	
	/**
	 * 关闭视频
	 */
	@JavascriptInterface
	public void closeVideo() {
		activity.jsHandler.sendEmptyMessage(YqbActivity.MSG_CLOSEVIDEO); 
	}
	
	@JavascriptInterface
	public void exchange(String uid, String itemID, String exchgNum) {
		// Called on the bridge thread, not posted through jsHandler.
		activity.exchange(uid, itemID, exchgNum);
	}

	@JavascriptInterface
	public void exchangeEstimate() {
		LogUtils.d("exchangeEstimate");
		activity.exchangeEstimate();
	}
	
	@JavascriptInterface
	public void onchecking() {
		LogUtils.i("onchecking");
	}

	@JavascriptInterface
	public void onnoupdate() {
		LogUtils.i("onnoupdate");
	}

	@JavascriptInterface
	public void ondownloading() {
		LogUtils.i("ondownloading");
	}

	@JavascriptInterface
	public void onprogress() {
		LogUtils.i("onprogress");
	}

	@JavascriptInterface
	public void oncached() {
		LogUtils.i("oncached");
	}

	@JavascriptInterface
	public void onupdateready() {
		LogUtils.i("onupdateready");
	}

	@JavascriptInterface
	public void onobselete() {
		LogUtils.i("onobselete");
	}

	@JavascriptInterface
	public void onerror() {
		LogUtils.i("onerror");
	}

	/**
	 * 自定义的WebView事件
	 */
	@JavascriptInterface
	public void startDownload(String url, String fileName) {
		// Page-started downloads have a file name but no headers, so the shared method receives
		// nulls and a length of 0.
		onDownloadStart(url, fileName, null, null, null, 0L);
	}

	/**
	 * WebView 回调
	 */
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// Downloads the WebView starts itself have no file name, so null is passed in its place.
		onDownloadStart(url, null, userAgent, contentDisposition, mimetype, contentLength);
	}

	private void onDownloadStart(String url, String fileName, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		LogUtils.i("url:" + url);
		LogUtils.i("fileName:" + fileName);
		LogUtils.i("userAgent:" + userAgent);
		LogUtils.i("contentDisposition:" + contentDisposition);
		LogUtils.i("mimetype:" + mimetype);
		LogUtils.i("contentLength:" + contentLength);

		// Above API 10 the activity's downloader gets the URL and the file name, which may be
		// null; older versions hand the URL to the browser.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			activity.downloader.download(url, fileName);
		} else {
			Uri uri = Uri.parse(url);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
}
