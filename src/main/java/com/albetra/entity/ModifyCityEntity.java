package com.albetra.entity;

import java.io.Serializable;

/**
 * Reply of modifyCity: the city now served and its DM.
 */
public class ModifyCityEntity implements Serializable {
	private int cityId;
	private String city;
	private ModifyCityDMEntity dm;

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public ModifyCityDMEntity getDm() {
		return dm;
	}

	public void setDm(ModifyCityDMEntity dm) {
		this.dm = dm;
	}
}
