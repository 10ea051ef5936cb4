/*
 * Holds one status media entry: a file path with an optional title, a content Uri and a selection
 * flag, passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the five fields in the same order, or later fields read the wrong bytes.
 * The isApi30 flag records which constructor built the entry: the Uri form sets it and the title
 * form clears it.
 */
package com.bravolin.wappstatussaver.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class WAMediaModel implements Parcelable {
    /**
     * Starts empty, so getPath returns null only if null is set or read from a parcel.
     */
    private String path = "";
    private String title;
    private Uri uri;
    private boolean isApi30;
    private boolean isSelected;

    public static final CREATOR CREATOR= new CREATOR(null);

    public WAMediaModel() {
    }

    /**
     * Reads title, path, uri, isSelected and isApi30 in exactly the order writeToParcel writes
     * them; each boolean arrives as one byte, nonzero meaning true.
     */
    public WAMediaModel(Parcel parcel) {
        this();
        this.title = parcel.readString();
        this.path = parcel.readString();
        this.uri = (Uri) parcel.readParcelable(Uri.class.getClassLoader());
        this.isSelected = parcel.readByte() != ((byte) 0);
        this.isApi30 = parcel.readByte() != ((byte) 0);
    }

    public WAMediaModel(String str) {
        this();
        this.path = str;
    }

    /**
     * Builds an entry addressed by a content Uri and marks isApi30 true.
     */
    public WAMediaModel(String str, Uri uri) {
        this();
        this.path = str;
        this.uri = uri;
        this.isApi30 = true;
    }

    /**
     * The title comes first and the path second, unlike the path-first Uri form.
     */
    public WAMediaModel(String str, String str2) {
        this();
        this.title = str;
        this.path = str2;
        this.isApi30 = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getTitle() {
        return this.title;
    }

    public final Uri getUri() {
        return this.uri;
    }

    public final boolean isApi30() {
        return this.isApi30;
    }

    public final boolean isSelected() {
        return this.isSelected;
    }

    public final void setApi30(boolean z) {
        this.isApi30 = z;
    }

    public final void setPath(String str) {
        this.path = str;
    }

    public final void setSelected(boolean z) {
        this.isSelected = z;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    public final void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.title);
        parcel.writeString(this.path);
        parcel.writeParcelable(this.uri, i);
        // Each boolean is stored as a single byte, 1 or 0.
        parcel.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        parcel.writeByte(this.isApi30 ? (byte) 1 : (byte) 0);
    }

    /**
     * Parcel readers find this through the static CREATOR field; newArray sizes the array for
     * parcelled lists.
     */
    public static final class CREATOR implements Parcelable.Creator<WAMediaModel> {
        private CREATOR() {
        }

        /**
         * The marker argument is ignored; the constructor only delegates to the private one.
         */
        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        @Override
        public WAMediaModel createFromParcel(Parcel parcel) {
            return new WAMediaModel(parcel);
        }

        @Override
        public WAMediaModel[] newArray(final int size) {
            return new WAMediaModel[size];
        }
    }
}
