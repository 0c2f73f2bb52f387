package com.albetra.entity;

import java.io.Serializable;

/**
 * A shopping plan row of the local database (ShoppingPlanDB); detail is the text of its
 * goods lines.
 */
public class FMShoppingPlanEntity implements Serializable {
	private int id;
	private String planName;
	private int istimerAvailable;
	private String createDate;
	private String date;
	private String detail;

	public FMShoppingPlanEntity(int id, String planName, int istimerAvailable, String createDate,
			String date, String detail) {
		this.id = id;
		this.planName = planName;
		this.istimerAvailable = istimerAvailable;
		this.createDate = createDate;
		this.date = date;
		this.detail = detail;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPlanName() {
		return planName;
	}

	public void setPlanName(String planName) {
		this.planName = planName;
	}

	public int getIstimerAvailable() {
		return istimerAvailable;
	}

	public void setIstimerAvailable(int istimerAvailable) {
		this.istimerAvailable = istimerAvailable;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
