/*
 * Extends ShareEntity with the fields of one welfare task: text for detail, download link,
 * explanation, icons and title, plus int fields such as task id and type id. Each has a plain
 * getter and setter with no checks. The class declares no equals or hashCode of its own, so
 * comparing lists of these tasks relies on whatever ShareEntity or Object supplies.
 */
package com.albetra.entity;

/**
 * 福利任务实体类
 */

public class WelfareTaskEntity extends ShareEntity {
    private String detail;
    private String downloadurl;
    /**
     * downloadwebview and login are plain ints, and no value is checked or limited here.
     */
    private int downloadwebview;
    private String explain;
    private String hoticon;
    private int login;

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDownloadurl() {
        return downloadurl;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public int getDownloadwebview() {
        return downloadwebview;
    }

    public void setDownloadwebview(int downloadwebview) {
        this.downloadwebview = downloadwebview;
    }

    public String getExplain() {
        return explain;
    }

    public void setExplain(String explain) {
        this.explain = explain;
    }

    public String getHoticon() {
        return hoticon;
    }

    public void setHoticon(String hoticon) {
        this.hoticon = hoticon;
    }

    public int getLogin() {
        return login;
    }

    public void setLogin(int login) {
        this.login = login;
    }

    public String getTaskicon() {
        return taskicon;
    }

    public void setTaskicon(String taskicon) {
        this.taskicon = taskicon;
    }

    /**
     * Declaring fields after their accessors is legal in Java, and with no initializers their
     * position changes nothing: they start as null or 0.
     */
    private String taskicon;
    private int taskid;

    public int getTaskid() {
        return taskid;
    }

    public void setTaskid(int taskid) {
        this.taskid = taskid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTypeid() {
        return typeid;
    }

    public void setTypeid(int typeid) {
        this.typeid = typeid;
    }

    private String title;
    private int typeid;

}
