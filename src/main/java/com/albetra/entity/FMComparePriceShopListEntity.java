/*
 * Holds the shop price section: a total price string, a list of FMComparePriceShopListInfoEntity
 * rows that starts empty, and an error flag that only setError changes.
 */
package com.albetra.entity;

import java.util.ArrayList;
import java.util.List;

public class FMComparePriceShopListEntity {
	
	//是否出错
	private boolean error = false;
	
	//商品总价格
	private String shopprice;
	
	//商品列表信息集合
    private List<FMComparePriceShopListInfoEntity> shoplist = new ArrayList<FMComparePriceShopListInfoEntity>();
     
    //设置接口失败信息
 	public void setError(boolean err) {
 		this.error = err;
 	}
 	
 	//获取接口失败信息
 	public boolean getError() {
 		return this.error;
 	}
     	
     //获取指定介质商品的总价格
    public String getShopPrice() {
    	return shopprice;
    }
	
	//获取指定介质商品的总价格
    public String getShopprice() {
    	return shopprice;
    }

    //设置商品总价格
    public void setShopprice(String shopprice) {
        this.shopprice = shopprice;
    }
    
    //获取指定介质商品的列表信息集合
    public List<FMComparePriceShopListInfoEntity> getShoplist() {
        return shoplist;
    }

    //设置某介质商品的列表信息集合
    public void setShoplist(List<FMComparePriceShopListInfoEntity> shoplist) {
    	this.shoplist = shoplist;
    }
 
}
