package com.albetra.mine.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMHistoryBarcodeEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 扫描历史：记录存在本地数据库，缩略图存在缓存目录下的history文件夹（文件名即记录的filePath）。
 * A code scanned again replaces its earlier record, so each code appears once, newest first.
 */
public class FMHistoryBarcodeManager {
	private static final String TABLE = "history";
	private static FMHistoryBarcodeManager instance;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "barcodeHistory.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE history (id integer primary key AUTOINCREMENT, type integer,"
					+ " typeDetail text, displayContent text, otherDetail text, filePath text, date text,"
					+ " reserved1 integer, reserved2 text, reserved3 text, reserved4 text, reserved5 text)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** The running application's context, read at each use, so that the shared instance never holds an old one. */
	private static Context context() {
		return FmTmApplication.getInstance();
	}

	public static synchronized FMHistoryBarcodeManager getInstance() {
		if (instance == null) {
			instance = new FMHistoryBarcodeManager();
		}
		return instance;
	}

	/**
	 * Adds the record on top. A record with the same code (typeDetail) is replaced; an empty date
	 * becomes the current time.
	 */
	public synchronized void insertRecord(FMHistoryBarcodeEntity entity) {
		ContentValues values = new ContentValues();
		values.put("type", entity.getType());
		values.put("typeDetail", entity.getTypeDetail());
		values.put("displayContent", entity.getDisplayContent());
		values.put("otherDetail", entity.getOtherDetail());
		values.put("filePath", entity.getFilePath());
		values.put("date", TextUtils.isEmpty(entity.getDate()) ? getCurTime() : entity.getDate());
		values.put("reserved1", entity.getReserved1());
		values.put("reserved2", entity.getReserved2());
		values.put("reserved3", entity.getReserved3());
		values.put("reserved4", entity.getReserved4());
		values.put("reserved5", entity.getReserved5());
		DatabaseHelper helper = new DatabaseHelper(context());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE, "typeDetail = ?", new String[] { String.valueOf(entity.getTypeDetail()) });
		db.insert(TABLE, null, values);
		helper.close();
	}

	/**
	 * 全部记录，最新的在前
	 */
	public synchronized List<FMHistoryBarcodeEntity> getHistories() {
		List<FMHistoryBarcodeEntity> list = new ArrayList<FMHistoryBarcodeEntity>();
		DatabaseHelper helper = new DatabaseHelper(context());
		Cursor cursor = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "id DESC");
		while (cursor.moveToNext()) {
			list.add(new FMHistoryBarcodeEntity(cursor.getInt(cursor.getColumnIndex("type")),
					cursor.getString(cursor.getColumnIndex("typeDetail")), cursor.getString(cursor.getColumnIndex("displayContent")),
					cursor.getString(cursor.getColumnIndex("otherDetail")), cursor.getString(cursor.getColumnIndex("filePath")),
					cursor.getString(cursor.getColumnIndex("date")), cursor.getInt(cursor.getColumnIndex("reserved1")),
					cursor.getString(cursor.getColumnIndex("reserved2")), cursor.getString(cursor.getColumnIndex("reserved3")),
					cursor.getString(cursor.getColumnIndex("reserved4")), cursor.getString(cursor.getColumnIndex("reserved5"))));
		}
		cursor.close();
		helper.close();
		return list;
	}

	/**
	 * Deletes every record whose filePath is in the list, with its picture.
	 */
	public synchronized void deleteRecord(List<String> filePaths) {
		DatabaseHelper helper = new DatabaseHelper(context());
		SQLiteDatabase db = helper.getWritableDatabase();
		for (String path : filePaths) {
			db.delete(TABLE, "filePath = ?", new String[] { path });
			if (!TextUtils.isEmpty(path)) {
				new File(getCacheDir(), path).delete();
			}
		}
		helper.close();
	}

	public synchronized void doClearHistories() {
		DatabaseHelper helper = new DatabaseHelper(context());
		helper.getWritableDatabase().delete(TABLE, null, null);
		helper.close();
		File[] files = getCacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Stores the picture under the name; an existing picture is kept unless overwrite is true. No picture stores nothing.
	 */
	public void saveToCache(String name, Bitmap bitmap, boolean overwrite) {
		File file = new File(getCacheDir(), name);
		if (bitmap == null || (file.exists() && !overwrite)) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null when no picture is stored under the name.
	 */
	public Bitmap getBitmapFromCache(String name) {
		File file = new File(getCacheDir(), name);
		return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/**
	 * 形如“2015年06月01日 08:30”，历史列表按此格式解析
	 */
	public String getCurTime() {
		String pattern = "yyyy'" + context().getString(R.string.year) + "'MM'" + context().getString(R.string.month)
				+ "'dd'" + context().getString(R.string.day) + "' HH:mm";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
	}

	private File getCacheDir() {
		File dir = new File(FmTmApplication.getInstance().getCachePath(), "history");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
