/*
 * Groups a welfare task list with score, points, check-in counters and theme details in one
 * serializable bean with plain accessors. equals and hashCode depend on just four fields: points,
 * checkinCnt, checkinToday and tasklist. Beans that differ only in score, theme or the other
 * counters are therefore equal and hash alike. Task comparison goes through List.equals, which
 * checks size and then each element in order with that element's equals.
 */
package com.albetra.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 福利任务列表实体类
 */
public class WelfareTaskListEntity implements Serializable{

    /**
     * score, checkinPoints, checkinScore, fmUid and the theme fields below are only read and
     * written through accessors and take no part in equals or hashCode.
     */
    private int score;
    private int checkinPoints;
    private int checkinScore;
    private int fmUid;
    private int themeAuth;
    private String themeDescp;
    private String themeIcon;
    private int themeId;
    private String themeName;
    private int themeNum;
    private int checkinCnt;
    private int checkinToday;
    private int points;
    /**
     * The getter returns this list object itself, so changes made through it alter this bean's
     * equality and hash, which matters while the bean is a hash key.
     */
    private List<WelfareTaskEntity> tasklist;

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getCheckinPoints() {
        return checkinPoints;
    }

    public void setCheckinPoints(int checkinPoints) {
        this.checkinPoints = checkinPoints;
    }

    public int getCheckinScore() {
        return checkinScore;
    }

    public void setCheckinScore(int checkinScore) {
        this.checkinScore = checkinScore;
    }

    public int getFmUid() {
        return fmUid;
    }

    public void setFmUid(int fmUid) {
        this.fmUid = fmUid;
    }

    public int getThemeAuth() {
        return themeAuth;
    }

    public void setThemeAuth(int themeAuth) {
        this.themeAuth = themeAuth;
    }

    public String getThemeDescp() {
        return themeDescp;
    }

    public void setThemeDescp(String themeDescp) {
        this.themeDescp = themeDescp;
    }

    public String getThemeIcon() {
        return themeIcon;
    }

    public void setThemeIcon(String themeIcon) {
        this.themeIcon = themeIcon;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public int getThemeNum() {
        return themeNum;
    }

    public void setThemeNum(int themeNum) {
        this.themeNum = themeNum;
    }

    public int getCheckinCnt() {
        return checkinCnt;
    }

    public void setCheckinCnt(int checkinCnt) {
        this.checkinCnt = checkinCnt;
    }

    public int getCheckinToday() {
        return checkinToday;
    }

    public void setCheckinToday(int checkinToday) {
        this.checkinToday = checkinToday;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public List<WelfareTaskEntity> getTasklist() {
        return tasklist;
    }

    public void setTasklist(List<WelfareTaskEntity> tasklist) {
        this.tasklist = tasklist;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WelfareTaskListEntity)) return false;

        WelfareTaskListEntity that = (WelfareTaskListEntity) o;

        // The three int counters are tested first, and the ten other scalar fields are never
        // compared.
        if (checkinCnt != that.checkinCnt) return false;
        if (checkinToday != that.checkinToday) return false;
        if (points != that.points) return false;
        // A null tasklist matches only another null, so an empty list does not equal a null one.
        if (tasklist != null ? !tasklist.equals(that.tasklist) : that.tasklist != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // With points 10, checkinCnt 3, checkinToday 1 and a null tasklist, the steps give 10,
        // 313, 9704 and 300824. An empty tasklist adds 1 instead, since the hash of an empty List
        // is 1, giving 300825.
        int result = points;
        result = 31 * result + checkinCnt;
        result = 31 * result + checkinToday;
        result = 31 * result + (tasklist != null ? tasklist.hashCode() : 0);
        return result;
    }
}
