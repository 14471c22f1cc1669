/*
 * Caches one UrlInfo per userkey, gameid and appkey triple in the urlcache table. saveUrl
 * overwrites the row for the triple. getURL rebuilds a UrlInfo from that row, or returns null when
 * no row exists. Both methods open the database through this instance's DBHelper and close it
 * before returning.
 */
package com.evnotec.yqbsdk.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UrlDao {
    private DBHelper helper;
    public UrlDao(Context context){
        helper = new DBHelper(context);
    }

    public synchronized void saveUrl(UrlInfo urlInfo){
        SQLiteDatabase db = helper.getReadableDatabase();
        // The Boolean autoPlay is bound as the integer 1 or 0. getURL turns it back into a boolean
        // by comparing it with zero.
        db.execSQL("replace into urlcache(userkey, gameid, appkey, yqbURL, remainAds, mode, autoPlay) values (?,?,?,?,?,?,?)",
                new Object[]{urlInfo.getUserkey(), urlInfo.getGameid(), urlInfo.getAppkey(), urlInfo.getYqbUrl(),
                urlInfo.getRemainAds(), urlInfo.getMode(), urlInfo.isAutoPlay()});
        helper.close();
    }

    public synchronized UrlInfo getURL(String userkey, String gameid, String appkey){
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select yqbURL, remainAds, mode, autoPlay from urlcache where userkey=? and gameid=? and appkey=?",
                                    new String[]{userkey, gameid, appkey});
        UrlInfo urlInfo = null;
        if(cursor.moveToFirst()){
            urlInfo = new UrlInfo();
            // The key fields are copied from the arguments, not read from the row. The load and
            // refresh times, device id and language keep their defaults, since the table has no
            // columns for them.
            urlInfo.setUserkey(userkey);
            urlInfo.setGameid(gameid);
            urlInfo.setAppkey(appkey);
            urlInfo.setYqbUrl(cursor.getString(0));
            urlInfo.setRemainAds(cursor.getInt(1));
            urlInfo.setMode(cursor.getString(2));
            urlInfo.setAutoPlay(cursor.getInt(3) != 0);
        }
        cursor.close();
        helper.close();
        return urlInfo;
    }
}
