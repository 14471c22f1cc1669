/*
 * Records the download ids the SDK started, keyed by download URL, in the downloadInfo table. Each
 * method opens the database through this instance's DBHelper, runs one statement and closes the
 * helper before returning. Calls on one instance are therefore serialized, and every call reopens
 * the database.
 */
package com.evnotec.yqbsdk.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DownloadDao {
    private DBHelper helper;
    public DownloadDao(Context context){
        helper = new DBHelper(context);
    }

    public synchronized void saveURL(DownloadInfo downloadInfo){
        SQLiteDatabase db = helper.getReadableDatabase();
        // downloadUrl is the primary key and downloadId is unique, so "replace into" first deletes
        // any row that clashes on either column and then inserts the new pair.
        db.execSQL("replace into downloadInfo(downloadUrl, downloadId) values(?, ?)",
                new Object[]{downloadInfo.getDownloadUrl(), downloadInfo.getDownloadId()});
        helper.close();
    }

    public synchronized long getDownloadId(String url){
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select downloadId from downloadInfo where downloadUrl=?", new String[]{url});
        // Stays -1 when the URL has no stored row, which callers can treat as "not started here".
        long downloadId = -1;
        if(cursor.moveToFirst()) downloadId=cursor.getLong(0);
        cursor.close();
        helper.close();
        return downloadId;
    }

    public synchronized boolean isSdkDownload(long downloadId){
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor  =  db.rawQuery("select count(*) from downloadInfo where downloadId=?", new String[]{String.valueOf(downloadId)});
        // count(*) always returns exactly one row, so moveToFirst succeeds even when nothing
        // matches and the count is then 0.
        cursor.moveToFirst();      //查询不为0，则有
        int count = cursor.getInt(0);
        cursor.close();
        helper.close();
        return (count != 0);
    }
}
