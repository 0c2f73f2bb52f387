/*
 * Extends the third-party login bean with eight fields: an id string, a city name and city id, and
 * five ints, each behind a plain accessor. equals and hashCode look only at these eight fields and
 * call neither super.equals nor super.hashCode. weibouid and anything else inherited from
 * ThirdLoginEntity or LoginEntity therefore has no effect on them. Two users differing only in
 * inherited fields are equal and share a hash.
 */
package com.albetra.entity;

/**
 * 启动登录用户信息实体类
 */

public class StartUserInfoEntity extends ThirdLoginEntity {

    private String jiaid;
    private String city;
    private int cityId;
    /**
     * 广告赠送积分
     */
    private int giftpoints;
    /**
     * These four ints take any number, and no setter checks or limits them.
     */
    private int clearcache;
    private int resetlocation;
    private int jpushregister;
    private int addDeviceInfo;

    public int getAddDeviceInfo() {
        return addDeviceInfo;
    }

    public void setAddDeviceInfo(int addDeviceInfo) {
        this.addDeviceInfo = addDeviceInfo;
    }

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

    public int getClearcache() {
        return clearcache;
    }

    public void setClearcache(int clearcache) {
        this.clearcache = clearcache;
    }

    public int getGiftpoints() {
        return giftpoints;
    }

    public void setGiftpoints(int giftpoints) {
        this.giftpoints = giftpoints;
    }

    public String getJiaid() {
        return jiaid;
    }

    public void setJiaid(String jiaid) {
        this.jiaid = jiaid;
    }

    public int getJpushregister() {
        return jpushregister;
    }

    public void setJpushregister(int jpushregister) {
        this.jpushregister = jpushregister;
    }

    public int getResetlocation() {
        return resetlocation;
    }

    public void setResetlocation(int resetlocation) {
        this.resetlocation = resetlocation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Null fails this test, and any subclass instance passes it.
        if (!(o instanceof StartUserInfoEntity)) return false;

        StartUserInfoEntity that = (StartUserInfoEntity) o;

        // Six int comparisons come first, then null-safe checks on city and jiaid.
        if (addDeviceInfo != that.addDeviceInfo) return false;
        if (cityId != that.cityId) return false;
        if (clearcache != that.clearcache) return false;
        if (giftpoints != that.giftpoints) return false;
        if (jpushregister != that.jpushregister) return false;
        if (resetlocation != that.resetlocation) return false;
        if (city != null ? !city.equals(that.city) : that.city != null)
            return false;
        if (jiaid != null ? !jiaid.equals(that.jiaid) : that.jiaid != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same eight fields as equals. With jiaid and city null, only cityId 7 set and
        // the five later ints at zero, result runs 0, 0, 7, then 217, 6727, 208537, 6464647 and
        // 200404057.
        int result = jiaid != null ? jiaid.hashCode() : 0;
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + cityId;
        result = 31 * result + giftpoints;
        result = 31 * result + clearcache;
        result = 31 * result + resetlocation;
        result = 31 * result + jpushregister;
        result = 31 * result + addDeviceInfo;
        return result;
    }
}
