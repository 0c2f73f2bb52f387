/*
 * Holds five strings with plain accessors and no checks, so any of them may be null. It overrides
 * neither equals nor hashCode, so two instances with equal text are unequal unless they are the
 * same object. StartEntity's equality and hash therefore depend on which instance its secKill
 * field holds.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * 秒杀实体类
 */

public class StartSecKillEntity implements Serializable{
    private String secKillAd;
    private String secKillDescp;
    private String secKillIcon;
    private String secKillPic;
    private String secKillTitle;

    public String getSecKillAd() {
        return secKillAd;
    }

    public void setSecKillAd(String secKillAd) {
        this.secKillAd = secKillAd;
    }

    public String getSecKillDescp() {
        return secKillDescp;
    }

    public void setSecKillDescp(String secKillDescp) {
        this.secKillDescp = secKillDescp;
    }

    public String getSecKillIcon() {
        return secKillIcon;
    }

    public void setSecKillIcon(String secKillIcon) {
        this.secKillIcon = secKillIcon;
    }

    public String getSecKillPic() {
        return secKillPic;
    }

    public void setSecKillPic(String secKillPic) {
        this.secKillPic = secKillPic;
    }

    public String getSecKillTitle() {
        return secKillTitle;
    }

    public void setSecKillTitle(String secKillTitle) {
        this.secKillTitle = secKillTitle;
    }

}
