package com.beldeza.news;

import java.util.Date;

/**
 * One inbox or news entry. Download and play urls start as "", and a new entry counts as news
 * (isNew) and visible until told otherwise.
 */
public class News {

    private int id;
    private String title;
    private String note;
    private String url;
    private boolean read;
    private Date date;
    private String downloadUrl = "";
    private String playUrl = "";
    private boolean newVersion = false;
    private boolean isNew = true;
    private boolean facebook = false;
    private boolean youtube = false;
    private boolean visible = true;

    public News(int id, String title, String note, String url, boolean read, Date date) {

        this.id = id;
        this.title = title;
        this.note = note;
        this.url = url;
        this.read = read;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getNote() {
        return note;
    }

    public String getUrl() {
        return url;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Date getDate() {
        return date;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isFacebook() {
        return facebook;
    }

    public void setFacebook(boolean facebook) {
        this.facebook = facebook;
    }

    public boolean isYoutube() {
        return youtube;
    }

    public void setYoutube(boolean youtube) {
        this.youtube = youtube;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
