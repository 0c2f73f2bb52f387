package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Holds a province name and its list of ProvinceCityEntity cities, with equality and hashing over
 * both fields.
 */
public class ProvinceEntity implements Serializable {
    private String name;
    private List<ProvinceCityEntity> cityList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ProvinceCityEntity> getCityList() {
        return cityList;
    }

    public void setCityList(List<ProvinceCityEntity> cityList) {
        this.cityList = cityList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProvinceEntity)) return false;

        ProvinceEntity that = (ProvinceEntity) o;

        // The lists compare by List.equals, pairing elements in order through
        // ProvinceCityEntity.equals. The same cities in a different order therefore make two
        // provinces unequal.
        return !(cityList != null ? !cityList.equals(that.cityList) : that.cityList != null) && !(name != null ? !name.equals(that.name) : that.name != null);

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        // The list hash depends on every element, so changing a city after the province is put in
        // a hash-based collection changes its hash there.
        result = 31 * result + (cityList != null ? cityList.hashCode() : 0);
        return result;
    }
}
