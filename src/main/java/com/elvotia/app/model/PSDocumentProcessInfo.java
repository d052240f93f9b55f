/*
 * Holds the settings for turning a captured image into the final JPEG: frame size, detected and
 * user-chosen rectangles, line sets for each edge, a rotation, and enhancement and color choices.
 * It travels between Android components as a Parcelable, and PSPage also fills it from a JSON file
 * with Gson, which uses the field names as JSON keys. writeToParcel and the Parcel constructor
 * must keep the same field order, so a field added to one has to be added to the other at the same
 * position.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvotia.app.PSGlobal;

import java.util.ArrayList;
import java.util.List;

/**
 * info that help processing the original image and make JPEG file
 */
public class PSDocumentProcessInfo implements Parcelable {

  //region PROPERTY
  public float       width;
  public float       height;
  public boolean     fixToFitImage;

  public PSRect      autoDetectRect;
  public PSRect      userSelectRect;
  public List<PSLine> leftLines;
  public List<PSLine> topLines;
  public List<PSLine> bottomLines;
  public List<PSLine> rightLines;

  public float userRotateDegree;

  /**
   * Gson builds the object through the public no-argument constructor, so a file without this key
   * leaves enhanceType at this default rather than null.
   */
  public PSGlobal.PSEnhanceType enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined;

  public PSGlobal.PSColorType colorType;
  //endregion


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(this.width);
    dest.writeFloat(this.height);
    dest.writeByte(this.fixToFitImage ? (byte) 1 : (byte) 0);
    dest.writeParcelable(this.autoDetectRect, flags);
    dest.writeParcelable(this.userSelectRect, flags);
    dest.writeList(this.leftLines);
    dest.writeList(this.topLines);
    dest.writeList(this.bottomLines);
    dest.writeList(this.rightLines);
    dest.writeFloat(this.userRotateDegree);
    // Enums are stored by ordinal with -1 for null, so reordering the constants of either enum
    // changes which value a parcel yields.
    dest.writeInt(this.enhanceType == null ? -1 : this.enhanceType.ordinal());
    dest.writeInt(this.colorType == null ? -1 : this.colorType.ordinal());
  }

  public PSDocumentProcessInfo() {
  }

  protected PSDocumentProcessInfo(Parcel in) {
    this.width = in.readFloat();
    this.height = in.readFloat();
    this.fixToFitImage = in.readByte() != 0;
    this.autoDetectRect = in.readParcelable(PSRect.class.getClassLoader());
    this.userSelectRect = in.readParcelable(PSRect.class.getClassLoader());
    // Each edge list is read into a fresh ArrayList, so after a round trip the lists are never
    // null, and one written as null comes back empty.
    this.leftLines = new ArrayList<PSLine>();
    in.readList(this.leftLines, PSLine.class.getClassLoader());
    this.topLines = new ArrayList<PSLine>();
    in.readList(this.topLines, PSLine.class.getClassLoader());
    this.bottomLines = new ArrayList<PSLine>();
    in.readList(this.bottomLines, PSLine.class.getClassLoader());
    this.rightLines = new ArrayList<PSLine>();
    in.readList(this.rightLines, PSLine.class.getClassLoader());
    this.userRotateDegree = in.readFloat();

    int tmpEnhanceType = in.readInt();
    this.enhanceType = tmpEnhanceType == -1 ? null : PSGlobal.PSEnhanceType.values()[tmpEnhanceType];

    int tmpColorType = in.readInt();
    this.colorType = tmpColorType == -1 ? null : PSGlobal.PSColorType.values()[tmpColorType];
  }

  public static final Parcelable.Creator<PSDocumentProcessInfo> CREATOR = new Parcelable.Creator<PSDocumentProcessInfo>() {
    @Override
    public PSDocumentProcessInfo createFromParcel(Parcel source) {
      return new PSDocumentProcessInfo(source);
    }

    @Override
    public PSDocumentProcessInfo[] newArray(int size) {
      return new PSDocumentProcessInfo[size];
    }
  };
}
