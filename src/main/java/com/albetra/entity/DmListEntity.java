/*
 * Serializable wrapper holding a list of DmEntity items; the list stays null until setDmlist is
 * called.
 */
package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

public class DmListEntity implements Serializable {

	private List<DmEntity> dmlist;

	public List<DmEntity> getDmlist() {
		return dmlist;
	}

	public void setDmlist(List<DmEntity> dmlist) {
		this.dmlist = dmlist;
	}
}
