/*
 * Stores shopping plans and their items in a SQLite database with two tables, plan and plandetail,
 * where each item row refers to a plan id. Every public read or write calls open, which builds a
 * fresh SQLiteOpenHelper and writable connection, and closes it before returning, so the two
 * cursor methods work only between such calls. Rows go in as DBPlanEntity and DBPlanDetailEntity
 * and come out as entity lists built in reverse cursor order. Each listed plan also carries a
 * summary made from up to three item names.
 */
package com.albetra.plan;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.DBPlanDetailEntity;
import com.albetra.entity.DBPlanEntity;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.entity.FMShoppingPlanEntity;

import java.util.ArrayList;
import java.util.List;

public class ShoppingPlanDB {
	private Context mContext = null;
	/**
	 * Set by open and used by every query; valid only until the next close.
	 */
	private SQLiteDatabase mSQLiteDatabase = null;
	private DatabaseHelper mDatabaseHelper = null;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Schema version 1; the helper runs onCreate the first time the file is opened.
			super(context, "shoppingPlan.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("PRAGMA foreign_keys = ON");
			
			// The five reserved columns are selected by the cursor queries, but no method here
			// writes them.
			String planSql = "CREATE TABLE plan (" + 
					"id integer primary key AUTOINCREMENT," + 
					"planName text NOT NULL," + 
					"istimerAvailable integer," + 
					"createDate text," +
					"date text," + 
					"reservedField1 integer," + 
					"reservedField2 integer," + 
					"reservedField3 text," + 
					"reservedField4 text," + 
					"reservedField5 text" + 
					")";
			db.execSQL(planSql);
			
			String detailSql = "CREATE TABLE plandetail (" + 
					"id integer primary key AUTOINCREMENT," + 
					"planId integer," + 
					"goodsName text," + 
					"price text," + 
					"number text," + 
					"remark text," +
					"goodsId text," +
					"promotionContent text," +
					"isDelete integer," +
					"reservedField1 integer," + 
					"reservedField2 integer," + 
					"reservedField3 text," + 
					"reservedField4 text," + 
					"reservedField5 text," +
					"foreign key(planId) references plan(id)" + 
					")";
			db.execSQL(detailSql);
			
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS notes");
			onCreate(db);
		}
		
	}

	public ShoppingPlanDB(Context context) {
		this.mContext = context;
	}

	public void open() throws SQLException {
		mDatabaseHelper = new DatabaseHelper(mContext);
		// getWritableDatabase creates the file and runs onCreate on first use.
		mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		// Closes the connection made by open; mSQLiteDatabase keeps the reference but cannot be
		// queried again until the next open.
		mDatabaseHelper.close();
	}
	
	/**
	 * 新建计划
	 * @param data
	 * 
	 * @return long  id
	 */
	public long insert(DBPlanEntity data) {
		open();
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("planName",data.getPlanName());
		initialValues.put("istimerAvailable", data.getIstimerAvailable());
		initialValues.put("createDate", data.getCreateDate());
		initialValues.put("date", data.getDate());
		
		// SQLiteDatabase.insert returns the new row id, or -1 on error, which the manager tests
		// with a negative check.
		long id = mSQLiteDatabase.insert("plan", "id", initialValues);
		
		close();
		return id;
	}

	/**
	 * 新建计划明细
	 * @param data
	 * 
	 * @return long  id
	 */
	public long insertDetail(DBPlanDetailEntity data) {
		open();
		ContentValues initialValues = new ContentValues();

		initialValues.put("planId", data.getPlanId());
		initialValues.put("goodsName", data.getGoodsName());
		initialValues.put("price", data.getPrice());
		initialValues.put("number", data.getNumber());
		initialValues.put("remark", data.getRemark());
		initialValues.put("goodsId", data.getGoodsId());
		initialValues.put("promotionContent", data.getPromotionContent());
		initialValues.put("isDelete", data.getIsDelete());
		long id = mSQLiteDatabase.insert("plandetail", "id", initialValues);
		
		close();
		return id;
	}

	/**
	 * 删除计划
	 * 
	 * @return
	 */
	public boolean deletePlan(int id) {
		
		// Read before open because getPlanDetailList opens and closes the database itself, which
		// would end a connection opened here.
		List<FMShoppingPlanDetailEntity> list = getPlanDetailList(id);
		
		open();
		boolean isDelete;
		// The plan row is deleted first. If the plan had items, success also needs at least one
		// item row deleted; a plan without items needs only the first delete, and a missing plan
		// leaves items untouched.
		if (mSQLiteDatabase.delete("plan", "id=" + id, null) > 0) {
			if (list.size() > 0) {
				if(mSQLiteDatabase.delete("plandetail", "planId=" + id, null) > 0){
					isDelete = true;
				}else{
					isDelete = false;
				}
			}else{
				isDelete = true;
			}
		}else{
			isDelete = false;
		}
		
		close();
		return isDelete;
	}
	
	/**
	 * 删除计划明细
	 * 
	 * @return
	 */
	public boolean deletePlanDetail(int id) {
		open();
		boolean isDelete = false;
		// True only if a row with this id existed and was removed.
		if(mSQLiteDatabase.delete("plandetail", "id=" + id, null) > 0){
			isDelete = true;
		}else{
			isDelete = false;
		}
		close();
		return isDelete;
	}

	/**
	 * 获取计划list
	 * 
	 * @return
	 */
	public List<FMShoppingPlanEntity> getPlanList() {
		open();
		
		List<FMShoppingPlanEntity> list = new ArrayList<FMShoppingPlanEntity>();
		
		// The detail cursors below are queried on this same connection, so the open above must
		// stay before both cursor calls.
		Cursor cur  = getPlanListCursor();
		if(cur != null){
			for (int i = 0; i < cur.getCount(); i++) {
				cur.moveToPosition(i);
				int id = cur.getInt(cur.getColumnIndex("id"));
				String planName = cur.getString(cur.getColumnIndex("planName"));
				int istimerAvailable = cur.getInt(cur.getColumnIndex("istimerAvailable"));
				String createDate = cur.getString(cur.getColumnIndex("createDate"));
				String date = cur.getString(cur.getColumnIndex("date"));
			
				String detail = "";
				Cursor detailCursor = getPlanDetailListCursor(id);
				if (detailCursor != null) {
					// Walks the item cursor from its last row backward, keeping only j greater
					// than count minus 3. With five items that reads positions 4, 3 and 2; with
					// two items, both. Each name is appended after a space, the point string and
					// another space.
					for (int j = detailCursor.getCount(); j > 0; j--) {
						if (j > (detailCursor.getCount() - 3)) {
							detailCursor.moveToPosition(j-1);
							String goodsName = detailCursor.getString(detailCursor.getColumnIndex("goodsName"));
							detail += " "+FmTmApplication.getInstance().getString(R.string.FMShoppingPlanDetailActivity_point)+" "+goodsName;
						}
					}
					if (!detailCursor.isClosed()) {
						detailCursor.close();
					}
				}
			
				// Inserting at index 0 leaves the list in reverse cursor order.
				list.add(0,new FMShoppingPlanEntity(id, planName, istimerAvailable, createDate, date, detail));
			}
			
			if (!cur.isClosed()) {
				cur.close();
			}
		}
		
		close();
		return list;
	}

	//获取计划游标
	public Cursor getPlanListCursor() {
		// Needs open to have been called; no ordering is requested.
		return mSQLiteDatabase.query("plan", new String[] { "id", "planName",
				"istimerAvailable", "createDate", "date", "reservedField1","reservedField2", "reservedField3",
				"reservedField4", "reservedField5" }, null, null, null, null,
				null);
	}
	
	
	/**
	 * 获取计划明细list
	 * 
	 * @return
	 */
	public List<FMShoppingPlanDetailEntity> getPlanDetailList(int planId) {
		open();
		
		Cursor cur = getPlanDetailListCursor(planId);
		
		List<FMShoppingPlanDetailEntity> list = new ArrayList<FMShoppingPlanDetailEntity>();
		
		for (int i = 0; i < cur.getCount(); i++) {
			cur.moveToPosition(i);
			int id = cur.getInt(cur.getColumnIndex("id"));
			int planid = cur.getInt(cur.getColumnIndex("planId"));
			String goodsName = cur.getString(cur.getColumnIndex("goodsName"));
			String price = cur.getString(cur.getColumnIndex("price"));
			String number = cur.getString(cur.getColumnIndex("number"));
			String remark = cur.getString(cur.getColumnIndex("remark"));
			String goodsId = cur.getString(cur.getColumnIndex("goodsId"));
			String promotionContent = cur.getString(cur.getColumnIndex("promotionContent"));
			int isDelete = cur.getInt(cur.getColumnIndex("isDelete"));
			
			// Inserting at index 0 leaves the list in reverse cursor order.
			list.add(0,new FMShoppingPlanDetailEntity(id, 
							planid, 
							goodsName, 
							price, 
							number,
							remark,
							goodsId,
							promotionContent, 
							isDelete));
		}
		
		if (!cur.isClosed()) {
			cur.close();
		}
		close();

		return list;
	}
	
	//获取计划明细游标
	public Cursor getPlanDetailListCursor(int planId) {
		// planId is bound as a selection argument rather than joined into the selection text.
		String[] args = new String[] { planId+"" };
		return mSQLiteDatabase.query("plandetail", 
				new String[] {"id", 
						"planId", 
						"goodsName", 
						"price", 
						"number", 
						"remark", 
						"goodsId", 
						"promotionContent",
						"isDelete", 
						"reservedField1", 
						"reservedField2", 
						"reservedField3",
						"reservedField4", 
						"reservedField5" }, 
						"planId=?", 
						args, 
						null, 
						null,
						null, 
						null);
	}
	
	/**
	 * 更新计划
	 * 
	 * @param id
	 * @param data
	 * @return
	 */
	public boolean updatePlan(int id, DBPlanEntity data) {
		open();
		ContentValues initialValues = new ContentValues();
		initialValues.put("planName",data.getPlanName());
		initialValues.put("istimerAvailable", data.getIstimerAvailable());
		initialValues.put("createDate", data.getCreateDate());
		initialValues.put("date", data.getDate());
		
		boolean isUpdate;
		// True when at least one plan row with this id was changed.
		if (mSQLiteDatabase.update("plan", initialValues, "id=" + id, null) > 0) {
			isUpdate = true;
		}else{
			isUpdate = false;
		}
		close();

		return isUpdate;
	}

	/**
	 * 更新计划明细
	 * 
	 * @param id
	 * @param data
	 * @return
	 */
	public boolean updatePlanDetail(int id, DBPlanDetailEntity data) {
		open();
		ContentValues initialValues = new ContentValues();
		
		initialValues.put("planId", data.getPlanId());
		initialValues.put("goodsName", data.getGoodsName());
		initialValues.put("price", data.getPrice());
		initialValues.put("number", data.getNumber());
		initialValues.put("remark", data.getRemark());
		initialValues.put("goodsId", data.getGoodsId());
		initialValues.put("promotionContent", data.getPromotionContent());
		initialValues.put("isDelete", data.getIsDelete());
		
		boolean isUpdate;
		// Every column except id and the reserved ones is overwritten, planId included.
		if (mSQLiteDatabase.update("plandetail", initialValues, "id=" + id, null) > 0) {
			isUpdate = true;
		}else{
			isUpdate = false;
		}
		close();

		return isUpdate;
	}

	//查询该计划名字是否存在
	public boolean searchPlanName(String planName) throws SQLException {
		open();
		
		boolean isExist = false;
		
		String[] arg = new String[]{planName};
		Cursor mCursor = mSQLiteDatabase.query("plan", new String[] { "id", "planName",
				"istimerAvailable", "createDate","date", "reservedField1","reservedField2", "reservedField3",
				"reservedField4","reservedField5" }, "planName=?", arg, null, null, null, null);
		// Any row whose planName matches exactly, with SQLite's default case-sensitive text
		// comparison, counts as existing.
		if (mCursor != null) {
			int count = mCursor.getCount();
			if (count >0) {
				isExist = true;
			}else{
				isExist = false;
			}
		}
		if(!mCursor.isClosed()){
           mCursor.close();
        }
		close();
		
		return isExist;
	}

}
