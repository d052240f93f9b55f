/*
 * Serializable two-point segment: Android parceling writes and reads p1 then p2 through PSPoint's
 * own Parcelable, Gson fills the public fields, and toString prints both ends for logging.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A line segment between two points, in original-image pixel coordinates. Page border detection
 * fills the four side lists of PSDocumentProcessInfo with these, and the crop view snaps a dragged
 * side to them. Plain public fields so Gson writes and reads them in process.info as
 * {"p1":{"x":..,"y":..},"p2":{..}}.
 */
public class PSLine implements Parcelable {

    public PSPoint p1;
    public PSPoint p2;

    /** For Gson. */
    public PSLine() {
        // Starts with two fresh points, so a line whose JSON leaves out a point still has non-null
        // ends.
        this(new PSPoint(), new PSPoint());
    }

    public PSLine(PSPoint p1, PSPoint p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    protected PSLine(Parcel in) {
        // Reads in the order writeToParcel writes; swapping either side would swap the two ends.
        this.p1 = in.readParcelable(PSPoint.class.getClassLoader());
        this.p2 = in.readParcelable(PSPoint.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Order p1 then p2, matching PSLine(Parcel). */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.p1, flags);
        dest.writeParcelable(this.p2, flags);
    }

    /**
     * Android locates this static CREATOR by name to rebuild PSLine from a Parcel, including
     * inside lists of lines.
     */
    public static final Creator<PSLine> CREATOR = new Creator<PSLine>() {
        @Override
        public PSLine createFromParcel(Parcel source) {
            return new PSLine(source);
        }

        @Override
        public PSLine[] newArray(int size) {
            return new PSLine[size];
        }
    };

    @Override
    public String toString() {
        // Prints "null" for a missing end instead of throwing.
        return "PSLine{(" + (p1 == null ? "null" : p1.x + "," + p1.y) + ")-("
                + (p2 == null ? "null" : p2.x + "," + p2.y) + ")}";
    }
}
