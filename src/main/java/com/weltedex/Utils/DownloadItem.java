package com.weltedex.Utils;

/**
 * One download kept in the "downloads_pref" list (Gson): its DownloadManager id, the wait id of
 * the video, when it was created and its status.
 */
public class DownloadItem {

    public long downloadId;
    public long dateCreate;
    public String waitId;
    public DownloadStatus downloadStatus;

    public enum DownloadStatus {
        STATUS_NONE
    }
}
