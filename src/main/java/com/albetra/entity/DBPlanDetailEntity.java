/*
 * One line item of a plan, tied to its plan through planId, with goods name, price, quantity,
 * remark, goods id, promotion text and a delete flag.
 */
package com.albetra.entity;

public class DBPlanDetailEntity {
	
	private int planId;
	private String goodsName;
	private String price;
	/**
	 * The quantity and the price are held as strings, so no numeric checks happen here.
	 */
	private String number;
	private String remark;
	private String goodsId;
	private String promotionContent;
	/**
	 * A plain int flag; nothing in this class reads or interprets it.
	 */
	private int isDelete;
	
	
	/**
	 * The only constructor, so every instance must be built with all eight values; the setters can
	 * change them later.
	 */
	public DBPlanDetailEntity(int planId, String goodsName, String price,
			String number, String remark, String goodsId,
			String promotionContent, int isDelete) {
		super();
		this.planId = planId;
		this.goodsName = goodsName;
		this.price = price;
		this.number = number;
		this.remark = remark;
		this.goodsId = goodsId;
		this.promotionContent = promotionContent;
		this.isDelete = isDelete;
	}
	public void setPlanId(int planId){
		this.planId = planId;
	}
	public int getPlanId(){
		return this.planId;
	}
	
	public void setGoodsName(String goodsName){
		this.goodsName = goodsName;
	}
	public String getGoodsName(){
		return this.goodsName;
	}
	
	public void setPrice(String price){
		this.price = price;
	}
	public String getPrice(){
		return this.price;
	}
	
	public void setNumber(String number){
		this.number = number;
	}
	public String getNumber(){
		return this.number;
	}
	
	public void setRemark(String remark){
		this.remark = remark;
	}
	public String getRemark(){
		return this.remark;
	}
	
	public void setGoodsId(String goodsId){
		this.goodsId = goodsId;
	}
	public String getGoodsId(){
		return this.goodsId;
	}
	
	public void setPromotionContent(String promotionContent){
		this.promotionContent = promotionContent;
	}
	public String getPromotionContent(){
		return this.promotionContent;
	}
	
	public void setIsDelete(int isDelete){
		this.isDelete = isDelete;
	}
	public int getIsDelete(){
		return this.isDelete;
	}
	

}
