/*
 * Holds the online-shop price section: a total price string, a list of
 * FMComparePriceEshopListInfoEntity rows that starts empty, and an error flag that only setError
 * changes.
 */
package com.albetra.entity;

import java.util.ArrayList;
import java.util.List;

public class FMComparePriceEshopListEntity {
	
	//是否出错
	private boolean error = false;
	
	//商品总价格
	private String eshopprice;
	
	//商品列表信息集合
    private List<FMComparePriceEshopListInfoEntity> eshoplist = new ArrayList<FMComparePriceEshopListInfoEntity>();
     
    //设置接口失败信息
 	public void setError(boolean err) {
 		this.error = err;
 	}
 	
 	//获取接口失败信息
 	public boolean getError() {
 		return this.error;
 	}
     	
     //获取指定介质商品的总价格
    public String getEshopPrice() {
    	return eshopprice;
    }
	
	//获取指定介质商品的总价格
    public String getEshopprice() {
    	return eshopprice;
    }

    //设置商品总价格
    public void setEshopprice(String eshopprice) {
        this.eshopprice = eshopprice;
    }
    
    //获取指定介质商品的列表信息集合
    public List<FMComparePriceEshopListInfoEntity> getEshoplist() {
        return eshoplist;
    }

    //设置某介质商品的列表信息集合
    public void setEshoplist(List<FMComparePriceEshopListInfoEntity> eshoplist) {
    	this.eshoplist = eshoplist;
    }
 
}
