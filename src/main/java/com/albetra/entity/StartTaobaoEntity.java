/*
 * Carries three strings in one serializable bean, with equals and hashCode based on all three
 * values.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * 启动淘宝js,ua,ip实体类
 */

public class StartTaobaoEntity implements Serializable  {
    private String taobaojs;
    private String taobaoagent;
    private String taobaoip;

    /**
     * Only calls super, so all three fields start as null until their setters run.
     */
    public StartTaobaoEntity() {
        super();
    }

    public String getTaobaojs() {
        return taobaojs;
    }

    public void setTaobaojs(String taobaojs) {
        this.taobaojs = taobaojs;
    }

    public String getTaobaoagent() {
        return taobaoagent;
    }

    public void setTaobaoagent(String taobaoagent) {
        this.taobaoagent = taobaoagent;
    }

    public String getTaobaoip() {
        return taobaoip;
    }

    public void setTaobaoip(String taobaoip) {
        this.taobaoip = taobaoip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StartTaobaoEntity)) return false;

        StartTaobaoEntity that = (StartTaobaoEntity) o;

        // Two nulls match, and a null against any value does not, so an unset field never equals
        // an empty string.
        if (taobaoagent != null ? !taobaoagent.equals(that.taobaoagent) : that.taobaoagent != null)
            return false;
        if (taobaoip != null ? !taobaoip.equals(that.taobaoip) : that.taobaoip != null)
            return false;
        if (taobaojs != null ? !taobaojs.equals(that.taobaojs) : that.taobaojs != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds in taobaojs, taobaoagent and taobaoip in that order. With only taobaoip set to
        // "a", whose String hash is 97, the steps give 0, 0 and 97.
        int result = taobaojs != null ? taobaojs.hashCode() : 0;
        result = 31 * result + (taobaoagent != null ? taobaoagent.hashCode() : 0);
        result = 31 * result + (taobaoip != null ? taobaoip.hashCode() : 0);
        return result;
    }
}
