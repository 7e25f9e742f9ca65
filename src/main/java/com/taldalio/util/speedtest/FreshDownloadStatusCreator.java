/*
 * Parcelable creator that rebuilds a FreshDownloadStatus through its parcel constructor and
 * returns typed arrays of the requested length for framework unparcelling.
 */
package com.taldalio.util.speedtest;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The type Fresh download status creator.
 */
public final class FreshDownloadStatusCreator implements Parcelable.Creator<FreshDownloadView.FreshDownloadStatus> {
    @Override
    public FreshDownloadView.FreshDownloadStatus createFromParcel(Parcel parcel) {
        return new FreshDownloadView.FreshDownloadStatus(parcel);
    }

    @Override
    public FreshDownloadView.FreshDownloadStatus[] newArray(int i) {
        return new FreshDownloadView.FreshDownloadStatus[i];
    }
}
