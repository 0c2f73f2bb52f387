/*
 * Adds a list of ScoreExchangeEntity records to the paging data inherited from BasePageEntity.
 */
package com.albetra.entity;

import java.util.List;

public class ScoreExchangeListEntity extends BasePageEntity {
    private List<ScoreExchangeEntity> exchangeList;

    public List<ScoreExchangeEntity> getExchangeList() {
        return exchangeList;
    }

    public void setExchangeList(List<ScoreExchangeEntity> exchangeList) {
        this.exchangeList = exchangeList;
    }
}
