/*
 * Holds three strings with plain accessors and declares no equals or hashCode, so instances
 * compare by identity. StartEntity.equals therefore matches its searchHot field only when both
 * sides hold the same instance.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * 热搜实体类
 */

public class StartSearchHotEntity implements Serializable {
    private String searchDescp;
    private String searchPic;
    private String searchTitle;

    public String getSearchDescp() {
        return searchDescp;
    }

    public void setSearchDescp(String searchDescp) {
        this.searchDescp = searchDescp;
    }

    public String getSearchPic() {
        return searchPic;
    }

    public void setSearchPic(String searchPic) {
        this.searchPic = searchPic;
    }

    public String getSearchTitle() {
        return searchTitle;
    }

    public void setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
    }
}
