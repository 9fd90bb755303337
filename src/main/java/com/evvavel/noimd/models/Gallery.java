package com.evvavel.noimd.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One attachment of a news item to send: its type (a file extension, or "ImageForAdding" for the add
 * button cell), the file path and the path of its thumbnail.
 */
public class Gallery implements Parcelable {
    private String type;
    private String path;
    private String thumbnail;

    public Gallery() {
    }

    public Gallery(String type, String path, String thumbnail) {
        this.type = type;
        this.path = path;
        this.thumbnail = thumbnail;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match Gallery(Parcel): type, path, thumbnail.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(path);
        dest.writeString(thumbnail);
    }

    protected Gallery(Parcel in) {
        type = in.readString();
        path = in.readString();
        thumbnail = in.readString();
    }

    public static final Parcelable.Creator<Gallery> CREATOR = new Parcelable.Creator<Gallery>() {
        @Override
        public Gallery createFromParcel(Parcel in) {
            return new Gallery(in);
        }

        @Override
        public Gallery[] newArray(int size) {
            return new Gallery[size];
        }
    };
}
