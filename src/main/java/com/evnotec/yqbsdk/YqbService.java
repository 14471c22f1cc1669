/*
 * Preloads a web page in an off-screen WebView while Wi-Fi is up, so its App Cache and database
 * files fill the external cache directory, then tears the WebView down. A start intent with the
 * boolean extra "release" drops the WebView and clears cached; any other start intent calls
 * preload. A connectivity receiver registered in onCreate also preloads on Wi-Fi and releases on
 * mobile data. Page events and the page's App Cache callbacks into JSCallback each count as one
 * release event in updateReleaseState.
 */
package com.evnotec.yqbsdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnotec.yqbsdk.dao.UrlInfo;
import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.StorageUtils;
import com.evnotec.yqbsdk.util.Tools;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class YqbService extends Service {

	private BroadcastReceiver receiver;
	private WebView webView;
	private static final int MSG_RELEASE = 0;
	/**
	 * Created with the service on the main thread, so MSG_RELEASE moves JSCallback events, which
	 * WebView delivers off the UI thread, back to the thread that owns the WebView.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RELEASE:
				updateReleaseState();
				break;
			}
		}
	};
	
	/**
	 * Reset before each page load; the first release event sets it and the second one calls
	 * releaseWebView.
	 */
	private boolean releaseTag;
	/**
	 * True from the start of preload until a failure or releaseWebView clears it, and blocks
	 * overlapping preloads.
	 */
	private boolean loading;
	/**
	 * Set when the page reports a finished App Cache state and cleared only by a release intent,
	 * so later Wi-Fi events skip preloading.
	 */
	private boolean cached;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override  
    public void onCreate() {  
        super.onCreate();  
        receiver = new NetworkBroadcastReceiver();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));  
    }  
    
	@Override  
    public int onStartCommand(Intent intent, int flags, int startId) { 

		if(intent != null){
			boolean release = intent.getBooleanExtra("release", false);
			if(release){
				cached = false;
				releaseWebView();
			}else{
				preload();
			}
		}
		
		super.onStartCommand(intent, flags, startId);
		return START_NOT_STICKY;  
    }  
	
	protected void preload(){
		if(loading || cached){
			LogUtils.d("sdk is preloading or cached");
			return;
		}
		
		// 1 = wifi
		if(Tools.CheckNetwork(YqbService.this) != 1){
			LogUtils.d("only preload web when wifi is connected");
			return ;
		}
		// Set before the lookup, so a start intent or Wi-Fi event during the request returns at
		// the guard above.
		loading = true;
		UrlInfo urlInfo = WebManager.getUrlInfo(preloadHandler, YqbService.this, true);
		// On null, only preloadHandler.parseResult can start the page; loading stays true until
		// sendFail or a release clears it.
		if(urlInfo != null){
			preloadWebView(urlInfo);
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	protected void preloadWebView(UrlInfo urlInfo){
		SDKManager.cached = true;
		File file = StorageUtils.getExternalCacheDir(this);
		// Needs an external cache dir for the cache files and API 11 or later; otherwise loading
		// is reset so a later event can retry.
		if(file != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			LogUtils.d("service preload webview");
			
			final String cacheDir = file.getPath();
			webView = new WebView(this);
			WebSettings settings = webView.getSettings();
			settings.setAllowFileAccess(true);
			settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
			//设置支持App Cache
			settings.setAppCacheEnabled(true);
			//设置缓存大小
            settings.setAppCacheMaxSize(16*1024*1024L);
            //设置缓存路径
            settings.setAppCachePath(cacheDir);
            //设置支持Database 
            settings.setDatabaseEnabled(true);
            // App Cache and database files share cacheDir; the App Cache limit above,
            // 16*1024*1024, is 16777216 bytes.
            settings.setDatabasePath(cacheDir);
			
			webView.setWebViewClient(new WebViewClient(){
				public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
					super.doUpdateVisitedHistory(view, url, isReload);
				}
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					LogUtils.d("onReceivedError:" + errorCode + " " + description);
					updateReleaseState();
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
				public void onPageFinished(WebView view, String url) {
					LogUtils.d("onPageFinished");
					updateReleaseState();
					super.onPageFinished(view, url);
				}
			});
			
			webView.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onReachedMaxAppCacheSize(long requiredStorage,
						long quota, WebStorage.QuotaUpdater quotaUpdater) {
					LogUtils.d("requiredStorage:" + requiredStorage + " quota:" + quota);
					// Grants twice the size the cache asked for, e.g. 20 MB when it needs 10 MB.
					quotaUpdater.updateQuota(requiredStorage * 2);
				}
			});
			
			webView.addJavascriptInterface(new JSCallback(), "webView");
			
			String url = urlInfo.buildUrlStr(this);
			
			LogUtils.i("preload:" + url);
			
			releaseTag = false;
			webView.loadUrl(url);
		}else{
			LogUtils.d("environment is not appropriate for web cache");
			loading = false;
		}
		
	}
	
	// Releases the webview on the second call (page finished plus cache event)
	protected void updateReleaseState(){
		if(releaseTag){
			releaseWebView();
		}else{
			releaseTag = true;
		}
	}
	
	/**
	 * Does nothing when no WebView exists, so repeated events and onDestroy may all call it. The
	 * client is detached before about:blank loads so that load cannot re-enter updateReleaseState;
	 * clearCache(false) empties only the in-memory cache and keeps the files written to disk.
	 */
	protected void releaseWebView(){
		if(webView != null){
			LogUtils.d("service release webview");
			loading = false;
			webView.setWebViewClient(null);
			webView.loadUrl("about:blank");
			webView.clearCache(false);
			webView.clearHistory();
			webView.freeMemory();
			webView.destroy();
			webView = null;
		}
	}
	
	/**
	 * Only retcode 1 parses the URL info and starts the page; a failure clears loading, and the
	 * return value is always null.
	 */
	private StandardResponseHandler preloadHandler = new StandardResponseHandler(){

		@Override
		protected void sendFail(int errorCode, String errorMsg) {
			LogUtils.e(errorMsg);
			loading = false;
		}

		@Override
		protected String parseResult(int retcode, JSONObject result) throws JSONException {
			if(retcode == 1){
				UrlInfo urlInfo = WebManager.parseUrlInfo(result,YqbService.this);
				preloadWebView(urlInfo);
			}
			
			return null;
		}
		
	};
	
	/**
	 * noupdate, cached and updateready mark the content as cached; obsolete and error only count
	 * as a release event; checking and downloading only log, and progress does nothing.
	 */
	private class JSCallback implements ApplicationCacheListener{
		@JavascriptInterface
		public void onchecking(){
			LogUtils.i("onchecking");
		}
		
		@JavascriptInterface
		public void onnoupdate(){
			LogUtils.i("onnoupdate");
			cached = true;
			handler.sendEmptyMessage(MSG_RELEASE);
		}
		
		@JavascriptInterface
		public void ondownloading(){
			LogUtils.i("ondownloading");
		}
		
		@JavascriptInterface
		public void onprogress(){
			
		}
		
		@JavascriptInterface
		public void oncached(){
			LogUtils.i("oncached");
			cached = true;
			handler.sendEmptyMessage(MSG_RELEASE);
		}
		
		@JavascriptInterface
		public void onupdateready(){
			LogUtils.i("onupdateready");
			cached = true;
			handler.sendEmptyMessage(MSG_RELEASE);
		}
		
		@JavascriptInterface
		public void onobselete(){
			LogUtils.i("onobselete");
			handler.sendEmptyMessage(MSG_RELEASE);
		}
		
		@JavascriptInterface
		public void onerror(){
			LogUtils.i("onerror");
			handler.sendEmptyMessage(MSG_RELEASE);
		}
	}
	
	@Override  
    public void onDestroy() {  
        super.onDestroy();  
        releaseWebView();
        unregisterReceiver(receiver);  
        LogUtils.i("yqbservice ondestory");
    } 
	
	
	class NetworkBroadcastReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent) {
			if(!SDKManager.init){
				return ;
			}
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				// 1 = wifi, 2 = gprs
				int netType = Tools.CheckNetwork(context);
				if(netType == 1){
					LogUtils.i("wifi is connected");
					preload();
				}else if(netType == 2){
					LogUtils.i("gprs is connected");
					// Mobile data abandons an unfinished preload; cached is kept, so a finished
					// preload is not repeated when Wi-Fi returns.
					releaseWebView();
				}
			}
		}
	}
}
