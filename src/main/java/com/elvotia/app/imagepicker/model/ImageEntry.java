/*
 * Value object for one gallery image that can travel as a Parcelable or through Java
 * serialization. Identity is the file path alone: equals and hashCode ignore the ids, album, date
 * and isPicked. A set or list lookup therefore treats two entries with the same path as one item,
 * whatever their pick state.
 */
package com.elvotia.app.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One gallery image: its MediaStore id, absolute file path, album (bucket) and modify time in
 * epoch seconds as MediaStore reports it.
 */
public class ImageEntry implements Serializable, Parcelable {
    public int imageId;
    public String path;
    public int albumId;
    public String albumName;
    public long dateModified = 0l;
    /**
     * The public constructor never sets isPicked, so it starts false and is sent through the
     * Parcel as a single byte.
     */
    public boolean isPicked = false;

    public ImageEntry(int imageId, String path, int albumId, String albumName, long dateModified) {
        this.imageId = imageId;
        this.path = path;
        this.albumId = albumId;
        this.albumName = albumName;
        this.dateModified = dateModified;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    protected ImageEntry(Parcel in) {
        imageId = in.readInt();
        path = in.readString();
        albumId = in.readInt();
        albumName = in.readString();
        dateModified = in.readLong();
        // Any nonzero byte reads as true; writeToParcel writes only 0 or 1.
        isPicked = in.readByte() != 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries for the same file are equal.
        if (obj instanceof ImageEntry) {
            ImageEntry other = (ImageEntry) obj;
            // A null path equals only another null path, which matches hashCode giving 0 for null.
            return path == null ? other.path == null : path.equals(other.path);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the written fields.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeInt(imageId);
        dest.writeString(path);
        dest.writeInt(albumId);
        dest.writeString(albumName);
        dest.writeLong(dateModified);
        dest.writeByte((byte) (isPicked ? 1 : 0));
    }

    /**
     * Parcel looks up this static field to rebuild entries, for example an ArrayList of ImageEntry
     * read back from an Intent extra. newArray supplies typed arrays of the requested size.
     */
    public static final Creator<ImageEntry> CREATOR = new Creator<ImageEntry>() {
        @Override
        public ImageEntry createFromParcel(Parcel in) {
            return new ImageEntry(in);
        }

        @Override
        public ImageEntry[] newArray(int size) {
            return new ImageEntry[size];
        }
    };
}
