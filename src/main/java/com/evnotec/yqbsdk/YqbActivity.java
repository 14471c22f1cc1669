/*
 * Shows the SDK's web page in a full-screen WebView and connects it with native code. onCreate
 * builds the page URL from UrlInfo only when the launching intent carries the expected
 * "openSecret" extra; otherwise it loads a blank page. Messages posted to jsHandler drive
 * onEntered, tip closing, detail mode and finishing. Native code answers the page by loading
 * javascript: URLs that call page functions inside try/catch. Exchange requests report to the page
 * and the SDK listener, and estimateState records the pre-check outcome that onDestroy turns into
 * the close type passed to the SDK.
 */
package com.evnotec.yqbsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnotec.yqbsdk.custom.WaitView;
import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.dao.ShareInfo;
import com.evnotec.yqbsdk.dao.UrlInfo;
import com.evnotec.yqbsdk.http.AsyncHttpClient;
import com.evnotec.yqbsdk.http.ImageLoadListener;
import com.evnotec.yqbsdk.util.DisplayUtil;
import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.Resources;
import com.evnotec.yqbsdk.util.StorageUtils;
import com.evnotec.yqbsdk.util.Tools;
import com.evnotec.yqbsdk.util.naming.Md5FileNameGenerator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YqbActivity extends Activity implements View.OnClickListener {

	/**
	 * Substrings of the stored share text that share() replaces with the exchange text; either
	 * language variant gets substituted.
	 */
	private static final String SHARE_MATCHPATTERN = "虚拟道具、金币";
	private static final String SHARE_MATCHPATTERN_EN = "virtual-items";

	private String url;
	private String gameid;
	private String appkey;

	private boolean autoPlay;
	/**
	 * True only when the intent extra equals this class's name; when false a blank page loads and
	 * onDestroy skips onYqbClose.
	 */
	private boolean valid;

	private RelativeLayout topLayout;
	private RelativeLayout reloadLayout;
	private RelativeLayout webLayout;
	private TextView loadText;
	private WebView webView;
	private WebChromClient webChromeClient;
	/**
	 * Resource ids of the reload, back and share buttons in that order, resolved by name at
	 * runtime, so onClick compares them with if/else.
	 */
	private int[] ids = new int[3];

	private static final String BLANK_URL = "about:blank";

	/**
	 * Set by MSG_VIEWDETAIL; while true, load errors keep the reload panel hidden and back reloads
	 * url instead of calling the page's back.
	 */
	protected boolean thirdPart;

	protected int type;

	private OpenInfo openInfo;

	/**
	 * Set first in onDestroy; onEntered and ExchangeHandler check it so late callbacks leave the
	 * torn-down WebView alone.
	 */
	private boolean destroyed;

	/**
	 * Starts INSUFFICIENT; EstimateHandler success moves it to SUFFICIENT, exchange() in auto-open
	 * mode moves it to FINISH, and onDestroy maps it to openType 2, 3 or 4.
	 */
	private State estimateState = State.INSUFFICIENT;

	/**
	 * While true, finish() asks the page to show closing tips instead of finishing; cleared by
	 * that first call or 15 s after onEntered.
	 */
	private boolean closeTip = true;

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			LogUtils.e("errorCode:" + errorCode + " description" + description);

			// Outside detail mode an error swaps the page for the reload panel so the reload
			// button can retry url.
			if (!thirdPart) {
				webLayout.setVisibility(View.GONE);
				reloadLayout.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.VISIBLE);
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		};

		public void onPageFinished(WebView view, String url) {
			LogUtils.i("pagefinished:" + url);
			loadText.setVisibility(View.INVISIBLE);
			// Banner scope is set only when the finished URL equals the start url exactly, so
			// later or redirected pages don't trigger it.
			if (openInfo.isBanner() && url.equals(YqbActivity.this.url)) {
				webView.loadUrl("javascript:try{setScopeAsBanner();}catch(e){}");
			}

			super.onPageFinished(view, url);
		};
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hardware acceleration flag is set only above GINGERBREAD_MR1, that is from API 11.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		// Must come before setContentView below; Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		valid = YqbActivity.class.getName().equals(intent.getStringExtra("openSecret"));
		if (valid) {
			openInfo = intent.getParcelableExtra("openInfo");
			// A missing extra falls back to a default OpenInfo, so later isBanner and isAutoOpen
			// calls need no null check.
			openInfo = (openInfo == null) ? new OpenInfo() : openInfo;

			UrlInfo urlInfo = new UrlInfo(this);
			url = urlInfo.buildUrlStr(this);
			autoPlay = urlInfo.isAutoPlay();
			gameid = urlInfo.getGameid();
			appkey = urlInfo.getAppkey();
		} else {
			openInfo = new OpenInfo();
			url = YqbActivity.BLANK_URL;
		}

		setContentView(Resources.getResourceId(this, "layout", "com_evnotec_yqbsdk_activity_webview"));
		ids[0] = Resources.getResourceId(this, "id", "btn_reload");
		ids[1] = Resources.getResourceId(this, "id", "btn_back");
		ids[2] = Resources.getResourceId(this, "id", "btn_share");

		((Button) findViewById(ids[0])).setOnClickListener(this);
		((ImageButton) findViewById(ids[1])).setOnClickListener(this);
		((ImageButton) findViewById(ids[2])).setOnClickListener(this);

		topLayout = (RelativeLayout) findViewById(Resources.getResourceId(this, "id", "layout_top"));
		reloadLayout = (RelativeLayout) findViewById(Resources.getResourceId(this, "id", "layout_relaod"));
		webLayout = (RelativeLayout) findViewById(Resources.getResourceId(this, "id", "layout_webView"));
		loadText = (TextView) findViewById(Resources.getResourceId(this, "id", "text_loading"));
		webView = (WebView) findViewById(Resources.getResourceId(this, "id", "webView"));

		WebSettings settings = webView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setJavaScriptEnabled(true);
		File externalCacheDir = StorageUtils.getExternalCacheDir(this);
		// Caching is enabled only when an external cache directory exists; the app cache is capped
		// at 1024*1024*16 = 16,777,216 bytes and shares that directory with the database.
		if (externalCacheDir != null) {
			String externalStoragePath = externalCacheDir.getPath();
			settings.setAppCacheEnabled(true);
			settings.setAppCacheMaxSize(1024 * 1024 * 16);
			settings.setAppCachePath(externalStoragePath);
			settings.setDomStorageEnabled(true);
			settings.setDatabaseEnabled(true);
			settings.setDatabasePath(externalStoragePath);
		}

		WebViewListener webViewListener = new WebViewListener(this);
		// The page reaches this object as window.webView, which the javascript: fallbacks call as
		// window.webView.back().
		webView.addJavascriptInterface(webViewListener, "webView");
		webChromeClient = new WebChromClient(webView, this);
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(webViewListener);
		webView.loadUrl(url);

		downloader = new Downloader(this);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Runs on MSG_ENTERED and pushes, in order, geolocation, optional auto play, the
	 * lack-of-balance tip and the balance, then shows the top bar and starts the 15 s closeTip
	 * timer.
	 */
	protected void onEntered() {
		if (destroyed) {
			return;
		}

		webView.loadUrl("javascript:try{getGeolocation();}catch(e){}");
		if (autoPlay && Tools.isNetworkAvailable(this)) {
			webView.loadUrl("javascript:try{gotoPlay();}catch(e){}");
		}

		if (openInfo.isLackTip()) {
			webView.loadUrl("javascript:try{yqbBalanceLackToOpenWebview();}catch(e){}");
		}

		int yqbBalance = SDKManager.yqbBalance;
		// SDKManager.yqbBalance is -1 when unknown, so only real values are sent, e.g. 250 becomes
		// refreshAmount(250).
		if (yqbBalance >= 0) {
			webView.loadUrl("javascript:try{refreshAmount(" + yqbBalance + ");}catch(e){}");
		}

		topLayout.setVisibility(View.VISIBLE);
		jsHandler.sendEmptyMessageDelayed(MSG_CLOSETIP, 1000 * 15);
	}

	/**
	 * Holds the activity weakly so a pending request doesn't keep it alive; it only updates
	 * estimateState.
	 */
	private static class EstimateHandler extends StandardResponseHandler {
		private WeakReference<YqbActivity> activityRef;

		public EstimateHandler(YqbActivity activity) {
			activityRef = new WeakReference<YqbActivity>(activity);
		}

		@Override
		protected String parseResult(int retcode, JSONObject json) throws JSONException {
			return null;
		}

		@Override
		protected void sendSuccess(String result) {
			YqbActivity activity = activityRef.get();
			if (activity != null) {
				activity.estimateState = State.SUFFICIENT;
			}
		}

		@Override
		protected void sendFail(int errorCode, String errorMsg) {
			YqbActivity activity = activityRef.get();
			if (activity != null) {
				// Only code 1003 sets INSUFFICIENT; any other failure leaves the state as it was.
				if (errorCode == 1003) {
					activity.estimateState = State.INSUFFICIENT;
				}
			}
		}

	}

	/**
	 * A pre-check request (estimate=1) sent only in auto-open mode while the state is
	 * INSUFFICIENT. The signature e is md5(userkey + mod + appkey); with userkey "abc", mod "1000"
	 * and appkey "k" that is md5("abc1000k").
	 */
	protected void exchangeEstimate() {
		if (openInfo.isAutoOpen() && estimateState == State.INSUFFICIENT) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("u", SDKManager.userkey);
			params.put("gameID", gameid);
			params.put("itemID", openInfo.getItemID());
			params.put("exchgNum", String.valueOf(openInfo.getExchgNum()));// 兑换数量

			String mod = String.valueOf(System.currentTimeMillis());// 系统时间
			params.put("mod", mod);
			params.put("e", Tools.md5(SDKManager.userkey + mod + appkey));

			params.put("iap", "1");
			params.put("sdk", "2");
			params.put("estimate", "1");

			params.put("locale", getString(Resources.getResourceId(this, "string",
					"com_evnotec_yqbsdk_language")));
			String requestUrl = openInfo.isBanner() ? "http://api.sdk.example/2/sdkBanrRemvr"
					: "http://api.sdk.example/2/sdkExchgr2";
			AsyncHttpClient.getInstance().post(requestUrl, params, new EstimateHandler(this));
		}
	}

	/**
	 * In auto-open mode the state becomes FINISH before the request, so onDestroy reports openType
	 * 4 whatever the response is. The post itself is issued on the UI thread.
	 */
	protected void exchange(String uid, String itemID, String exchgNum) {
		if (openInfo.isAutoOpen()) {
			estimateState = State.FINISH;
		}

		// Final so the Runnable below can capture it.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("u", uid);
		params.put("gameID", gameid);
		params.put("itemID", itemID);
		params.put("exchgNum", exchgNum);// 兑换数量

		String mod = String.valueOf(System.currentTimeMillis());// 系统时间
		params.put("mod", mod);
		params.put("e", Tools.md5(uid + mod + appkey));

		params.put("sdk", "2");
		params.put("locale", getString(Resources.getResourceId(this, "string",
				"com_evnotec_yqbsdk_language")));

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String requestUrl = openInfo.isBanner() ? "http://api.sdk.example/2/sdkBanrRemvr"
						: "http://api.sdk.example/2/sdkExchgr2";
				AsyncHttpClient.getInstance().post(requestUrl, params, new ExchangeHandler(YqbActivity.this));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		webView.onPause();
	}

	@Override
	public void finish() {
		// The fallback calls window.webView.back() when the page has no closeTips function.
		if (closeTip) {
			closeTip = false;
			webView.loadUrl("javascript:try{closeTips();}catch(e){window.webView.back();}");
		} else {
			super.finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The activity handles back itself only when webChromeClient.onBackPressed() returns true.
		// Detail mode reloads url and leaves that mode; otherwise the page's ios_back runs, with
		// the interface's back as fallback.
		if (webChromeClient.onBackPressed()) {
			if (thirdPart) {
				loadText.setVisibility(View.VISIBLE);
				webView.loadUrl(url);
				thirdPart = false;
			} else {
				webView.loadUrl("javascript:try{ios_back();}catch(e){window.webView.back();}");
			}
		}
	}

	protected Downloader downloader;

	/**
	 * Inner class because it reads the activity's webView; on every connectivity change it tells
	 * the page whether mobile data is in use.
	 */
	class NetworkBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// 2: mobile data connection
				if (Tools.CheckNetwork(context) == 2) {
					LogUtils.i("gprs is connected");
					webView.loadUrl("javascript:try{nonWifiMsg(1);}catch(e){}");
				} else {
					webView.loadUrl("javascript:try{nonWifiMsg(0);}catch(e){}");
				}
			}
		}
	}

	private NetworkBroadcastReceiver receiver = new NetworkBroadcastReceiver();

	/**
	 * For retcode 1 with a live activity, it stores share data, notifies the SDK listener and
	 * calls exchange_yes; sendFail calls exchange_no.
	 */
	private static class ExchangeHandler extends StandardResponseHandler {

		private WeakReference<YqbActivity> activityRef;

		private ExchangeHandler(YqbActivity activity) {
			activityRef = new WeakReference<YqbActivity>(activity);
		}

		@Override
		protected String parseResult(int retcode, JSONObject json) throws JSONException {
			if (retcode != 1) {
				return null;
			}
			YqbActivity activity = activityRef.get();
			if (activity != null && !activity.destroyed) {
				JSONObject dataObj = json.getJSONObject("data");
				String earnItemID = dataObj.optString("earnItemID");
				// optInt yields 0 for a missing field.
				int earnItemNum = dataObj.optInt("earnItemNum");
				int yqbBalance = dataObj.optInt("yqbBalance");
				ShareInfo shareInfo = new ShareInfo();
				// Banner mode stores the server's banner share fields; otherwise exchgTxt is count
				// plus name, e.g. 5 and "gem" give "5gem", later put into the share text.
				if (activity.openInfo.isBanner()) {
					String shareTitle = dataObj.optString("shareTitle");
					String sharePic = dataObj.optString("sharePic");
					String shareText = dataObj.optString("shareTxt");
					shareInfo.setShareTitle_banner(shareTitle);
					shareInfo.setShareTxt_banner(shareText);
					shareInfo.setSharePic_banner(sharePic);
				} else {
					String itemName = dataObj.optString("itemName");
					shareInfo.setExchgTxt(earnItemNum + itemName);
				}
				shareInfo.save(activity);

				YqbSDK yqbSDK = SDKManager.getOpenSDK();
				// getOpenSDK can return null, for instance after onYqbClose clears it; the
				// listener call is then skipped.
				if (yqbSDK != null) {
					YqbListener yqbListener = yqbSDK.getYqbListener();
					yqbListener.onExchangeSuccess(earnItemID, earnItemNum, yqbBalance);
				}
				// quote the server value so it stays a JS string literal
				activity.webView.loadUrl("javascript:try{exchange_yes(" + JSONObject.quote(earnItemID) + ", \""
						+ earnItemNum + "\");}catch(e){}");
			} else {
				LogUtils.d("activity has been released");
			}

			return null;
		}

		@Override
		protected void sendFail(int errorCode, String errorMsg) {
			YqbActivity activity = activityRef.get();
			if (activity != null && !activity.destroyed) {
				activity.webView.loadUrl("javascript:try{exchange_no();}catch(e){}");
			}
		}

	}

	/**
	 * Message codes handled by JSHandler; ShareListener's own handler reuses MSG_ENTERED.
	 */
	static final int MSG_ENTERED = 0;
	static final int MSG_CLOSEVIDEO = 1;
	static final int MSG_VIEWDETAIL = 2;
	static final int MSG_CLOSETIP = 3;
	static final int MSG_FINISH = 4;

	/**
	 * Static with a weak reference, so the 15 s delayed message can't hold a finished activity.
	 */
	static class JSHandler extends Handler {
		private WeakReference<YqbActivity> activityRef;

		public JSHandler(YqbActivity activity) {
			activityRef = new WeakReference<YqbActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			YqbActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case MSG_ENTERED:
					activity.onEntered();
					break;
				case MSG_CLOSEVIDEO:
					activity.webChromeClient.onHideCustomView();
					break;
				case MSG_CLOSETIP:
					activity.closeTip = false;
					break;
				case MSG_VIEWDETAIL:
					activity.thirdPart = true;
					activity.loadText.setVisibility(View.VISIBLE);
					break;
				case MSG_FINISH:
					activity.finish();
					break;
				default:
					break;
				}
			}
		}
	};

	protected JSHandler jsHandler = new JSHandler(this);

	@Override
	protected void onDestroy() {
		// The WebView is removed from its layout and its client cleared before loading the blank
		// page, so that load raises no page callbacks in this client.
		super.onDestroy();
		destroyed = true;
		jsHandler.removeMessages(MSG_CLOSETIP);
		downloader.onDestroy();
		unregisterReceiver(receiver);
		if (waitView != null) {
			waitView.dismiss();
		}

		webLayout.removeView(webView);
		webView.setWebViewClient(null);
		webView.loadUrl(YqbActivity.BLANK_URL);
		webView.clearCache(false);
		webView.clearHistory();
		webView.freeMemory();
		webView.destroy();

		// Close type reported only for valid launches: 1 when not auto-open, then 2 for
		// INSUFFICIENT, 3 for SUFFICIENT and 4 once an exchange was sent.
		int openType = 1;
		if (valid) {
			if (openInfo.isAutoOpen()) {
				if (estimateState == State.INSUFFICIENT) {
					openType = 2;
				} else if (estimateState == State.SUFFICIENT) {
					openType = 3;
				} else {
					openType = 4;
				}
			}
			YqbSDK yqbSDK = SDKManager.getOpenSDK();
			if (yqbSDK != null) {
				yqbSDK.onYqbClose(openType);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only in full screen with a second child in webLayout. That child is pinned right, 20 dp
		// from the top in landscape, otherwise a quarter of the longer side down, e.g. 720x1280
		// gives 320 px.
		if (webChromeClient.isFullScreen() && webLayout.getChildCount() > 1) {
			View view = webLayout.getChildAt(1);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);// 居右
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				params.topMargin = DisplayUtil.dip2px(this, 20);
			} else {
				int layoutWidth = webLayout.getWidth();
				int layoutHeight = webLayout.getHeight();
				params.topMargin = (layoutWidth > layoutHeight ? (layoutWidth / 4) : (layoutHeight / 4));
			}
			view.setLayoutParams(params);
		}

		super.onConfigurationChanged(newConfig);
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == ids[0]) {
			reloadLayout.setVisibility(View.GONE);
			loadText.setVisibility(View.VISIBLE);
			webLayout.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		} else if (v.getId() == ids[1]) {
			onBackPressed();
		} else if (v.getId() == ids[2]) {
			share();
		}
	}

	WaitView waitView;

	/**
	 * Appends ".jpg" to the MD5 name so the cached share image carries an image extension.
	 */
	private class ShareImageNameGenerator extends Md5FileNameGenerator {
		@Override
		public String generate(String imageUri) {
			return super.generate(imageUri) + ".jpg";
		}
	}

	/**
	 * Uses stored ShareInfo: banner mode falls back to string resources for a missing title or
	 * text; normal mode substitutes exchgTxt into the text. With a picture URL it shows a wait
	 * popup and loads the image; without one it shares text only.
	 */
	private void share() {
		ShareInfo shareInfo = new ShareInfo(this);
		String url, shareTitle, shareText;
		long downloadTime;
		if (openInfo.isBanner()) {
			shareTitle = shareInfo.getShareTitle_banner();
			if (shareTitle == null) {
				shareTitle = getString(Resources.getResourceId(this, "string",
						"com_evnotec_yqbsdk_banner_share_title"));
			}

			shareText = shareInfo.getShareTxt_banner();
			if (shareText == null) {
				shareText = getString(Resources.getResourceId(this, "string",
						"com_evnotec_yqbsdk_banner_share_text"));
			}

			url = shareInfo.getSharePic_banner();
			downloadTime = shareInfo.getDownloadTime_banner();
		} else {
			shareTitle = shareInfo.getShareTitle();

			shareText = shareInfo.getShareTxt();

			String exchgTxt = shareInfo.getExchgTxt();
			if (shareText != null && exchgTxt != null) {
				shareText = shareText.replace(YqbActivity.SHARE_MATCHPATTERN, exchgTxt).replace(
						YqbActivity.SHARE_MATCHPATTERN_EN, exchgTxt);
			}

			downloadTime = shareInfo.getDownloadTime();
			url = shareInfo.getSharePic();
		}

		if (url != null) {
			if (waitView == null) {
				waitView = new WaitView(this, false);
			}
			int waitText = Resources.getResourceId(YqbActivity.this, "string", "com_evnotec_yqbsdk_watting");
			waitView.showWaitPop(getString(waitText));

			// A fresh download is asked for when more than 86,400,000 ms (24 h) have passed since
			// the stored download time.
			AsyncHttpClient.getInstance().loadImage(url,
					new ShareListener(shareTitle, shareText, this, System.currentTimeMillis() - downloadTime > 86400000l),
					new ShareImageNameGenerator());
		} else {
			share(shareTitle, shareText, null);
		}
	}

	final void share(String shareTitle, String shareText, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (uri == null) {
			intent.setType("text/plain");
		} else {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}

		intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getResources().getString(Resources.getResourceId(this, "string",
				"com_evnotec_yqbsdk_share_title"))));
	}

	private enum State {
		INSUFFICIENT, SUFFICIENT, FINISH
	}

	/**
	 * Both load callbacks post MSG_ENTERED to a handler made on the thread that built this
	 * listener, so sharing and popup dismissal happen there. The image is attached only when the
	 * file exists.
	 */
	static class ShareListener implements ImageLoadListener {

		WeakReference<YqbActivity> activityRef;

		String shareTitle;
		String shareTxt;

		private Handler handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case MSG_ENTERED:
					YqbActivity activity = activityRef.get();
					if (activity != null) {
						File imagePath = (File) msg.obj;
						if (imagePath.exists()) {
							activity.share(shareTitle, shareTxt, Uri.fromFile(imagePath));
						} else {
							activity.share(shareTitle, shareTxt, null);
						}
						if (activity.waitView != null) {
							activity.waitView.dismiss();
						}
					}
					break;
				default:
					break;
				}
			}
		};

		private boolean download;

		@Override
		public boolean checkTaskFinished() {
			// Returns true when no fresh download is needed (download is false).
			return !download;
		}

		private ShareListener(String shareTitle, String shareTxt, YqbActivity activity, boolean download) {
			activityRef = new WeakReference<YqbActivity>(activity);
			this.shareTitle = shareTitle;
			this.shareTxt = shareTxt;
			this.download = download;
		}

		@Override
		public void onLoadFinished(File imgFile) {
			handler.obtainMessage(MSG_ENTERED, imgFile).sendToTarget();

			YqbActivity activity = activityRef.get();
			// Only an actual download refreshes the stored time, restarting the 24 h window.
			if (activity != null && download) {
				ShareInfo shareInfo = new ShareInfo();
				if (activity.openInfo.isBanner()) {
					shareInfo.setDownloadTime_banner(System.currentTimeMillis());
				} else {
					shareInfo.setDownloadTime(System.currentTimeMillis());
				}
				shareInfo.save(activity);
			}
		}

		@Override
		public void onLoadFailed(File imgFile) {
			handler.obtainMessage(MSG_ENTERED, imgFile).sendToTarget();
		}
	}

}
