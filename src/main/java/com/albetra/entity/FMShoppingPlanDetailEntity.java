/*
 * Stores one item line of a shopping plan: its own id, the planId it belongs to, goods name and
 * id, price, quantity, remark, promotion text and an int delete marker. It implements
 * Serializable, so instances can go through Java serialization. Every field has a public getter
 * and setter.
 */
package com.albetra.entity;

import java.io.Serializable;

public class FMShoppingPlanDetailEntity implements Serializable {
    
	private int id;
	private int planId;
	private String goodsName;
	/**
	 * Price and quantity are Strings, so any arithmetic on them needs parsing first, for example
	 * Double.parseDouble on the price.
	 */
	private String price;
	private String number;
	private String remark;
	private String goodsId;
	private String promotionContent;
	/**
	 * The int is stored and returned unchanged; this class gives its values no meaning.
	 */
	private int isDelete; 
	
	/**
	 * Positional constructor: price, number, remark, goodsId and promotionContent are adjacent
	 * Strings, so passing them in the wrong order compiles without error.
	 */
	public FMShoppingPlanDetailEntity(int id,int planId,String goodsName,String price,
			String number,String remark,String goodsId,String promotionContent,int isDelete){
		this.id = id;
		this.planId = planId;
		this.goodsName = goodsName;
		this.price = price;
		this.number = number;
		this.remark = remark;
		this.goodsId = goodsId;
		this.promotionContent = promotionContent;
		this.isDelete = isDelete;
	}
	
	public void setId(int id){
		this.id = id;
	}
	
	public int getId(){
		return id;
	}
	
	public void setPlanId(int planId){
		this.planId = planId;
	}
	
	public int getPlanId(){
		return planId;
	}
	
	public void setGoodsName(String name){
		this.goodsName = name;
	}
	
	public String getGoodsName(){
		return goodsName;
	}
	
	public void setPrice(String price){
		this.price = price;
	}
	
	public String getPrice(){
		return price;
	}
	
	public void setNumber(String number){
		this.number = number;
	}
	
	public String getNumber(){
		return number;
	}
	
	public void setRemark(String remark){
		this.remark = remark;
	}
	
	public String getRemark(){
		return remark;
	}
	
	public void setGoodsId(String goodsId){
		this.goodsId = goodsId;
	}
	
	public String getGoodsId(){
		return goodsId;
	}
	
	public void setPromotionContent(String promotionContent){
		this.promotionContent = promotionContent;
	}
	
	public String getPromotionContent(){
		return promotionContent;
	}
	
	public void setIsDelete(int isDelete){
		this.isDelete = isDelete;
	}
	
	public int getIsDelete(){
		return isDelete;
	}
}
