package com.albetra.entity;

import java.io.Serializable;

/**
 * Pairs a city name with a numeric city id and gives value equality over both. The fields are
 * protected so that ProvinceHotcityEntity can compare them directly.
 */
public class ProvinceCityEntity implements Serializable {
    protected String city;
    protected int cityId;
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public int getCityId() {
        return cityId;
    }
    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProvinceCityEntity)) return false;

        ProvinceCityEntity that = (ProvinceCityEntity) o;

        // Equal when the ids match and the names match null-safely; two null names count as equal.
        return !(cityId != that.cityId) && !(city != null ? !city.equals(that.city) : that.city != null);

    }

    @Override
    public int hashCode() {
        // Example: a null city with cityId 5 gives 0 * 31 + 5 = 5.
        int result = city != null ? city.hashCode() : 0;
        result = 31 * result + cityId;
        return result;
    }
}
