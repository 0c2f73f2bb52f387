/*
 * Holds one exchange record: an id, goods name, description, memo and a time string. It has plain
 * accessors and no equality rules.
 */
package com.albetra.entity;

import java.io.Serializable;

public class ScoreExchangeEntity implements Serializable {
    private int exchangeId;
    private String exchangeGoodsName;
    private String exchangeDescp;
    private String memo;

    public String getExchangeDescp() {
        return exchangeDescp;
    }

    public void setExchangeDescp(String exchangeDescp) {
        this.exchangeDescp = exchangeDescp;
    }

    public String getExchangeGoodsName() {
        return exchangeGoodsName;
    }

    public void setExchangeGoodsName(String exchangeGoodsName) {
        this.exchangeGoodsName = exchangeGoodsName;
    }

    public int getExchangeId() {
        return exchangeId;
    }

    public void setExchangeId(int exchangeId) {
        this.exchangeId = exchangeId;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * The time field used by these accessors is declared at the end of the class; Java allows
     * fields anywhere in the class body.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Stored as text; nothing here parses it.
     */
    private String time;
}
