/*
 * Holds the SDK's process-wide static state: the app ID, secret and user key used to sign
 * requests, the application context, a weak reference to the open YqbSDK and the cached coin
 * balance. init must succeed before requests are built, since RequestManager reads gameid, userkey
 * and appkey directly; it also starts YqbService.
 */
package com.evnotec.yqbsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evnotec.yqbsdk.util.DeviceUuidFactory;

import java.lang.ref.WeakReference;

/**
 * maintain the context
 * 
 *
 */
public class SDKManager {

	static String gameid;
	static String userkey;
	static String appkey;
	static boolean init;
	
	static WeakReference<YqbSDK> openSDK;
	
	static Context applicationContext;
	
	static boolean cached;
	
	/**
	 * -1 until an exchange succeeds and RequestManager stores the returned balance.
	 */
	static int yqbBalance = -1;

	/** see {@link #init(Context, String, String, String)}*/
	public static boolean init(Context context, String appID, String appSecret){
		return init(context, appID, appSecret, null);
	}
	
	
	/**
	 * 
	 * Initialization
	 * 
	 * @param context
	 * @param appID
	 * @param appSecret
	 * @param userkey the user's unique id, defaults to the device uuid when null
	 */
	public static boolean init(Context context, String appID, String appSecret,
			String userkey) {

		boolean result = true;
		
		// Only the first successful call takes effect; later calls return true without changing
		// any value, even with other keys.
		if (!init) {
			
			// Only null is replaced by the device UUID; an empty string is kept and then fails the
			// check below.
			if (userkey == null) {
				userkey = DeviceUuidFactory.getDeviceUuid(context);
			}

			if (!TextUtils.isEmpty(appID) && !TextUtils.isEmpty(appSecret)
					&& !TextUtils.isEmpty(userkey)) {
				SDKManager.gameid = appID;
				SDKManager.appkey = appSecret;
				SDKManager.userkey = userkey;
				
				context.startService(new Intent(context, YqbService.class));
				// Only the application context is kept, so the static field does not hold the
				// passed Activity or Service.
				applicationContext = context.getApplicationContext();
				init = true;
			} else {
				// The exception is thrown and caught here only to print its stack trace; the
				// caller sees false and nothing is stored.
				try {
					throw new ParameterNullException("appID,appSecret,userkey should not be empty!");
				} catch (ParameterNullException e) {
					e.printStackTrace();
					result = false;
				}
			}

		}
		
		return result;
	}

	public static String getGameid() {
		return gameid;
	}

	public static String getUserkey() {
		return userkey;
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static boolean isInited() {
		return init;
	}

	static void setOpenSDK(YqbSDK openSDK) {
		SDKManager.openSDK = new WeakReference<YqbSDK>(openSDK);
	}

	/**
	 * Null when setOpenSDK was never called or the YqbSDK has been collected.
	 */
	static YqbSDK getOpenSDK() {
		return openSDK != null ? openSDK.get() : null;
	}

}
