/*
 * Carries a total count beside a list of SearchGoodEntity results. The two are set separately, so
 * nothing here makes totalGoods equal the list size.
 */
package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

public class SearchGoodListEntity implements Serializable {
    private int totalGoods;
    private List<SearchGoodEntity> searchList;

    public int getTotalGoods() {
        return totalGoods;
    }

    public void setTotalGoods(int totalGoods) {
        this.totalGoods = totalGoods;
    }

    public List<SearchGoodEntity> getSearchList() {
        return searchList;
    }

    public void setSearchList(List<SearchGoodEntity> searchList) {
        this.searchList = searchList;
    }
}
