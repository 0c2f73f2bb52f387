/*
 * Rebuilds OpenInfo objects from a Parcel through its Parcel constructor and allocates OpenInfo
 * arrays on behalf of OpenInfo.CREATOR.
 */
package com.evnotec.yqbsdk.dao;

import android.os.Parcel;
import android.os.Parcelable;

class OpenInfoCreator implements Parcelable.Creator {


    @Override
    public OpenInfo createFromParcel(Parcel source) {
        return new OpenInfo(source);
    }

    @Override
    public OpenInfo[] newArray(int size) {
        return new OpenInfo[size];
    }

}
