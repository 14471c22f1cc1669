package com.evnotec.yqbsdk.dao;

/**
 * A download's url and its DownloadManager id, as kept in the downloadInfo table.
 */
public class DownloadInfo {
    private String downloadUrl;
    private long downloadId;

    public DownloadInfo(String downloadUrl, long downloadId){
        this.downloadUrl = downloadUrl;
        this.downloadId = downloadId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getDownloadId() {
        return downloadId;
    }
}
