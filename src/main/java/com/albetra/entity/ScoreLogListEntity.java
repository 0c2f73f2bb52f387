/*
 * Adds a list of ScoreOrPointLogEntity entries to the paging data inherited from BasePageEntity.
 */
package com.albetra.entity;

import java.util.List;

public class ScoreLogListEntity extends BasePageEntity {
    private List<ScoreOrPointLogEntity> scoreList;

    public List<ScoreOrPointLogEntity> getScoreList() {
        return scoreList;
    }

    public void setScoreList(List<ScoreOrPointLogEntity> list) {
        this.scoreList = list;
    }
}
