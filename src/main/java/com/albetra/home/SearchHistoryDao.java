/*
 * Reads and writes the searchHistory table through the open helper, getting a database on each
 * call. clear and add close it afterwards, while queryAll returns a live cursor that the caller
 * must close.
 */
package com.albetra.home;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SearchHistoryDao {
	private SearchHistoryOpenHelper helper;

	public SearchHistoryDao(SearchHistoryOpenHelper helper) {
		this.helper = helper;
	}

	public void clear() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from searchHistory");
		db.close();
	}

	public boolean add(String word) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("word", word);
		long id = db.insert("searchHistory", null, values);
		db.close();
		// insert returns -1 when the row could not be written.
		return id != -1;
	}

	public Cursor queryAll(String word) {
		ArrayList<String> list = new ArrayList<String>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// The word gets a '%' suffix for a prefix match, e.g. "ab" becomes "ab%".
		return db.rawQuery("select id as _id, word from searchHistory where word like ?", new String[] { word + "%" });
	}

	public boolean contains(String word) {
		SQLiteDatabase db = helper.getReadableDatabase();
		// Exact match ignoring ASCII case, so "Shoes" finds a stored "shoes".
		Cursor cursor = db.rawQuery("select id as _id, word from searchHistory where word = ? collate nocase", new String[] { word });
		boolean hasData=cursor.moveToNext();
		cursor.close();
		return hasData;
	}
}
