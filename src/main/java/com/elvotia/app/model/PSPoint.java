/*
 * Holds a mutable pair of float coordinates that can be sent through an Android Parcel.
 * writeToParcel writes x and then y, and CREATOR rebuilds the point through the Parcel
 * constructor, which reads them back in that same order.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Internal class to specify two-dimensional point of float values.
 */
public class PSPoint implements Parcelable {

    /**
     * Default constructor of PSPoint. Sets default value to zero.
     */
    public PSPoint() {
        this(0, 0);
    }


    public PSPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float x;
    public float y;

    @Override
    public PSPoint clone() {
        return new PSPoint(x, y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
    }

    /**
     * Must read fields in the order writeToParcel wrote them; swapping the two reads would
     * exchange x and y.
     */
    protected PSPoint(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
    }

    public static final Creator<PSPoint> CREATOR = new Creator<PSPoint>() {
        @Override
        public PSPoint createFromParcel(Parcel source) {
            return new PSPoint(source);
        }

        @Override
        public PSPoint[] newArray(int size) {
            return new PSPoint[size];
        }
    };
}
