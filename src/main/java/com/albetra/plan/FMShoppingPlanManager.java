/*
 * Keeps in-memory copies of the plan list and of one plan's item list and pairs each change with
 * the matching ShoppingPlanDB call. The shared instance reads the plan list from the database when
 * built, while the item list is filled only by getDBPlanDetailList. Inserts take two steps: the
 * entity is first put at the front of the cached list, then the database insert either stamps the
 * new row id on that front entry or removes it again.
 */
package com.albetra.plan;

import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.DBPlanDetailEntity;
import com.albetra.entity.DBPlanEntity;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.entity.FMShoppingPlanEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FMShoppingPlanManager {
	private static FMShoppingPlanManager instance = null;
	private ShoppingPlanDB db = new ShoppingPlanDB(FmTmApplication.getInstance());
	private List<FMShoppingPlanEntity> planList = new ArrayList<FMShoppingPlanEntity>();
	private List<FMShoppingPlanDetailEntity> planDetailList = new ArrayList<FMShoppingPlanDetailEntity>();
	
	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public synchronized static FMShoppingPlanManager getInstance(){
		if(instance == null){
			instance = new FMShoppingPlanManager();
		}
		return instance;
	}
	
	public FMShoppingPlanManager(){
		planList = db.getPlanList();
	}
	
	public List<FMShoppingPlanEntity> getPlanList() {
		return planList;
	}
	
	public void insertPlan(FMShoppingPlanEntity data){
		planList.add(0, data);
	}

	/**
	 * Must follow insertPlan, since it treats the entry at position 0 as the one being saved; a
	 * negative row id means the insert failed.
	 */
	public boolean insertDBPlan(final FMShoppingPlanEntity data){
		long rowId = db.insert(new DBPlanEntity(data.getPlanName(), data.getIstimerAvailable(), data.getCreateDate(), data.getDate()));
		boolean result = false;
		if(rowId < 0){
			planList.remove(0);
			result = false;
		}else{
			if(planList.size() > 0){
				planList.get(0).setId((int)rowId);
				planList.get(0).setPlanName(data.getPlanName());
			}
			result = true;
		}
		return result;
	}
	
	public void removePlan(int index){
		planList.remove(index);
	}
	
	/**
	 * The database row goes first; the cached entry, matched by equals, is removed only if that
	 * delete succeeded.
	 */
	public boolean removePlan(FMShoppingPlanEntity data){
		boolean result = false;
		if(db.deletePlan(data.getId())){
			planList.remove(data);
			result = true;
		}else{
			result = false;
		}
	
		return result;
	}
	
	
	public boolean updatePlan(FMShoppingPlanEntity data){
		return db.updatePlan(data.getId(), 
				new DBPlanEntity(data.getPlanName(), data.getIstimerAvailable(), data.getCreateDate(), data.getDate()));
	}
	
	public List<FMShoppingPlanDetailEntity> getDBPlanDetailList(int planId){
		// Clearing empties the list object that earlier callers of getPlanDetailList may still
		// hold, before the field is replaced by a new list from the database.
		planDetailList.clear();
		planDetailList = db.getPlanDetailList(planId);
		return planDetailList;
	}
	
	public List<FMShoppingPlanDetailEntity> getPlanDetailList() {
		return planDetailList;
	}
	
	public void insertPlanDetail(FMShoppingPlanDetailEntity data){
		planDetailList.add(0, data);
	}
	
	public boolean insertDBPlanDetail(final FMShoppingPlanDetailEntity data){
		long rowId = db.insertDetail(new DBPlanDetailEntity(data.getPlanId(), data.getGoodsName(), 
				data.getPrice(), data.getNumber(), data.getRemark(), data.getGoodsId(), data.getPromotionContent(), data.getIsDelete()));
		
		boolean result = false;
		
		if(rowId < 0){
			if(planDetailList.size()>0)
				planDetailList.remove(0);
			result = false;
		}else{
			if(planDetailList.size() > 0){
				planDetailList.get(0).setId((int)rowId);
				planDetailList.get(0).setGoodsName(data.getGoodsName());
			}
			result = true;
		}
		return result;
	}
	
	
	public void removePlanDetail(int index){
		if(planDetailList.size() > 0)
			planDetailList.remove(index);
	}
	
	public boolean removePlanDetail(FMShoppingPlanDetailEntity data){
		
		boolean result;
		
		if(db.deletePlanDetail(data.getId())){
			if(planDetailList.size() > 0)
				planDetailList.remove(data);
			result = true;
		}else{
			result = false;
		}
		
		return result;
	}

	/**
	 * Copies only name, remark, price and number onto the cached entry at index, and does nothing
	 * when the cache is empty.
	 */
	public void updatePlanDetail(int index,FMShoppingPlanDetailEntity data){
		if (planDetailList.size() > 0) {
			planDetailList.get(index).setGoodsName(data.getGoodsName());
			planDetailList.get(index).setRemark(data.getRemark());
			planDetailList.get(index).setPrice(data.getPrice());
			planDetailList.get(index).setNumber(data.getNumber());
		}
	}
	
	/**
	 * Writes every field of data to the row whose id is data.getId().
	 */
	public boolean updatePlanDetail(FMShoppingPlanDetailEntity data){
		return db.updatePlanDetail(data.getId(), 
				new DBPlanDetailEntity(data.getPlanId(), data.getGoodsName(), 
						data.getPrice(), data.getNumber(), data.getRemark(), data.getGoodsId(), data.getPromotionContent(), data.getIsDelete()));
	}
	
	public String getCreateDate() {
        Date  currentTime = new Date();
        // Local time, zero-padded, with a 24-hour clock.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(currentTime);
    }
	
	public String createDefaultPlanName(){
		int number = 0;
		Calendar calendar = Calendar.getInstance();
		int year =calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so one is added; month and day are not zero-padded.
		int month = calendar.get(Calendar.MONTH)+1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		String date = year+"-"+month+"-"+day;
		
		String name = "";
		// Tries the counter from 1 upward until no stored plan has the name; if names ending in 1
		// and 2 exist, the one ending in 3 is returned. Each probe opens and closes the database.
		do {
			number ++;
			name = date+FmTmApplication.getInstance().getString(R.string.FMShoppingPlanManager_text)+number;
		} while (db.searchPlanName(name));
		
		return name;
	}
	
	public boolean searchName(String name){
		return db.searchPlanName(name);
	}
}
