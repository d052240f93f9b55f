/*
 * Models one row of the "document" table, which may be a document or a folder, and converts it
 * between three forms. It reads a SQLite Cursor row by column position, builds ContentValues keyed
 * by column name for writes, and reads and writes an Android Parcel. Enum fields are stored as
 * ordinals both in the database and in the parcel, so reordering enum constants changes the
 * meaning of stored data. The Cursor and Parcel constructors rely on fields arriving in the exact
 * order the matching writer or query produces. Equality and hashing use only documentID.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.util.StringUtil;

import java.util.Date;

public class PSDocument implements Parcelable {

    public static final String TABLE_NAME = "document";

    /**
     * Equals the 20 columns the Cursor constructor consumes, from documentID through
     * documentScrollY, so it must change whenever a column is added to or removed from that
     * constructor.
     */
    public static int columnCount = 20;

    /**
     * The JSON keys given by SerializedName differ from the database column names used in
     * getContentValue.
     */
    @SerializedName("id")
    public int documentID;

    @SerializedName("title")
    public String  documentTitle;

    @SerializedName("created")
    public Date dateCreate;

    @SerializedName("modified")
    public Date dateModify;

    @SerializedName("keyword")
    public String searchKeyword;

    @SerializedName("paperId")
    public int    paperSizeID;

    @SerializedName("group")
    public int    documentGroupID;

    @SerializedName("scaleType")
    public PSGlobal.PSDocumentPageContentMode pageContentMode;

    @SerializedName("orientation")
    public PSGlobal.PSDocumentPageOrientation pageOrientation;

    @SerializedName("marginTop")
    public int pageMarginTop;

    @SerializedName("marginLeft")
    public int pageMarginLeft;

    @SerializedName("marginBottom")
    public int pageMarginBottom;

    @SerializedName("marginRight")
    public int pageMarginRight;

    @SerializedName("isFolder")
    public boolean isDirectory;

    @SerializedName("folderId")
    public int directoryId;

    @SerializedName("dateTrash")
    public Date dateTrash;

    @SerializedName("iOpt")
    public int iOpt;

    @SerializedName("cOpt")
    public String cOpt;

    @SerializedName("status")
    public PSGlobal.PSItemStatus status;

    @SerializedName("documentScrollY")
    public int documentScrollY;

    /**
     * Leaves documentID 0, dateTrash null, iOpt 0 and cOpt null, and takes the paper size from the
     * shared settings instance.
     */
    public PSDocument(){

        Date currentDate = new Date();

        // Initialise with some default values
        this.documentTitle = StringUtil.defaultNewDocumentName();  // Get default title from StringUtil
        // dateCreate and dateModify point to the same Date object here, so calling setTime on one
        // also changes the other.
        this.dateCreate = currentDate;
        this.dateModify = currentDate;
        this.searchKeyword = "";
        this.paperSizeID = PSSettings.sharedInstance().defaultPDFpaperSizeID;
        this.documentGroupID = 0;
        this.pageContentMode = PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit;
        this.pageOrientation = PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationPortrait;
        this.pageMarginTop = 0;
        this.pageMarginLeft = 0;
        this.pageMarginBottom = 0;
        this.pageMarginRight = 0;
        this.isDirectory = false;
        this.directoryId = 0;
        this.status = PSGlobal.PSItemStatus.kStatusNormal;
        this.documentScrollY = 0;
    }

    public PSDocument(Cursor cursor){
        this(cursor, 0);
    }

    /**
     * Reads 20 consecutive columns starting at baseColumn, so a joined row can hold other data
     * first; with baseColumn 5, documentID comes from column 5 and documentScrollY from column 24.
     */
    public PSDocument(Cursor cursor, int baseColumn) {

        int index = baseColumn;
        this.documentID = cursor.getInt(index++);
        this.documentTitle = cursor.getString(index++);
        this.dateCreate = new Date(cursor.getLong(index++));
        this.dateModify = new Date(cursor.getLong(index++));
        this.searchKeyword = cursor.getString(index++);
        this.paperSizeID = cursor.getInt(index++);
        this.documentGroupID = cursor.getInt(index++);
        // The default is set before the try, so an unknown stored ordinal keeps AspectFit instead
        // of aborting the whole read.
        this.pageContentMode = PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit;
        try {
            PSGlobal.PSDocumentPageContentMode[] values = PSGlobal.PSDocumentPageContentMode.values();
            // index++ runs before the array lookup can throw. With a stored 7 and fewer constants,
            // the exception is caught and printed, the default stays, and the index has still
            // advanced, so later columns remain aligned.
            this.pageContentMode = values[cursor.getInt(index++)];


        } catch (Exception e){
            e.printStackTrace();
        }
        // Same fallback pattern as the content mode: Portrait is kept if the stored ordinal is out
        // of range.
        this.pageOrientation = PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationPortrait;
        try {
            PSGlobal.PSDocumentPageOrientation[] values = PSGlobal.PSDocumentPageOrientation.values();
            this.pageOrientation = values[cursor.getInt(index++)];
        } catch (Exception e){
            e.printStackTrace();
        }
        this.pageMarginTop = cursor.getInt(index++);
        this.pageMarginLeft = cursor.getInt(index++);
        this.pageMarginBottom = cursor.getInt(index++);
        this.pageMarginRight = cursor.getInt(index++);
        // Any nonzero integer reads as true, which matches the Boolean written by getContentValue.
        this.isDirectory = (cursor.getInt(index++) != 0);
        this.directoryId = cursor.getInt(index++);
        // Unlike the Parcel constructor, this always creates a Date, so dateTrash is never null
        // after this constructor.
        this.dateTrash = new Date(cursor.getLong(index++));
        this.iOpt = cursor.getInt(index++);
        this.cOpt = cursor.getString(index++);
        // Defaults to kStatusNormal when the stored ordinal has no matching constant.
        this.status = PSGlobal.PSItemStatus.kStatusNormal;

        try {
            PSGlobal.PSItemStatus[] values = PSGlobal.PSItemStatus.values();
            this.status = values[cursor.getInt(index++)];
        } catch (Exception e){
            e.printStackTrace();
        }
        this.documentScrollY = cursor.getInt(index++);
    }

    /**
     * Maps every field to its column, including i_document_id, so the ID is written explicitly.
     * dateCreate, dateModify, pageContentMode, pageOrientation and status must be non-null or the
     * getTime and ordinal calls throw.
     */
    public ContentValues getContentValue(){
        ContentValues contentValue = new ContentValues();
        contentValue.put("i_document_id", this.documentID);
        contentValue.put("c_document_title", this.documentTitle);
        contentValue.put("i_date_create", this.dateCreate.getTime());
        contentValue.put("i_date_modify", this.dateModify.getTime());
        contentValue.put("c_search_keyword", this.searchKeyword);
        contentValue.put("i_paper_size_id", this.paperSizeID);
        contentValue.put("i_document_group_id", this.documentGroupID);
        contentValue.put("i_page_content_mode", this.pageContentMode.ordinal());
        contentValue.put("i_page_orientation", this.pageOrientation.ordinal());
        contentValue.put("i_page_margin_top", this.pageMarginTop);
        contentValue.put("i_page_margin_left", this.pageMarginLeft);
        contentValue.put("i_page_margin_bottom", this.pageMarginBottom);
        contentValue.put("i_page_margin_right", this.pageMarginRight);
        contentValue.put("i_is_directory", this.isDirectory);
        contentValue.put("i_directory_id", this.directoryId);
        // When dateTrash is null the column is left out, so an update keeps whatever value is
        // already stored.
        if(this.dateTrash != null)  contentValue.put("i_date_trash", this.dateTrash.getTime());
        contentValue.put("i_opt", this.iOpt);
        contentValue.put("c_opt", this.cOpt);
        contentValue.put("i_status", this.status.ordinal());
        contentValue.put("i_document_scroll_y", this.documentScrollY);

        return contentValue;
    }

    /**
     * Holds only the ID and the PDF layout fields, for writing page settings without touching the
     * title, dates or folder data.
     */
    public ContentValues getPdfSettingsContentValue(){
        ContentValues contentValue = new ContentValues();
        contentValue.put("i_document_id", this.documentID);
        contentValue.put("i_paper_size_id", this.paperSizeID);
        contentValue.put("i_page_content_mode", this.pageContentMode.ordinal());
        contentValue.put("i_page_orientation", this.pageOrientation.ordinal());

        return contentValue;
    }

    /**
     * Builds through the default constructor, which consults StringUtil and PSSettings, then
     * overwrites all 20 fields. The copy is shallow: the Date objects are shared, so mutating a
     * Date in the copy also changes the source.
     */
    @Override
    public PSDocument clone(){

        PSDocument document = new PSDocument();
        document.documentID = this.documentID;
        document.documentTitle = this.documentTitle;
        document.dateCreate = this.dateCreate;
        document.dateModify = this.dateModify;
        document.searchKeyword = this.searchKeyword;
        document.paperSizeID = this.paperSizeID;
        document.documentGroupID = this.documentGroupID;
        document.pageContentMode = this.pageContentMode;
        document.pageOrientation = this.pageOrientation;
        document.pageMarginTop = this.pageMarginTop;
        document.pageMarginLeft = this.pageMarginLeft;
        document.pageMarginBottom = this.pageMarginBottom;
        document.pageMarginRight = this.pageMarginRight;
        document.isDirectory = this.isDirectory;
        document.directoryId = this.directoryId;
        document.dateTrash = this.dateTrash;
        document.iOpt = this.iOpt;
        document.cOpt = this.cOpt;
        document.status = this.status;
        document.documentScrollY = this.documentScrollY;

        return document;
    }

    /**
     * Compares IDs only, so two objects whose documentID is still the default 0 are equal even if
     * every other field differs.
     */
    @Override
    public boolean equals(Object that) {

        if ( this == that ) return true;
        if ( !(that instanceof PSDocument) ) return false;
        PSDocument thatPSDocument = (PSDocument)that;
        return this.documentID == thatPSDocument.documentID;
    }

    @Override
    public int hashCode() {
        return this.documentID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Null dates are written as -1 and null enums as ordinal -1; the Parcel constructor maps -1
     * back to null. A real date of exactly -1 ms would therefore also come back as null. The write
     * order must match the read order in PSDocument(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.documentID);
        dest.writeString(this.documentTitle);
        dest.writeLong(this.dateCreate != null ? this.dateCreate.getTime() : -1);
        dest.writeLong(this.dateModify != null ? this.dateModify.getTime() : -1);
        dest.writeString(this.searchKeyword);
        dest.writeInt(this.paperSizeID);
        dest.writeInt(this.documentGroupID);
        dest.writeInt(this.pageContentMode == null ? -1 : this.pageContentMode.ordinal());
        dest.writeInt(this.pageOrientation == null ? -1 : this.pageOrientation.ordinal());
        dest.writeInt(this.pageMarginTop);
        dest.writeInt(this.pageMarginLeft);
        dest.writeInt(this.pageMarginBottom);
        dest.writeInt(this.pageMarginRight);
        dest.writeByte(this.isDirectory ? (byte) 1 : (byte) 0);
        dest.writeInt(this.directoryId);
        dest.writeLong(this.dateTrash != null ? this.dateTrash.getTime() : -1);
        dest.writeInt(this.iOpt);
        dest.writeString(this.cOpt);
        dest.writeInt(this.status == null ? -1 : this.status.ordinal());
        dest.writeInt(this.documentScrollY);
    }

    /**
     * Restores a null enum as null rather than substituting the defaults the Cursor constructor
     * uses, so values round-trip exactly.
     */
    protected PSDocument(Parcel in) {
        this.documentID = in.readInt();
        this.documentTitle = in.readString();
        long tmpDateCreate = in.readLong();
        this.dateCreate = tmpDateCreate == -1 ? null : new Date(tmpDateCreate);
        long tmpDateModify = in.readLong();
        this.dateModify = tmpDateModify == -1 ? null : new Date(tmpDateModify);
        this.searchKeyword = in.readString();
        this.paperSizeID = in.readInt();
        this.documentGroupID = in.readInt();
        int tmpPageContentMode = in.readInt();
        this.pageContentMode = tmpPageContentMode == -1 ? null : PSGlobal.PSDocumentPageContentMode.values()[tmpPageContentMode];
        int tmpPageOrientation = in.readInt();
        this.pageOrientation = tmpPageOrientation == -1 ? null : PSGlobal.PSDocumentPageOrientation.values()[tmpPageOrientation];
        this.pageMarginTop = in.readInt();
        this.pageMarginLeft = in.readInt();
        this.pageMarginBottom = in.readInt();
        this.pageMarginRight = in.readInt();
        this.isDirectory = in.readByte() != 0;
        this.directoryId = in.readInt();
        long tmpDateTrash = in.readLong();
        this.dateTrash = tmpDateTrash == -1 ? null : new Date(tmpDateTrash);
        this.iOpt = in.readInt();
        this.cOpt = in.readString();
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : PSGlobal.PSItemStatus.values()[tmpStatus];
        this.documentScrollY = in.readInt();
    }

    /**
     * Parcelable requires this creator to rebuild instances and arrays when unparceling.
     */
    public static final Creator<PSDocument> CREATOR = new Creator<PSDocument>() {
        @Override
        public PSDocument createFromParcel(Parcel source) {
            return new PSDocument(source);
        }

        @Override
        public PSDocument[] newArray(int size) {
            return new PSDocument[size];
        }
    };
}
