/*
 * Creates searchHistory.db at version 1 with a single table of autoincrement ids and words.
 */
package com.albetra.home;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchHistoryOpenHelper extends SQLiteOpenHelper {

	public SearchHistoryOpenHelper(Context context) {
		super(context, "searchHistory.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Queries alias id as _id, the column name cursor adapters require.
		db.execSQL("create table searchHistory (id integer primary key autoincrement, word VARCHAR(40))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
