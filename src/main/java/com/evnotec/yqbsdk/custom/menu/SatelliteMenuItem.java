package com.evnotec.yqbsdk.custom.menu;

/**
 * One item of a SatelliteMenu: the id its click reports and the drawable it shows.
 */
public class SatelliteMenuItem {
	final int id;
	final int imgResourceId;

	public SatelliteMenuItem(int id, int imgResourceId) {
		this.id = id;
		this.imgResourceId = imgResourceId;
	}
}
