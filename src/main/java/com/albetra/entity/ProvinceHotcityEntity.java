package com.albetra.entity;

/**
 * Adds a province name to a city entry and redefines equality and hashing to cover cityId, city
 * and province.
 */
public class ProvinceHotcityEntity extends ProvinceCityEntity {
    private String province;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProvinceHotcityEntity)) return false;

        ProvinceHotcityEntity that = (ProvinceHotcityEntity) o;

        // Compares the inherited protected fields directly instead of calling super.equals, then
        // compares the province null-safely.
        return !(cityId != that.cityId) && !(city != null ? !city.equals(that.city) : that.city != null) &&
                !(province != null ? !province.equals(that.province) : that.province != null);

    }

    @Override
    public int hashCode() {
        // Starts from cityId. For cityId 1 with a null city and a null province, the steps give 1,
        // then 31, then 961.
        int result = cityId;
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (province != null ? province.hashCode() : 0);
        return result;
    }
}
