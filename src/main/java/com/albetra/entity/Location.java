package com.albetra.entity;

import java.io.Serializable;

/**
 * 当前地理位置信息
 * 
 */
public class Location implements Serializable {

	/**
	 * 经度
	 */
	private double longitude;
	/**
	 * 纬度
	 */
	private double latitude;
	/**
	 * 省份
	 */
	private String province;
	/**
	 * 市级
	 */
	private String city;
	/**
	 * 详细地址
	 */
	private String addr;

	/**
	 * The only constructor, so every instance needs all five values up front. The setters can
	 * still change them later.
	 */
	public Location(double longitude, double latitude, String province,
			String city, String addr) {
		super();
		this.longitude = longitude;
		this.latitude = latitude;
		this.province = province;
		this.city = city;
		this.addr = addr;
	}

	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * @param longitude
	 *            the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * @param latitude
	 *            the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the province
	 */
	public String getProvince() {
		return province;
	}

	/**
	 * @param province
	 *            the province to set
	 */
	public void setProvince(String province) {
		this.province = province;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @param city
	 *            the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return the addr
	 */
	public String getAddr() {
		return addr;
	}

	/**
	 * @param addr
	 *            the addr to set
	 */
	public void setAddr(String addr) {
		this.addr = addr;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Location))
			return false;

		Location location = (Location) o;

		// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
		// This keeps equals consistent with hashCode.
		if (Double.compare(location.longitude, longitude) != 0)
			return false;
		if (Double.compare(location.latitude, latitude) != 0)
			return false;
		if (province != null ? !province.equals(location.province)
				: location.province != null)
			return false;
		if (city != null ? !city.equals(location.city) : location.city != null)
			return false;
		return addr != null ? addr.equals(location.addr)
				: location.addr == null;

	}

	@Override
	public int hashCode() {
		int result;
		long temp;
		// Each double is folded from 64 to 32 bits by XOR of its two halves. Example: -0.0 has
		// bits 0x8000000000000000, which folds to 0x80000000. 0.0 folds to 0, matching the fact
		// that equals keeps them apart.
		temp = Double.doubleToLongBits(longitude);
		result = (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(latitude);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (province != null ? province.hashCode() : 0);
		result = 31 * result + (city != null ? city.hashCode() : 0);
		result = 31 * result + (addr != null ? addr.hashCode() : 0);
		return result;
	}

}
