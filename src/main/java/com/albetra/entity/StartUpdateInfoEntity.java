/*
 * Holds update details as a serializable bean: an int type code, two URL strings, version number,
 * title and subtitle text, and a list of info lines. Every field is set and read directly without
 * checks. equals and hashCode both use all seven fields, so two beans with the same values compare
 * equal and hash alike.
 */
package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 启动更新实体类
 */
public class StartUpdateInfoEntity implements Serializable{

    /**
     * Any int is accepted here, and no particular value is given a meaning in this class.
     */
    private int updateType;//更新类型
    private String updateUrl;
    private String reviewUrl;
    /**
     * The version is text, so equals compares it as a string, not as a number: "1.10" and "1.1"
     * are unequal.
     */
    private String versionNum;
    private String versionTitle;
    private String versionSubTitle;
    /**
     * Compared with List.equals, so the same lines in another order make two beans unequal. The
     * getter returns this same list, so edits through it change the bean's equality and hash.
     */
    private List<String> versionInfo;

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public String getReviewUrl() {
        return reviewUrl;
    }

    public void setReviewUrl(String reviewUrl) {
        this.reviewUrl = reviewUrl;
    }

    public String getVersionNum() {
        return versionNum;
    }

    public void setVersionNum(String versionNum) {
        this.versionNum = versionNum;
    }

    public String getVersionTitle() {
        return versionTitle;
    }

    public void setVersionTitle(String versionTitle) {
        this.versionTitle = versionTitle;
    }

    public String getVersionSubTitle() {
        return versionSubTitle;
    }

    public void setVersionSubTitle(String versionSubTitle) {
        this.versionSubTitle = versionSubTitle;
    }

    public List<String> getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(List<String> versionInfo) {
        this.versionInfo = versionInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Returns false for null or a foreign type, while subclass instances pass.
        if (!(o instanceof StartUpdateInfoEntity)) return false;

        StartUpdateInfoEntity that = (StartUpdateInfoEntity) o;

        // The int type is checked first, then each string and the list null-safely, where two
        // nulls match.
        if (updateType != that.updateType) return false;
        if (reviewUrl != null ? !reviewUrl.equals(that.reviewUrl) : that.reviewUrl != null)
            return false;
        if (updateUrl != null ? !updateUrl.equals(that.updateUrl) : that.updateUrl != null)
            return false;
        if (versionInfo != null ? !versionInfo.equals(that.versionInfo) : that.versionInfo != null)
            return false;
        if (versionNum != null ? !versionNum.equals(that.versionNum) : that.versionNum != null)
            return false;
        if (versionSubTitle != null ? !versionSubTitle.equals(that.versionSubTitle) : that.versionSubTitle != null)
            return false;
        if (versionTitle != null ? !versionTitle.equals(that.versionTitle) : that.versionTitle != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Seeds with updateType and multiplies by 31 before each of the six other fields. With
        // updateType 2 and all else null that gives 2 * 31^6 = 1775007362. With updateType 3 the
        // product passes the int maximum and wraps to a negative value without error.
        int result = updateType;
        result = 31 * result + (updateUrl != null ? updateUrl.hashCode() : 0);
        result = 31 * result + (reviewUrl != null ? reviewUrl.hashCode() : 0);
        result = 31 * result + (versionNum != null ? versionNum.hashCode() : 0);
        result = 31 * result + (versionTitle != null ? versionTitle.hashCode() : 0);
        result = 31 * result + (versionSubTitle != null ? versionSubTitle.hashCode() : 0);
        result = 31 * result + (versionInfo != null ? versionInfo.hashCode() : 0);
        return result;
    }
}
