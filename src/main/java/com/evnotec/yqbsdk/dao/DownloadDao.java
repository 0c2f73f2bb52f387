/*
 * Records which download id belongs to which URL in the downloadInfo table and answers lookups by
 * URL or by id. Each method opens the database, runs one statement and closes the helper before
 * returning. The methods are synchronized on the instance, so calls on one DownloadDao never
 * overlap.
 */
package com.evnotec.yqbsdk.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DownloadDao {
    private DBHelper helper;

    public DownloadDao (Context context) {
        helper = new DBHelper(context);
    }

    public synchronized void saveURL(DownloadInfo info) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // REPLACE deletes any row that clashes on downloadUrl or on the unique downloadId before
        // inserting, so saving (u, 7) over an existing (u, 5) leaves only (u, 7).
        db.execSQL("replace into downloadInfo(downloadUrl, downloadId) values(?, ?)",
                new Object[] {info.getDownloadUrl(), info.getDownloadId()});
        helper.close();
    }

    public synchronized long getDownloadId(String downloadUrl) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select downloadId from downloadInfo where downloadUrl=?",
                    new String[] {downloadUrl});
        // Stays -1 when the URL has no row.
        long downloadId = -1;
        if (cursor.moveToFirst()) {
            downloadId = cursor.getLong(0);
        }
        cursor.close();
        helper.close();
        return downloadId;
    }

    public synchronized boolean isSdkDownload(long downloadId) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from downloadInfo where downloadId=?",
                new String[]{String.valueOf(downloadId)});
        // count(*) always yields exactly one row, so moveToFirst succeeds even when nothing
        // matches.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        helper.close();
        return count != 0;
    }
}
