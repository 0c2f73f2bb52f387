// A stand-in for the Baidu location SDK's BDLocation, for running here: one fix as the stand-in LocationClient reports it.
package com.baidu.location;

public class BDLocation {
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final String province;
    private final String city;

    BDLocation(int locType, double latitude, double longitude, String province, String city) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.province = province;
        this.city = city;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    /**
     * Joins only province and city, whereas the SDK's address string also gives the district and
     * street.
     */
    public String getAddrStr() {
        if (city == null) {
            return null;
        }
        return city.equals(province) ? city : province + city;
    }
}
