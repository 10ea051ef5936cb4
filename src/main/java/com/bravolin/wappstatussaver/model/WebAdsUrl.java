/*
 * Carries one advertisement as a media image address and a target url. Gson fills it from JSON,
 * and it travels between components as a Parcelable. WebAdsAdapter reads getMedia as the image
 * source.
 */
package com.bravolin.wappstatussaver.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class WebAdsUrl implements Parcelable {
    @Expose
    @SerializedName("media")
    private String media;
    @Expose
    @SerializedName("url")
    private String url;
    public static final CREATOR CREATOR = new CREATOR(null);

    public WebAdsUrl() {
    }

    /**
     * Reads media and then url, matching writeToParcel; readValue restores a null written by
     * writeValue, so an absent field survives the round trip.
     */
    protected WebAdsUrl(Parcel parcel) {
        this.media = (String) parcel.readValue(String.class.getClassLoader());
        this.url = (String) parcel.readValue(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getMedia() {
        return this.media;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setMedia(String str) {
        this.media = str;
    }

    public final void setUrl(String str) {
        this.url = str;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(this.media);
        parcel.writeValue(this.url);
    }

    public static final class CREATOR implements Parcelable.Creator<WebAdsUrl> {
        private CREATOR() {
        }

        /**
         * The marker argument is ignored; the constructor exists so the static CREATOR field can
         * be built.
         */
        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public WebAdsUrl createFromParcel(Parcel parcel) {
            return new WebAdsUrl(parcel);
        }

        @Override
        public WebAdsUrl[] newArray(final int size) {
            return new WebAdsUrl[size];
        }
    }
}
