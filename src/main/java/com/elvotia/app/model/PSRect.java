package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class to specify rectangle structure that consist of four vertices of corner.
 * Vertices are assigned to top-left, top-right, bottom-left and bottom-right.
 */

public class PSRect implements Parcelable {
    /**
     *  Default contructor
     */
    public PSRect() {}

    /**
     * Contructor with four vertices of corner points in any order.
     * Points are sorted by y-coordinate, then each pair is split by x-coordinate.
     */
    public PSRect(PSPoint point1, PSPoint point2, PSPoint point3, PSPoint point4) {
        // All four points must be non-null, because the comparator reads .y from each one.
        List<PSPoint> points = new ArrayList<>();
        points.add(point1);
        points.add(point2);
        points.add(point3);
        points.add(point4);
        // Sorts ascending by y, so the two points with the smallest y become the top pair and the
        // other two the bottom pair.
        Collections.sort(points, new Comparator<PSPoint>() {
            @Override
            public int compare(PSPoint point, PSPoint other) {
                // When y values are equal this returns -1 in both directions, so which of the tied
                // points lands in the top pair depends on the sort.
                return ((point.y - other.y) > 0) ? 1 : -1;
            }
        });

        PSPoint p1 = points.get(0);
        PSPoint p2 = points.get(1);
        PSPoint p3 = points.get(2);
        PSPoint p4 = points.get(3);

        // Compare with x-coordinate to query p1 and p2
        if (p1.x < p2.x) {
            topLeft = p1;
            topRight = p2;
        } else {
            topLeft = p2;
            topRight = p1;
        }

        if (p3.x < p4.x) {
            bottomLeft = p3;
            bottomRight = p4;
        } else {
            bottomLeft = p4;
            bottomRight = p3;
        }
    }

    /**
     * Retrieving PSRect form of four corner points.
     */
    public static PSRect rectFromPoint(PSPoint point1, PSPoint point2, PSPoint point3, PSPoint point4) {
        return new PSRect(point1, point2, point3, point4);
    }

    /**
     * All four corners stay null after the default constructor until assigned.
     */
    public PSPoint topLeft;
    public PSPoint topRight;
    public PSPoint bottomLeft;
    public PSPoint bottomRight;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Corner order here must match PSRect(Parcel) exactly: topLeft, topRight, bottomLeft,
     * bottomRight.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.topLeft, flags);
        dest.writeParcelable(this.topRight, flags);
        dest.writeParcelable(this.bottomLeft, flags);
        dest.writeParcelable(this.bottomRight, flags);
    }

    protected PSRect(Parcel in) {
        this.topLeft = in.readParcelable(PSPoint.class.getClassLoader());
        this.topRight = in.readParcelable(PSPoint.class.getClassLoader());
        this.bottomLeft = in.readParcelable(PSPoint.class.getClassLoader());
        this.bottomRight = in.readParcelable(PSPoint.class.getClassLoader());
    }

    public static final Parcelable.Creator<PSRect> CREATOR = new Parcelable.Creator<PSRect>() {
        @Override
        public PSRect createFromParcel(Parcel source) {
            return new PSRect(source);
        }

        @Override
        public PSRect[] newArray(int size) {
            return new PSRect[size];
        }
    };
}
