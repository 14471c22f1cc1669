/*
 * The Context constructor loads the share settings from preferences, one key per field, and save
 * writes them back. The no-argument constructor leaves every string null and both times 0. Because
 * save stores only non-null strings and times above 0, calling save on such an instance writes
 * nothing and leaves any earlier values in place.
 */
package com.evnotec.yqbsdk.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Share title, text and picture for the normal and banner variants, with the time each picture was
 * last downloaded. Stored in the "com_evnotec_yqbsdk" preferences file, which UrlInfo and
 * WelcomeInfo also use, so key names must not clash across these classes.
 */
public class ShareInfo {
    /**
     * The banner keys are different strings from the normal ones, so both variants sit side by
     * side in the same file. Changing any string here leaves the values already stored under the
     * old name unread.
     */
    private  static final String SHARETITLE = "shareTitle";
    private  static final String SHARETXT = "shareTxt";
    private  static final String EXCHGTXT = "exchgTxt";
    private  static final String SHAREPIC = "sharePic";
    private  static final String DOWNLOADTIME = "sharePicDownTime";
    private  static final String SHARETITLE_BANNER = "shareTitle_banner";
    private  static final String SHARETXT_BANNER = "shareTxt_banne";
    private  static final String SHAREPIC_BANNER = "sharePic_banne";
    private  static final String DOWNLOADTIME_BANNER = "SharePicDownTime_banner";

    private String shareTitle;
    private String shareTxt;
    private String exchgTxt;
    private String sharePic;
    /**
     * 0 means no time was stored. save never writes a value of 0 or below.
     */
    private long downloadTime;        //上次下载图片的时间
    private String shareTitle_banner;
    private String shareTxt_banner;
    private String sharePic_banner;
    private long downloadTime_banner;

    public ShareInfo(){}

    /**
     * Reads all nine keys. A missing string key gives null and a missing time gives 0, which are
     * exactly the values save skips.
     */
    public ShareInfo(Context context){
        SharedPreferences spf = context.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
        this.shareTitle = spf.getString(SHARETITLE, null);
        this.shareTxt = spf.getString(SHARETXT, null);
        this.exchgTxt = spf.getString(EXCHGTXT, null);
        this.sharePic = spf.getString(SHAREPIC, null);
        this.downloadTime = spf.getLong(DOWNLOADTIME, 0);

        this.shareTitle_banner = spf.getString(SHARETITLE_BANNER, null);
        this.shareTxt_banner = spf.getString(SHARETXT_BANNER, null);
        this.sharePic_banner = spf.getString(SHAREPIC_BANNER, null);
        this.downloadTime_banner = spf.getLong(DOWNLOADTIME_BANNER, 0);
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareTxt() {
        return shareTxt;
    }

    public void setShareTxt(String shareTxt) {
        this.shareTxt = shareTxt;
    }

    public String getExchgTxt() {
        return exchgTxt;
    }

    public void setExchgTxt(String exchgTxt) {
        this.exchgTxt = exchgTxt;
    }

    public String getSharePic() {
        return sharePic;
    }

    public void setSharePic(String sharePic) {
        this.sharePic = sharePic;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public String getShareTitle_banner() {
        return shareTitle_banner;
    }

    public void setShareTitle_banner(String shareTitle_banner) {
        this.shareTitle_banner = shareTitle_banner;
    }

    public String getShareTxt_banner() {
        return shareTxt_banner;
    }

    public void setShareTxt_banner(String shareTxt_banner) {
        this.shareTxt_banner = shareTxt_banner;
    }

    public String getSharePic_banner() {
        return sharePic_banner;
    }

    public void setSharePic_banner(String sharePic_banner) {
        this.sharePic_banner = sharePic_banner;
    }

    public long getDownloadTime_banner() {
        return downloadTime_banner;
    }

    public void setDownloadTime_banner(long downloadTime_banner) {
        this.downloadTime_banner = downloadTime_banner;
    }

    /**
     * A stored value can't be cleared here, because setting a field to null or 0 just leaves the
     * stored value as it was. Example: with "A" stored as shareTitle and the field set to null,
     * save keeps "A", and a new ShareInfo(context) reads "A" again.
     */
    public void save(Context context){
        SharedPreferences spf = context.getSharedPreferences("com_evnotec_yqbsdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spf.edit();
        if(shareTitle!=null) editor.putString(SHARETITLE, shareTitle);
        if(shareTxt!=null) editor.putString(SHARETXT, shareTxt);
        if(exchgTxt!=null) editor.putString(EXCHGTXT, exchgTxt);
        if(sharePic!=null) editor.putString(SHAREPIC, sharePic);
        if(downloadTime>0) editor.putLong(DOWNLOADTIME, downloadTime);

        if(shareTitle_banner!=null) editor.putString(SHARETITLE_BANNER, shareTitle_banner);
        if(shareTxt_banner!=null) editor.putString(SHARETXT_BANNER, shareTxt_banner);
        if(sharePic_banner!=null) editor.putString(SHAREPIC_BANNER, sharePic_banner);
        if(downloadTime_banner>0) editor.putLong(DOWNLOADTIME_BANNER, downloadTime_banner);

        // commit writes the changes to disk before returning and blocks the calling thread while
        // it does.
        editor.commit();
    }


}
