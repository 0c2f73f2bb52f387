/*
 * Adds a dmPic string to everything ModifyCityDMEntity holds.
 */
package com.albetra.entity;

public class StartDMEntity extends ModifyCityDMEntity {
    private String dmPic;

    public String getDmPic() {
        return dmPic;
    }

    public void setDmPic(String dmPic) {
        this.dmPic = dmPic;
    }
}
