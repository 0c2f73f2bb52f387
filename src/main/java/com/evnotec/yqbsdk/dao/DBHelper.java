/*
 * Opens the SQLite database "yqbsdk.db" at schema version 1 and creates its two tables;
 * DownloadDao reads and writes downloadInfo through this helper.
 */
package com.evnotec.yqbsdk.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, "yqbsdk.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three key columns form one composite primary key, so each (userkey, gameid, appkey)
        // combination holds at most one row.
        db.execSQL("create table urlcache(" +
                "userkey char not null, " +
                "gameid char not null, " +
                "appkey char not null, " +
                "yqbURL char, " +
                "remainAds integer, " +
                "mode char, " +
                "autoPlay boolean, " +
                "primary key(userkey, gameid, appkey))");
        // downloadUrl is the primary key and downloadId is unique, so each URL maps to one id and
        // each id to one URL.
        db.execSQL("create table downloadInfo(" +
                "downloadUrl char primary key, " +
                "downloadId long not null unique)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS urlcache");
        onCreate(db);
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase();
    }
}
