/*
 * Turns a request to open the ad page into a chain of checks and prompts before the page is
 * launched. openWeb posts the request to a handler, and the handler runs checkNetwork. After an
 * optional confirm dialog on type-2 networks, getUrlInfo either returns a cached UrlInfo for
 * immediate use or starts an HTTP request. In that case ClickHandler parses the reply and calls
 * showTips itself. showTips chooses between a time-up notice, a welcome popup or opening directly,
 * and open launches YqbActivity or the browser. destroy dismisses the dialog and popup fields and
 * sets a flag that stops late HTTP callbacks from touching the UI.
 */
package com.evnotec.yqbsdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.evnotec.yqbsdk.custom.CustomDialog;
import com.evnotec.yqbsdk.custom.WaitView;
import com.evnotec.yqbsdk.custom.WelcomeWindow;
import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.dao.ShareInfo;
import com.evnotec.yqbsdk.dao.UrlInfo;
import com.evnotec.yqbsdk.dao.WelcomeInfo;
import com.evnotec.yqbsdk.http.AsyncHttpClient;
import com.evnotec.yqbsdk.http.ResponseHandlerInterface;
import com.evnotec.yqbsdk.util.Resources;
import com.evnotec.yqbsdk.util.Tools;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebManager {
	/**
	 * The only message code the handler acts on; any other code is ignored.
	 */
	private static final int MSG_OPEN = 0;

	private Context context;
	private YqbSDK yqbSDK;
	/**
	 * Set by destroy; ClickHandler checks it so a reply that arrives after teardown neither parses
	 * into new dialogs nor touches the wait view.
	 */
	private boolean destroy;

	/**
	 * Created on the first showDialog and reused until dismissDialog clears it.
	 */
	private WaitView waitView;
	/**
	 * Holds whichever confirm or time-up dialog is showing so destroy can dismiss it; the
	 * listeners reset it to null once the dialog closes.
	 */
	private CustomDialog customDialog;
	/**
	 * The welcome popup; it is cleared after either of its listeners opens the page.
	 */
	private WelcomeWindow popupWindow;

	protected WebManager(YqbSDK yqbSDK) {
		this.yqbSDK = yqbSDK;
		// open casts this context to Activity, so the SDK's context must be an Activity when the
		// in-app page path is taken.
		this.context = yqbSDK.getContext();
	}

	/** 执行URL任务 **/
	protected void openWeb(OpenInfo info) {
		// Posting rather than calling checkNetwork directly defers the work to the handler's
		// looper, so the dialogs are built there after this call returns.
		handler.obtainMessage(MSG_OPEN, info).sendToTarget();
	}

	/** Queue URL Task **/
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_OPEN:
				checkNetwork((OpenInfo) msg.obj);
				break;
			}
		}
	};

	/**
	 * On a type-2 network the user must confirm before the lookup runs; otherwise it runs at once.
	 * A null UrlInfo means a request was started and its ClickHandler will call showTips later, so
	 * nothing more happens here. The cache argument is the inverse of SDKManager.cached.
	 */
	@SuppressWarnings("deprecation")
	protected void checkNetwork(final OpenInfo openInfo) {
		// 判断当前网络
		boolean is3G = Tools.CheckNetwork(context) == 2;
		if (is3G) {
			int title = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips");
			int message = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_network_3g");
			int btnString0 = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm");
			int btnString1 = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_cancel");

			CustomDialog.Builder builder = new CustomDialog.Builder(context);

			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(btnString0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each click gets a new ClickHandler so the reply carries this request's
					// OpenInfo.
					UrlInfo urlInfo = getUrlInfo(new ClickHandler(WebManager.this, openInfo), context, !SDKManager.cached);
					if (urlInfo != null) {
						showTips(urlInfo, openInfo);
					}
					customDialog = null;
				}
			});

			builder.setNegativeButton(btnString1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					customDialog = null;
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					customDialog = null;
				}
			});

			customDialog = builder.create();
			customDialog.show();
		} else {
			UrlInfo urlInfo = getUrlInfo(new ClickHandler(this, openInfo), context, !SDKManager.cached);
			if (urlInfo != null) {
				showTips(urlInfo, openInfo);
			}
		}
	}

	/**
	 * In proactive mode with zero remaining ads, only a notice is shown and nothing opens. Any
	 * other case, e.g. proactive with remainAds 3 or any other mode, goes on to the welcome check.
	 */
	private void showTips(final UrlInfo urlInfo, final OpenInfo openInfo) {
		String mode = urlInfo.getMode();
		int remainAds = urlInfo.getRemainAds();
		// 主动广告
		if ("proactive".equals(mode) && remainAds == 0) {
			int title = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips");
			int message = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_timeup");
			int btnString = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm");

			CustomDialog.Builder builder = new CustomDialog.Builder(context);

			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(btnString, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					customDialog = null;
				}
			});
			customDialog = builder.create();
			customDialog.show();
		} else {
			WelcomeInfo welcomeInfo = new WelcomeInfo(context);
			boolean welcomeBox = welcomeInfo.isWelcomeBox();
			boolean welcomeHide = welcomeInfo.isWelcomeHide();
			// The welcome popup is skipped for banner opens and when the stored settings hide it.
			// Its close button and its positive button both lead to the same open call.
			if (welcomeBox && !welcomeHide && !openInfo.isBanner()) {
				popupWindow = new WelcomeWindow(context);
				popupWindow.setCloseListener(new View.OnClickListener() {
					public void onClick(View v) {
						open(urlInfo, openInfo);
						popupWindow = null;
					}
				});
				popupWindow.setPositiveListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						open(urlInfo, openInfo);
						popupWindow = null;
					}
				});
				popupWindow.show();
			} else {
				open(urlInfo, openInfo);
			}
		}
	}

	/**
	 * Sends a release request to YqbService first. It then clears SDKManager.cached, so the next
	 * checkNetwork passes cache=true to getUrlInfo.
	 */
	private void open(UrlInfo urlInfo, OpenInfo openInfo) {
		Intent serviceIntent = new Intent(context, YqbService.class);
		serviceIntent.putExtra("release", true);// 释放资源
		context.startService(serviceIntent);

		SDKManager.cached = false;
		// 如果SDK不能适配，直接用浏览器打开
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			Intent intent = new Intent(context, YqbActivity.class);
			intent.putExtra("openSecret", "com.evnotec.yqbsdk.YqbActivity");
			intent.putExtra("openInfo", openInfo);
			// Single-top reuses an existing YqbActivity at the top of the stack instead of
			// stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			((Activity) context).startActivity(intent);
			yqbSDK.getYqbListener().onYqbOpen();
			SDKManager.setOpenSDK(this.yqbSDK);
		} else {
			String paramsWithKey = urlInfo.buildUrlStr(context);
			Uri uri = Uri.parse(paramsWithKey);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * Returns the stored UrlInfo only when it matches the current gameid, userkey and appkey, has
	 * a URL and needs no reload. Otherwise it calls startUrlTask and returns null, and
	 * responseHandler delivers the result. The three SDKManager keys must be non-null because
	 * equals is called on them.
	 */
	protected static UrlInfo getUrlInfo(StandardResponseHandler responseHandler, Context context, boolean cache) {
		int networkType = Tools.CheckNetwork(context);
		boolean networkOn = networkType == 1 || networkType == 2;
		long currentTime = System.currentTimeMillis();
		String language = context.getString(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_language"));

		UrlInfo result = null;
		UrlInfo urlInfo = new UrlInfo(context);

		String gameid = SDKManager.gameid;
		String userkey = SDKManager.userkey;
		String appkey = SDKManager.appkey;

		if (gameid.equals(urlInfo.getGameid()) && userkey.equals(urlInfo.getUserkey()) && appkey.equals(urlInfo.getAppkey()) && urlInfo.getYqbUrl() != null) {
			// Reload when the cached entry is outdated and the network is available; otherwise use the cache
			if ((!"pasv".equals(urlInfo.getMode()) && cache || currentTime - urlInfo.getRefreshTime() >= 1000 * 60 * 60 * 24 || !language.equals(urlInfo.getLanguage())) && networkOn) {
				startUrlTask(responseHandler, context);
			} else {
				result = urlInfo;
				// Only the load time changes here; parseUrlInfo is what sets the refresh time, so
				// the 24-hour check keeps counting from the last server fetch.
				if (networkOn && cache) {
					result.setLoadTime(currentTime);
					result.save(context);
				}
			}
		} else {
			startUrlTask(responseHandler, context);
		}
		return result;
	}

	/**
	 * The four fields read with get* are required and throw JSONException before anything is
	 * saved. The share and welcome fields use opt* and fall back to empty strings or false.
	 * UrlInfo, ShareInfo and WelcomeInfo are each persisted, and the returned UrlInfo is what
	 * showTips receives.
	 */
	protected static UrlInfo parseUrlInfo(JSONObject resultObj, Context context) throws JSONException {
		JSONObject data = resultObj.getJSONObject("data");
		String yqbUrl = data.getString("yqbURL");
		boolean autoPlay = data.getBoolean("autoPlay");
		int remainAds = data.getInt("remainAds");
		String mode = data.getString("mode");
		UrlInfo info = new UrlInfo();
		info.setAppkey(SDKManager.appkey);
		info.setGameid(SDKManager.gameid);
		info.setUserkey(SDKManager.userkey);
		info.setYqbUrl(yqbUrl);
		info.setAutoPlay(autoPlay);
		info.setRemainAds(remainAds);
		info.setMode(mode);

		long currentTime = System.currentTimeMillis();
		info.setLoadTime(currentTime);
		// Both times are set to now, so getUrlInfo treats the new entry as fresh.
		info.setRefreshTime(currentTime);

		String deviceId = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			deviceId = tm.getDeviceId();
		}

		String macAddr = null;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			macAddr = wi.getMacAddress();
		}

		String serialNum = null;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			serialNum = Build.SERIAL;
		}

		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Joined with "|" in a fixed order; a source that is not available appears as the text
		// null, e.g. with no telephony service the string starts with "null|".
		String deviceID = deviceId + "|" + macAddr + "|" + serialNum + "|" + androidId;

		info.setDeviceID(deviceID);
		String language = context.getString(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_language"));
		info.setLanguage(language);
		info.save(context);

		String shareTitle = data.optString("shareTitle");
		String sharePic = data.optString("sharePic");
		String shareTxt = data.optString("shareTxt");

		ShareInfo shareInfo = new ShareInfo();
		shareInfo.setShareTitle(shareTitle);
		shareInfo.setShareTxt(shareTxt);
		shareInfo.setSharePic(sharePic);
		shareInfo.save(context);

		boolean welcomeBox = data.optBoolean("welcomeBox");
		String[] welcomeMsg = null;

		JSONArray ja = data.optJSONArray("welcomeMsg");
		// A missing array leaves welcomeMsg null; optString turns each entry into text.
		if (ja != null) {
			welcomeMsg = new String[ja.length()];
			for (int i = 0; i < ja.length(); i++) {
				welcomeMsg[i] = ja.optString(i);
			}
		}

		WelcomeInfo welcomeInfo = new WelcomeInfo();
		welcomeInfo.setWelcomeBox(welcomeBox);
		welcomeInfo.setWelcomeMsg(welcomeMsg);
		welcomeInfo.save(context);
		return info;
	}

	/**
	 * Posts the current SDK keys and language. The reply goes to responseHandler, which is a
	 * ClickHandler for WebManager's own calls.
	 */
	protected static void startUrlTask(ResponseHandlerInterface responseHandler, Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userkey", SDKManager.userkey);
		params.put("gameid", SDKManager.gameid);
		params.put("appkey", SDKManager.appkey);
		params.put("language", context.getString(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_language")));
		AsyncHttpClient.getInstance().safePost("http://api.sdk.example/2/goYQB2", params, responseHandler);
	}

	private void showDialog() {
		if (waitView == null) {
			waitView = new WaitView(context, false);
		}

		int strID = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_watting");
		waitView.showWaitPop(context.getString(strID));
	}

	private void dismissDialog() {
		if (waitView != null) {
			waitView.dismiss();
			waitView = null;
		}
	}

	/**
	 * Dismisses whatever UI is up and sets destroy, so pending ClickHandler callbacks stop short.
	 * The HTTP request itself is not cancelled here.
	 */
	protected void destroy() {
		dismissDialog();

		if (customDialog != null) {
			customDialog.dismiss();
		}

		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		destroy = true;
	}

	/**
	 * Holds the WebManager weakly so a pending request does not keep it alive; each callback does
	 * nothing once the manager is gone.
	 */
	private static class ClickHandler extends StandardResponseHandler {
		private WeakReference<WebManager> webManagerRef;
		private OpenInfo openInfo;

		private ClickHandler(WebManager webManager, OpenInfo info) {
			webManagerRef = new WeakReference<WebManager>(webManager);
			openInfo = info;
		}

		@Override
		protected void handleStart() {
			WebManager webManager = webManagerRef.get();
			if (webManager != null)
				webManager.showDialog();
		}

		@Override
		protected String parseResult(int retCode, JSONObject resultObj) throws JSONException {
			// Only retCode 1 is handled; any other code returns null without showing anything. The
			// parsed info goes straight to showTips.
			if (retCode == 1) {
				WebManager webManager = webManagerRef.get();
				if (webManager != null && !webManager.destroy) {
					UrlInfo urlInfo = parseUrlInfo(resultObj, webManager.context);
					webManager.showTips(urlInfo, openInfo);
				}
			}
			return null;
		}

		@Override
		protected void sendSuccess(String content) {
			WebManager webManager = webManagerRef.get();
			if (webManager != null && !webManager.destroy) {
				webManager.dismissDialog();
			}
		}

		@Override
		protected void sendFail(int statusCode, String info) {
			WebManager webManager = webManagerRef.get();
			if (webManager != null && !webManager.destroy) {
				webManager.dismissDialog();
				// Only this status code produces the no-network toast; any other failure just
				// closes the wait view.
				if (statusCode == -171000) {
					int strID = Resources.getResourceId(webManager.context, "string", "com_evnotec_yqbsdk_nonetwork");
					Toast.makeText(webManager.context, strID, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
