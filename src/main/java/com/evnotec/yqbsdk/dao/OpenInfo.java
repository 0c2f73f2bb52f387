/*
 * Holds three boolean flags, two strings and an int as a Parcelable so that instances can be
 * written to and rebuilt from a Parcel. writeToParcel and the protected Parcel constructor must
 * handle the six fields in the same order. CREATOR, backed by OpenInfoCreator, rebuilds instances
 * on the receiving side.
 */
package com.evnotec.yqbsdk.dao;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenInfo implements Parcelable {
    private boolean autoOpen;
    private String itemID;
    private int exchgNum;
    private String extra;
    private boolean lackTip;
    private boolean banner;

    public OpenInfo() {
    }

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

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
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

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field in
     * only one of the two places shifts every later read.
     */
    protected OpenInfo(Parcel in) {
        // Booleans travel as one byte, 1 for true and 0 for false, and any nonzero byte reads back
        // as true.
        autoOpen = in.readByte() != 0;
        itemID = in.readString();
        exchgNum = in.readInt();
        extra = in.readString();
        lackTip = in.readByte() != 0;
        banner = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (autoOpen ? 1 : 0));
        dest.writeString(itemID);
        dest.writeInt(exchgNum);
        dest.writeString(extra);
        dest.writeByte((byte) (lackTip ? 1 : 0));
        dest.writeByte((byte) (banner ? 1 : 0));
    }

    public static final Creator CREATOR = new OpenInfoCreator();
}
