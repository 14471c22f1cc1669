/*
 * Opens the SQLite file "yqbsdk.db" at schema version 1 and creates two tables. urlcache holds one
 * row per userkey, gameid and appkey triple, and downloadInfo maps a download URL to its download
 * id. UrlDao and DownloadDao each build their own instance and call getReadableDatabase for writes
 * as well as reads.
 */
package com.evnotec.yqbsdk.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context){
        super(context, "yqbsdk.db", null, 1);
    }

    @Override
    //手动建表
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The composite primary key is what lets UrlDao's "replace into" overwrite the row for a
        // triple that already exists instead of adding a second one.
        sqLiteDatabase.execSQL("create table urlcache(userkey char not null, gameid char not null, appkey char not null," +
                " yqbURL char, remainAds integer, mode char, autoPlay boolean, primary key(userkey, gameid, appkey))");
        sqLiteDatabase.execSQL("create table downloadInfo(downloadUrl char primary key, downloadId long not null unique)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Cached URLs and download ids are discarded on upgrade, and onCreate then rebuilds the schema.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS urlcache");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS downloadInfo");
        onCreate(sqLiteDatabase);
    }

    /**
     * Synchronized on this helper, so threads sharing one instance open its database one at a
     * time.
     */
    @Override
    public synchronized SQLiteDatabase getReadableDatabase(){
        return super.getReadableDatabase();
    }
}
