/*
 * Serializable wrapper pairing an int points total with a list of ExchangePointEntity items.
 */
package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

public class ExchangePointListEntity implements Serializable {

    private int points;

    /**
     * The list stays null until setExchangelist is called; points reads 0 until set.
     */
    private List<ExchangePointEntity> exchangelist;

    public List<ExchangePointEntity> getExchangelist() {
        return exchangelist;
    }

    public void setExchangelist(List<ExchangePointEntity> exchangelist) {
        this.exchangelist = exchangelist;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }
}
