/*
 * Carries two lists: hot cities as ProvinceHotcityEntity, and provinces as ProvinceEntity, each
 * holding its own cities. Equality and hashing cover both lists, nested down to the city entries.
 */
package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

public class ProvinceListEntity implements Serializable {
    private List<ProvinceHotcityEntity> hotcityList;
    private List<ProvinceEntity> provinceList;

    public List<ProvinceHotcityEntity> getHotcityList() {
        return hotcityList;
    }

    public void setHotcityList(List<ProvinceHotcityEntity> hotcityList) {
        this.hotcityList = hotcityList;
    }

    public List<ProvinceEntity> getProvinceList() {
        return provinceList;
    }

    public void setProvinceList(List<ProvinceEntity> provinceList) {
        this.provinceList = provinceList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProvinceListEntity)) return false;

        ProvinceListEntity that = (ProvinceListEntity) o;

        // Both lists must be equal element by element in order, or both null; a null list never
        // equals an empty one.
        return !(hotcityList != null ? !hotcityList.equals(that.hotcityList) : that.hotcityList != null) && !(provinceList != null ? !provinceList.equals(that.provinceList) : that.provinceList != null);

    }

    @Override
    public int hashCode() {
        int result = hotcityList != null ? hotcityList.hashCode() : 0;
        // Under the List contract an empty list hashes to 1 while null adds 0, so null and empty
        // lists give different hashes. With both lists null the result is 0.
        result = 31 * result + (provinceList != null ? provinceList.hashCode() : 0);
        return result;
    }
}
