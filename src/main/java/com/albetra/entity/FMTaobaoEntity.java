/*
 * Wraps a list of FMTaobaoListInfoEntity items with a total count and a boolean error flag, and is
 * Serializable. The list starts empty and the flag false, so a new instance means no error and no
 * items.
 */
package com.albetra.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FMTaobaoEntity implements Serializable{
	private boolean error=false;
	private int totalNum;
	private List<FMTaobaoListInfoEntity> taobaolist=new ArrayList<FMTaobaoListInfoEntity>();
	public void setError(boolean err){
		this.error=err;
	}
	public boolean getError(){
		return error;
	}
	public int getTotalNum() {
		return totalNum;
	}
	public List<FMTaobaoListInfoEntity> getTaobaolist() {
		return taobaolist;
	}
	public void setTaobaolist(List<FMTaobaoListInfoEntity> taobaolist) {
		this.taobaolist = taobaolist;
	}
	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}
}
