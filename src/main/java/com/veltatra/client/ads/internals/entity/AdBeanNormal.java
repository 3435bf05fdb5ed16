/*
 * Carries the normal ad's file hash through a Parcel so it can travel in an Intent's Bundle.
 */
package com.veltatra.client.ads.internals.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The normal ad's data as it crosses in an Intent's Bundle.
 */
public class AdBeanNormal implements Parcelable {
    private String fileHash;

    public AdBeanNormal() {
    }

    /**
     * Reads back exactly what writeToParcel writes: a single string, in the same order.
     */
    private AdBeanNormal(Parcel in) {
        fileHash = in.readString();
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileHash);
    }

    /**
     * Android uses this Creator to rebuild AdBeanNormal objects from a Parcel.
     */
    public static final Creator<AdBeanNormal> CREATOR = new Creator<AdBeanNormal>() {
        @Override
        public AdBeanNormal createFromParcel(Parcel in) {
            return new AdBeanNormal(in);
        }

        @Override
        public AdBeanNormal[] newArray(int size) {
            return new AdBeanNormal[size];
        }
    };
}
