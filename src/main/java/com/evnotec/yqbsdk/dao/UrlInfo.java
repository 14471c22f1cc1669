/*
 * Holds the current key triple, URL and playback settings together with the load and refresh
 * times, device id and language. load fills every field from preferences and uses a default for
 * each absent key, while save writes every field back. A save followed by a load therefore returns
 * the same values, except that a null language comes back as "en". buildUrlStr appends the package
 * name, device id and load time to the stored URL as query parameters.
 */
package com.evnotec.yqbsdk.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Current URL state kept in the "com_evnotec_yqbsdk" preferences file. The key, URL, ad count,
 * mode and autoPlay fields are also cached per key triple through UrlDao. The load and refresh
 * times, device id and language exist only in preferences.
 */
public class UrlInfo {
    /**
     * Renaming any of these keys leaves the values stored under the old name unread by load.
     */
    private  static final String USERKEY = "userkey";
    private  static final String GAMEID = "gameid";
    private  static final String APPKEY = "appkey";
    private  static final String YQBURL = "yqburl";
    private  static final String REMAINADS = "remainads";
    private  static final String AUTOPLAY = "autoplay";
    private  static final String MODE = "mode";
    private  static final String LOADTIME = "loadtime";
    private  static final String REFRESHTIME = "refreshtime";
    private  static final String DEVICEID = "deviceID";
    private  static final String LANGUAGE = "language";

    private String userkey;
    private String gameid;
    private String appkey;

    private String yqbUrl;
    private int remainAds;
    private boolean autoPlay;
    private String mode;

    private long loadTime;
    private long refreshTime;
    private String deviceID;
    private String language;       //语言代码

    /**
     * Leaves strings null, counts and times 0 and autoPlay false, unlike load, which defaults
     * autoPlay to true and language to "en".
     */
    public UrlInfo(){}

    public UrlInfo(Context context){
            load(context);
    }

    public String getUserkey() {
        return userkey;
    }

    public void setUserkey(String userkey) {
        this.userkey = userkey;
    }

    public String getGameid() {
        return gameid;
    }

    public void setGameid(String gameid) {
        this.gameid = gameid;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getYqbUrl() {
        return yqbUrl;
    }

    public void setYqbUrl(String yqbUrl) {
        this.yqbUrl = yqbUrl;
    }

    public int getRemainAds() {
        return remainAds;
    }

    public void setRemainAds(int remainAds) {
        this.remainAds = remainAds;
    }


    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(long refreshTime) {
        this.refreshTime = refreshTime;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Every field is written, null or not. putString with null removes the key, so a later load
     * returns that key's default. apply updates the in-memory preferences at once and writes to
     * disk in the background.
     */
    public void save(Context context){
        SharedPreferences spf = context.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        editor.putString(USERKEY, userkey);
        editor.putString(GAMEID, gameid);
        editor.putString(APPKEY, appkey);
        editor.putString(YQBURL, yqbUrl);
        editor.putInt(REMAINADS, remainAds);
        editor.putBoolean(AUTOPLAY, autoPlay);
        editor.putString(MODE, mode);
        editor.putLong(LOADTIME, loadTime);
        editor.putLong(REFRESHTIME, refreshTime);
        editor.putString(DEVICEID, deviceID);
        editor.putString(LANGUAGE, language);
        editor.apply();
    }

    public void load(Context context){
            SharedPreferences spf = context.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
            this.userkey = spf.getString(USERKEY, null);
            this.gameid = spf.getString(GAMEID, null);
            this.appkey = spf.getString(APPKEY, null);
            this.yqbUrl = spf.getString(YQBURL, null);
            this.remainAds = spf.getInt(REMAINADS, 0);
            // autoPlay defaults to true when it was never saved, while remainAds and both times
            // default to 0.
            this.autoPlay = spf.getBoolean(AUTOPLAY, true);
            this.mode = spf.getString(MODE, null);
            this.loadTime = spf.getLong(LOADTIME, 0);
            this.refreshTime = spf.getLong(REFRESHTIME, 0);
            this.deviceID = spf.getString(DEVICEID, null);
            // Falls back to "en" when no language was saved or it was saved as null.
            this.language = spf.getString(LANGUAGE, "en");
    }

    /**
     * 拼成yqb跳转的URL
     */
    public String buildUrlStr(Context context){
        // Example: yqbUrl "p?id=7", package "a.b", deviceID "d1" and loadTime 1000 give
        // "p?id=7&cover=a.b&deviceID=d1&sdk=2&tag=1000". Every parameter starts with "&", so
        // yqbUrl must already contain a "?". A null yqbUrl or deviceID is appended as the text
        // "null".
        StringBuilder builder = new StringBuilder();
        builder.append(yqbUrl).append("&cover=").append(context.getPackageName());
        builder.append("&deviceID=").append(deviceID).append("&sdk=2&tag=").append(loadTime);
        return builder.toString();
    }

}
