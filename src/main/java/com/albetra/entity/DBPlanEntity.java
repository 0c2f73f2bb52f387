/*
 * Plan header holding a name, a timer flag, a creation date and a second date string.
 */
package com.albetra.entity;

public class DBPlanEntity {
	/**
	 * The only constructor, so each plan needs all four values up front. This class has no id
	 * field, unlike the planId in DBPlanDetailEntity.
	 */
	public DBPlanEntity(String planName, int istimerAvailable,
			String createDate, String date) {
		super();
		this.planName = planName;
		this.istimerAvailable = istimerAvailable;
		this.createDate = createDate;
		this.date = date;
	}
	public void setPlanName(String planName){
		this.planName = planName;
	}
	public String getPlanName(){
		return this.planName;
	}
	
	public void setIstimerAvailable(int istimerAvailable){
		this.istimerAvailable = istimerAvailable;
	}
	public int getIstimerAvailable(){
		return this.istimerAvailable;
	}
	
	public void setCreateDate(String createDate){
		this.createDate = createDate;
	}
	public String getCreateDate(){
		return this.createDate;
	}
	
	public void setDate(String date){
		this.date = date;
	}
	public String getDate(){
		return this.date;
	}
	
	private String planName;	
	private int istimerAvailable;	
	private String createDate;
	private String date;
}
