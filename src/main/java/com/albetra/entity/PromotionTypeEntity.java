/*
 * Describes one promotion type by id, name, description, short form and an int icon. All five are
 * set at construction, and the setters can change them later.
 */
package com.albetra.entity;

import java.io.Serializable;

public class PromotionTypeEntity implements Serializable{
    private int ptypeid;
    private String typedescp;
    /**
     * The icon is held as an int, not as an image path or URL.
     */
    private int typeicon;
    private String typename;
    private String typeshort;
    
    /**
     * The parameters run id, name, description, short form, icon, which differs from the field
     * order, so positional calls must follow this signature. Declaring this constructor removes
     * the implicit no-argument one.
     */
    public PromotionTypeEntity(int ptypeid, String typename, String typedescp, String typeshort, int typeicon) {
        super();
        this.ptypeid = ptypeid;
        this.typedescp = typedescp;
        this.typeicon = typeicon;
        this.typename = typename;
        this.typeshort = typeshort;
    }
    
    public int getPtypeid() {
        return ptypeid;
    }
    public void setPtypeid(int ptypeid) {
        this.ptypeid = ptypeid;
    }
    public String getTypedescp() {
        return typedescp;
    }
    public void setTypedescp(String typedescp) {
        this.typedescp = typedescp;
    }
    public int getTypeicon() {
        return typeicon;
    }
    public void setTypeicon(int typeicon) {
        this.typeicon = typeicon;
    }
    public String getTypename() {
        return typename;
    }
    public void setTypename(String typename) {
        this.typename = typename;
    }
    public String getTypeshort() {
        return typeshort;
    }
    public void setTypeshort(String typeshort) {
        this.typeshort = typeshort;
    }


}
