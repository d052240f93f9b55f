/*
 * Groups ImageEntry objects into an album that can be passed between Android components as a
 * Parcelable or serialized. addPhoto appends images and keeps dateModified at the newest image
 * time. Either sort method then reorders the list and makes its first entry the coverImage.
 */
package com.elvotia.app.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AlbumEntry implements Serializable, Parcelable {
    public int id;
    public String name;
    public ArrayList<ImageEntry> imageList = new ArrayList<>();
    public ImageEntry coverImage;
    /**
     * Starts at 0, so after addPhoto calls it holds the largest image time seen; adding images
     * dated 5 then 3 leaves 5.
     */
    public long dateModified = 0l;
    public boolean isCameraAlbum = false;
    public boolean isAllPhotosAlbum = false;

    public AlbumEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads must follow writeToParcel's exact order, or every later field gets the wrong value.
     */
    protected AlbumEntry(Parcel in) {
        id = in.readInt();
        name = in.readString();
        imageList = in.createTypedArrayList(ImageEntry.CREATOR);
        coverImage = in.readParcelable(ImageEntry.class.getClassLoader());
        dateModified = in.readLong();
        // Booleans travel as one byte each, with nonzero meaning true.
        isCameraAlbum = in.readByte() != 0;
        isAllPhotosAlbum = in.readByte() != 0;
    }

    public void addPhoto(ImageEntry img) {
        imageList.add(img);

        if (img.dateModified > dateModified)
            dateModified = img.dateModified;
    }

    public void sortImagesByTimeDesc() {
        //sort album by image time of desc
        Collections.sort(imageList, new Comparator<ImageEntry>() {
            @Override
            public int compare(ImageEntry x, ImageEntry y) {
                // Positive when y is newer, so newer images sort first.
                return (int) (y.dateModified - x.dateModified);
            }
        });
        // Needs a non-empty list, since get(0) on an empty one throws IndexOutOfBoundsException.
        coverImage = imageList.get(0);
    }

    public void sortImagesByFilenameASC() {
    Collections.sort(imageList, new Comparator<ImageEntry>() {
            @Override
            public int compare(ImageEntry o1, ImageEntry o2) {
                // Compares only the text after the last slash, ignoring case, so "/b/Apple.jpg"
                // sorts before "/a/banana.jpg".
                String name1 = o1.path.substring(o1.path.lastIndexOf("/")+1);
                String name2 = o2.path.substring(o2.path.lastIndexOf("/")+1);
                return name1.toLowerCase().compareTo(name2.toLowerCase());
            }
        });
        coverImage = imageList.get(0);
    }

    @Override
    public boolean equals(Object obj) {
        // Albums match on id alone, whatever their names or images.
        if (obj instanceof AlbumEntry)
            return ((AlbumEntry) obj).id == id;

        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeTypedList(imageList);
        dest.writeParcelable(coverImage, flags);
        dest.writeLong(dateModified);
        dest.writeByte((byte) (isCameraAlbum ? 1 : 0));
        dest.writeByte((byte) (isAllPhotosAlbum ? 1 : 0));
    }

    public static final Creator<AlbumEntry> CREATOR = new Creator<AlbumEntry>() {
        @Override
        public AlbumEntry createFromParcel(Parcel in) {
            return new AlbumEntry(in);
        }

        @Override
        public AlbumEntry[] newArray(int size) {
            return new AlbumEntry[size];
        }
    };
}
