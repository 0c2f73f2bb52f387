/*
 * Holds a result code and an error message beside point and score values. The class only stores
 * them, and no method here decides what a resCode value means.
 */
package com.albetra.entity;

import java.io.Serializable;

public class SignEntity implements Serializable {
    private int points;
    private int score;
    /**
     * No code values are defined in this class, and errmsg stays null until set.
     */
    private int resCode;
    private String errmsg;

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getResCode() {
        return resCode;
    }

    public void setResCode(int resCode) {
        this.resCode = resCode;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }


}
