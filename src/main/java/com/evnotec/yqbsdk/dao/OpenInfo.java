/*
 * Holds three flags, an item id string and an integer count, and flattens them into an Android
 * Parcel. A Parcel carries no field names, so writeToParcel and the Parcel constructor must handle
 * the five values in the same order and with the same types. The static CREATOR is the entry
 * Android uses to rebuild instances from a Parcel.
 */
package com.evnotec.yqbsdk.dao;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenInfo implements Parcelable {
    private boolean autoOpen;
    private String itemID;
    private int exchgNum;
    private boolean lackTip;
    private boolean banner;

    public OpenInfo(){}

    public OpenInfo(boolean autoOpen, String itemID, int exchgNum, boolean lackTip, boolean banner) {
        this.autoOpen = autoOpen;
        this.itemID = itemID;
        this.exchgNum = exchgNum;
        this.lackTip = lackTip;
        this.banner = banner;
    }

    /**
     * Reads in exactly the order writeToParcel writes: byte, string, int, byte, byte. Any nonzero
     * byte counts as true, so adding a field means inserting it at the same position in both
     * methods.
     */
    protected OpenInfo(Parcel in) {
        autoOpen = in.readByte() != 0;
        itemID = in.readString();
        exchgNum = in.readInt();
        lackTip = in.readByte() != 0;
        banner = in.readByte() != 0;
    }

    /**
     * Android looks this static field up by name to recreate OpenInfo objects. newArray only
     * allocates an array whose slots are all null.
     */
    public static final Creator<OpenInfo> CREATOR = new Creator<OpenInfo>() {
        @Override
        public OpenInfo createFromParcel(Parcel in) {
            return new OpenInfo(in);
        }

        @Override
        public OpenInfo[] newArray(int size) {
            return new OpenInfo[size];
        }
    };

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public void setAutoOpen(boolean autoOpen) {
        this.autoOpen = autoOpen;
    }

    public String getItemID() {
        return itemID;
    }

    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    public int getExchgNum() {
        return exchgNum;
    }

    public void setExchgNum(int exchgNum) {
        this.exchgNum = exchgNum;
    }

    public boolean isLackTip() {
        return lackTip;
    }

    public void setLackTip(boolean lackTip) {
        this.lackTip = lackTip;
    }

    public boolean isBanner() {
        return banner;
    }

    public void setBanner(boolean banner) {
        this.banner = banner;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each boolean becomes a single byte, 1 for true and 0 for false, which the Parcel
        // constructor turns back by comparing with zero.
        parcel.writeByte((byte) (autoOpen ? 1 : 0));
        parcel.writeString(itemID);
        parcel.writeInt(exchgNum);
        parcel.writeByte((byte) (lackTip ? 1 : 0));
        parcel.writeByte((byte) (banner?1:0));
    }
}
