/*
 * Runs the SDK's exchange, balance and dynamic-argument requests and shows the matching wait view
 * and dialogs. The entry methods exchange, getYqbBalance and getDynamicArg only pack their
 * arguments into a Message for the handler, which then runs the matching *Async method on the
 * handler's thread. Those methods sign the request with SDKManager's static keys and post it
 * through AsyncHttpClient with a response handler subclass. The exchange handlers hold this
 * manager weakly and skip UI work once destroy() has run. An exchange answered with retcode 1008
 * triggers autoReg, whose success sends the same exchange again.
 */
package com.evnotec.yqbsdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evnotec.yqbsdk.custom.CustomDialog;
import com.evnotec.yqbsdk.custom.WaitView;
import com.evnotec.yqbsdk.dao.OpenInfo;
import com.evnotec.yqbsdk.dao.ShareInfo;
import com.evnotec.yqbsdk.http.AsyncHttpClient;
import com.evnotec.yqbsdk.http.RequestListener;
import com.evnotec.yqbsdk.util.DeviceUuidFactory;
import com.evnotec.yqbsdk.util.LogUtils;
import com.evnotec.yqbsdk.util.Resources;
import com.evnotec.yqbsdk.util.Tools;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * netwokr request, and ui response
 *
 */
public class RequestManager {
	
	//message type
	static private final int MSG_EXCHANGE = 0;
	static private final int MSG_GETYQBBALANCE = 1;
	static private final int MSG_GETDYNAMICARG = 2;

	
	private Context context;
	private WaitView waitView;
	/**
	 * Most recently shown modal dialog. Every button and cancel path of the dialogs built here
	 * sets it back to null, so destroy() only dismisses one still on screen. Building a new dialog
	 * replaces the reference to the previous one.
	 */
	private CustomDialog customDialog;
	private YqbSDK yqbSDK;
	/**
	 * Set by destroy(); the exchange handlers check it and then skip dialogs and listener
	 * callbacks.
	 */
	private boolean destroy;
	
	/**
	 * Created with the no-argument constructor, so it delivers on the looper of the thread that
	 * constructed this manager; each request is therefore sent from that thread, whatever thread
	 * called the entry method.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_EXCHANGE:{
					Bundle bundle = msg.getData();
					String itemID = bundle.getString("itemID");
					int exchgNum = bundle.getInt("exchgNum");
					String exchgTypeStr = bundle.getString("exchgType");
					// The type crosses the Bundle as its enum name, so valueOf reverses the
					// toString in exchange(), e.g. BANNER → "BANNER" → BANNER.
					ExchgType exchgType = ExchgType.valueOf(exchgTypeStr);
					exchangeAsync(itemID, exchgNum, exchgType);
					break;
				}	
				case MSG_GETYQBBALANCE:
					// The listener is carried as msg.obj, which holds any object, while plain
					// values go in the message data.
					getYqbBalanceAsync((RequestListener) msg.obj);
					break;
				case MSG_GETDYNAMICARG:
					getDynamicArgAsync(msg.getData().getString("argName"), (RequestListener) msg.obj);
					break;
			}
		}
		
	};
	
	
	RequestManager(YqbSDK yqbSDK){
		this.yqbSDK = yqbSDK;
		this.context = yqbSDK.getContext();
	}
	
	
	/**
	 * Posts the exchange to the handler thread and returns at once; the result arrives later
	 * through the YqbListener.
	 */
	void exchange(String itemID, int exchgNum, ExchgType exchgType){
		Message msg = handler.obtainMessage(MSG_EXCHANGE); 
		Bundle bundle = msg.getData();
		bundle.putInt("exchgNum", exchgNum);
		bundle.putString("itemID", itemID);
		bundle.putString("exchgType", exchgType.toString());
		msg.sendToTarget();
	}

	
	/**
	 * 兑换功能
	 * 
	 * @param itemID
	 * @param exchgNum
	 * @param exchgType
	 */
	void exchangeAsync(String itemID, int exchgNum, ExchgType exchgType){
		
		// A negative count is reported to the listener as -171002 at once and no request is sent;
		// zero is allowed and is sent.
		if(exchgNum <0){
			yqbSDK.getYqbListener().onExchangeFail(-171002, "exchange number should not be negative");
		}else{
			Map<String, String> loadParam = new HashMap<String, String>();
			loadParam.put("u", SDKManager.userkey);
			loadParam.put("gameID", SDKManager.gameid);
			loadParam.put("itemID", itemID);
			loadParam.put("exchgNum", String.valueOf(exchgNum));
			// mod is the current time in milliseconds and e is the MD5 of userkey + mod + appkey,
			// so each request carries a fresh value signed with the secret, which is not itself
			// sent. For userkey "u1", mod "123" and appkey "k", e = md5("u1123k").
			String mod = String.valueOf(System.currentTimeMillis());
			loadParam.put("mod", mod);
			loadParam.put("e", Tools.md5(SDKManager.userkey + mod + SDKManager.appkey));
			loadParam.put("iap", "1");
			loadParam.put("sdk", "2");
			// The locale value is the app's own text for the string resource
			// com_evnotec_yqbsdk_language.
			loadParam.put("locale", context.getString(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_language")));
			
			String url = "";
			// BANNER selects a separate endpoint; DEFAULT and any other value use the standard
			// exchange endpoint.
			switch(exchgType){
			case DEFAULT:
				url = "http://api.m.service.example/2/sdkExchgr2";
				break;
			case BANNER:
				url = "http://api.m.service.example/2/sdkBanrRemvr";
				break;
			default:
				url = "http://api.m.service.example/2/sdkExchgr2";
				break;
			}
			
			// ExchgHandler keeps the original arguments so a retcode 1008 answer can rerun this
			// same exchange after autoReg.
			AsyncHttpClient.getInstance().safePost(url, loadParam, new ExchgHandler(itemID, exchgNum, exchgType, this));
		}
		
	}
	
	/**
	 * Handles an exchange response. StandardResponseHandler calls parseResult first for every
	 * retcode, then sendSuccess for retcode 1 or sendFail otherwise, so the retcode-specific work
	 * sits in parseResult while sendSuccess and sendFail close the wait view and report failures.
	 */
	private static class ExchgHandler extends StandardResponseHandler{
		
		private String itemID;
		private int exchgNum;
		private ExchgType type;
		/**
		 * Weak so an outstanding request does not keep the manager reachable; every callback
		 * checks for null and for destroy before using it.
		 */
		private WeakReference<RequestManager> managerRef;
		
		private ExchgHandler(String itemID, int exchgNum, ExchgType type, RequestManager requestManager){
			this.itemID = itemID;
			this.exchgNum = exchgNum;
			this.type = type;
			managerRef = new WeakReference<RequestManager>(requestManager);
		}
		

		@Override
		protected void handleStart() {
			RequestManager requestManager = managerRef.get();
			// The wait view shown here stays until sendSuccess or sendFail dismisses it.
			if(requestManager != null && !requestManager.destroy){
				requestManager.showDialog();
			}
		}
		
		@Override
		protected String parseResult(int retcode, JSONObject jResponse) throws JSONException {
			RequestManager requestManager = managerRef.get();
			// When the manager is gone or destroyed nothing here runs, and sendSuccess and
			// sendFail skip too, so the caller then gets no callback at all.
			if(requestManager != null && !requestManager.destroy){
				if(retcode == 1){
					// getJSONObject, getString and getInt throw if data, earnItemID or earnItemNum
					// is missing, which the base class turns into sendFail(-171003) before any
					// success callback; yqbBalance and okTip default to 0 and "" when absent.
					JSONObject jData = jResponse.getJSONObject("data");
					int yqbBalance = jData.optInt("yqbBalance");
					String earnItemID = jData.getString("earnItemID");
					int earnItemNum = jData.getInt("earnItemNum");
					String okTip = jData.optString("okTip");
					
					ShareInfo shareInfo = new ShareInfo();
					// Banner exchanges store share title, text and picture; other exchanges store
					// the earned count prefixed to the item name, e.g. 5 and "Gems" give "5Gems".
					if(type == ExchgType.BANNER){
						String shareTitle = jData.optString("shareTitle");
						String sharePic = jData.optString("sharePic");
						String shareTxt = jData.optString("shareTxt");
						shareInfo.setShareTitle_banner(shareTitle);
						shareInfo.setShareTxt_banner(shareTxt);
						shareInfo.setSharePic_banner(sharePic);
					}else{
						String exchgTxt = jData.optString("itemName");
						shareInfo.setExchgTxt(earnItemNum + exchgTxt);
					}
					shareInfo.save(requestManager.context);
					
					requestManager.yqbSDK.getYqbListener().onExchangeSuccess(earnItemID, earnItemNum, yqbBalance);
					// A non-empty okTip is shown as literal text, not looked up as a resource.
					if(!TextUtils.isEmpty(okTip)){
						requestManager.showDialog(okTip, false);
					}
					
					// Keeps the SDK-wide balance cache in step with the value the server returned.
					SDKManager.yqbBalance = yqbBalance;
					
				}else if(retcode == 1008){
					// Registers the user and, on success, repeats this same exchange; sendFail
					// then sees 1008 and only closes the wait view without calling onExchangeFail.
					requestManager.autoReg(itemID, exchgNum, type);
					
				}else if(retcode == 1003){
					// The open request is auto-opened unless the call was itemID "default" with
					// count 0. After this branch sendFail still reports 1003 through
					// onExchangeFail.
					OpenInfo openInfo = new OpenInfo(true, itemID, exchgNum, true, type == ExchgType.BANNER);
					if (itemID.equals("default") && exchgNum == 0) {
						openInfo.setAutoOpen(false);
					}
					JSONObject jData = jResponse.optJSONObject("data");
					int yqbLackTip = 0;
					if(jData != null){
						yqbLackTip = jData.optInt("yqbLackTip");
						
						if(type == ExchgType.BANNER){	
							String lackTipTxt = jData.optString("lackTipTxt");
							// For banner exchanges the server's lackTipTxt is written to the SDK
							// preferences; commit writes synchronously on this thread.
							SharedPreferences sp = requestManager.context.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = sp.edit();
							edit.putString("lackTipTxt", lackTipTxt);
							edit.commit();
						}
					}
					// yqbLackTip 1 asks the user first through showYqbInsufficient; any other
					// value, including a missing data object, opens directly.
					if(yqbLackTip == 1){
						requestManager.showYqbInsufficient(openInfo);
					}else{
						requestManager.yqbSDK.open(openInfo);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void sendSuccess(String result) {
			RequestManager requestManager = managerRef.get();
			if(requestManager != null && !requestManager.destroy){
				requestManager.dismissDialog();
			}
		}

		@Override
		protected void sendFail(int errCode, String errMsg) {
			RequestManager requestManager = managerRef.get();
			if(requestManager != null && !requestManager.destroy){
				requestManager.dismissDialog();
				// Retcode 1008 is not reported because autoReg is already retrying; any other
				// code, 1003 included, reaches onExchangeFail.
				if(errCode != 1008){
					requestManager.yqbSDK.getYqbListener().onExchangeFail(errCode, errMsg);
				}
				
				// Only the two transport codes from the base class add a message dialog; server
				// retcodes and -171003 go to the listener only.
				if (errCode == -171000) {
					requestManager.showDialog("com_evnotec_yqbsdk_nonetwork", true);
				}else if(errCode == -171001){
					requestManager.showDialog("com_evnotec_yqbsdk_servererror", true);
				}
					
			}
		}
		
	}
	
	/**
	 * Handles the auto-registration call; it parses no data and shows no wait view, since the base
	 * handleStart is empty.
	 */
	private static class AutoRegHandler extends StandardResponseHandler{
		private String itemID;
		private int exchgNum;
		private ExchgType type;
		private WeakReference<RequestManager> managerRef;

		private  AutoRegHandler(String itemID, int exchgNum, ExchgType type, RequestManager requestManager){
			this.itemID = itemID;
			this.exchgNum = exchgNum;
			this.type = type;
			managerRef = new WeakReference<RequestManager>(requestManager);
		}
		
		@Override
		protected String parseResult(int retcode, JSONObject jResponse) throws JSONException {
			return null;
		}
		
		@Override
		protected void sendSuccess(String result) {
			
			RequestManager requestManager = managerRef.get();
			// On success the saved arguments are passed back to exchangeAsync, which sends the
			// exchange again and shows a new wait view.
			if(requestManager != null){
				LogUtils.i("AutoReg success, keep on exchg");
				requestManager.exchangeAsync(itemID, exchgNum, type);
			}
			
		}
		
		@Override
		protected void sendFail(int errCode, String errMsg) {
			RequestManager requestManager = managerRef.get();
			if(requestManager != null && !requestManager.destroy){
				requestManager.dismissDialog();
				// A failed registration ends the exchange, and its code reaches onExchangeFail,
				// server retcodes included.
				requestManager.yqbSDK.getYqbListener().onExchangeFail(errCode, errMsg);

				if (errCode == -171000) {
					requestManager.showDialog("com_evnotec_yqbsdk_nonetwork", true);
				}else if(errCode == -171001){
					requestManager.showDialog("com_evnotec_yqbsdk_servererror", true);
				}
			}
		}
	}
	
	

	/**
	 * 自动注册（这是接口，外部不需要调用） gameid 已初始化 userkey 已初始化
	 */
	private void autoReg(String itemID, int exchgNum, ExchgType exchgType) {

		// Uses its own parameter names and sends no mod/e signature; the device UUID goes
		// alongside the SDK's userkey and gameid.
		Map<String, String> loadParam = new HashMap<String, String>();
		loadParam.put("entrance", "UserService.autoRegLogin");
		loadParam.put("language", "12");
		loadParam.put("userkey", SDKManager.userkey);
		loadParam.put("gameid", SDKManager.gameid);
		loadParam.put("uuid", DeviceUuidFactory.getDeviceUuid(context));

		AsyncHttpClient.getInstance().post("http://stnc.sh.service.example/2/rest", loadParam, new AutoRegHandler(itemID, exchgNum, exchgType, this));
	}

	/**
	 * 在积分不足情况下展示弹窗
	 * 
	 * @param openInfo
	 */
	private void showYqbInsufficient(final OpenInfo openInfo) {

		// The negative button passes openInfo to yqbSDK.open and the positive one only closes;
		// both, like cancel, clear customDialog.
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
		builder.setMessage(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_coin_notenough"));

		builder.setNegativeButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_get_coin"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				yqbSDK.open(openInfo);
				customDialog = null;
			}
		});
		builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_nexttime"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				customDialog = null;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				customDialog = null;
			}
		});
		customDialog = builder.create();
		customDialog.show();
	}


	/**
	 * Confirming posts a new DEFAULT exchange through the handler with the given item and count.
	 */
	private void showRegOk(final String itemID, final int exchgNum) {
		
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
		builder.setMessage(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_reg_ok"));
		
		builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exchange(itemID, exchgNum, ExchgType.DEFAULT);
				customDialog = null;
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				customDialog = null;
			}
		});
		customDialog = builder.create();
		customDialog.show();
	}
	
	
	/**
	 * When isID is true msg is a string resource name looked up through Resources.getResourceId,
	 * as sendFail does with com_evnotec_yqbsdk_nonetwork; when false it is shown verbatim, as with
	 * okTip.
	 */
	private void showDialog(String msg, boolean isID) {

		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_tips"));
		if(isID){
			builder.setMessage(Resources.getResourceId(context, "string", msg));
		}else{
			builder.setMessage(msg);
		}

		builder.setPositiveButton(Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_confirm"),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						customDialog = null;
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				customDialog = null;
			}
		});
		customDialog = builder.create();
		customDialog.show();
	}
	
	/**
	 * Posts the balance request to the handler thread; the listener receives the balance string or
	 * the failure code later.
	 */
	void getYqbBalance(RequestListener requestListener){
		Message msg = handler.obtainMessage(MSG_GETYQBBALANCE, requestListener);
		msg.sendToTarget();
	}
	
	
	/**
	 * get coin balance
	 * 
	 * @param requestListener
	 */
	void getYqbBalanceAsync(RequestListener requestListener){
		
		Map<String, String> loadParam = new HashMap<String, String>();
		loadParam.put("u", SDKManager.userkey);
		loadParam.put("gameID", SDKManager.gameid);
		String mod = String.valueOf(System.currentTimeMillis());
		loadParam.put("mod", mod);
		loadParam.put("e", Tools.md5(SDKManager.userkey + mod + SDKManager.appkey));
		loadParam.put("iap", "1");
		
		// Same mod/e signing as exchangeAsync, but without sdk and locale.
		AsyncHttpClient.getInstance().post("http://api.m.service.example/2/getYqbBalance", loadParam, new BalanceHandler(requestListener));
	}
	
	/**
	 * Success yields the yqbBalance member of data as a string; any other retcode yields null and
	 * the base class reports it through onFail with the server's err_msg.
	 */
	private static class BalanceHandler extends StandardResponseHandler{
		
		public  BalanceHandler(RequestListener requestListener){
			super(requestListener);
		}
		
		@Override
		protected String parseResult(int retcode, JSONObject jResponse) throws JSONException {
			String result = null;
			if(retcode == 1){
				JSONObject jData = jResponse.getJSONObject("data");
				result = jData.getString("yqbBalance");
			}
			return result;
		}
		
	
	}
	
	/**
	 * The listener rides in msg.obj and the argument name in the message data.
	 */
	void getDynamicArg(String argName, RequestListener requestListener){
		Message msg = handler.obtainMessage(MSG_GETDYNAMICARG, requestListener);
		msg.getData().putString("argName", argName);
		msg.sendToTarget();
	}
	
	void getDynamicArgAsync(String argName, RequestListener requestListener){
		
		Map<String, String> loadParam = new HashMap<String, String>();
		loadParam.put("u", SDKManager.userkey);
		loadParam.put("gameID", SDKManager.gameid);
		String mod = String.valueOf(System.currentTimeMillis());
		loadParam.put("mod", mod);
		loadParam.put("e", Tools.md5(SDKManager.userkey + mod + SDKManager.appkey));
		loadParam.put("argName", argName);
		
		// argName is sent among the parameters but is not part of the e hash, which covers only
		// userkey, mod and appkey.
		AsyncHttpClient.getInstance().post("http://api.m.service.example/2/sdkOlArgs", loadParam, new DynamicArgHandler(requestListener));
		
	}
	
	private static class DynamicArgHandler extends StandardResponseHandler{
		
		public DynamicArgHandler(RequestListener requestListener){
			super(requestListener);
		}
		
		@Override
		protected String parseResult(int retcode, JSONObject jResponse) throws JSONException {
			String result = null;
			if(retcode == 1){
				// On retcode 1 the data member is returned as a string for the listener to
				// interpret.
				result = jResponse.getString("data");
			}
			
			return result;
		}
		
		
	}
	
	
	/**
	 * Creates the wait view lazily and reuses it while it exists; dismissDialog drops it, so the
	 * next request builds a new one.
	 */
	private void showDialog() {
		if(waitView == null){
			waitView = new WaitView(context, false);
		}
		int watting_resID = Resources.getResourceId(context, "string", "com_evnotec_yqbsdk_watting");
		waitView.showWaitPop(context.getString(watting_resID));
	}
	
	private void dismissDialog(){
		if(waitView != null){
			waitView.dismiss();
			waitView = null;
		}
	}
	
	/**
	 * destroy, to dismiss all window
	 */
	void destroy(){
		// Closes the wait view and any modal dialog still tracked, then sets the flag so exchange
		// responses arriving later skip their UI and listener steps.
		dismissDialog();
		if(customDialog != null){
			customDialog.dismiss();
		}
		destroy = true;
	}
	
	
	/**
	 * Selects the exchange endpoint and what ExchgHandler stores for sharing.
	 */
	public enum ExchgType{
		DEFAULT,
		BANNER
	}
	
}
