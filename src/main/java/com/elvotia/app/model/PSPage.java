/*
 * Models one row of the page table and the files stored for that page. A page is built from a
 * Cursor row, written back through getContentValue, passed between components as a Parcelable, and
 * serialized by Gson under the short keys given in @SerializedName. Its storagePath is resolved
 * under the document folder to find the thumbnail, result image, etag and border-info files, while
 * the original image may live in a private folder or at an absolute path. Equality and hashing use
 * pageID alone, so copies of one row compare equal whatever their other fields hold.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Model for page table
 */
public class PSPage implements Parcelable {
  public static final String TABLE_NAME = "page";

  /**
   * Equals the number of columns the Cursor constructor consumes (23), so a caller reading a
   * joined row can locate the columns that follow the page's.
   */
  public static int columnCount = 23;


  //region PROPERTY
  @SerializedName("name") public String  title;

  @SerializedName("id") public int     pageID;                  // page.i_page_id
  @SerializedName("path") public String storagePath;

  @SerializedName("created") public Date dateCreate;
  @SerializedName("modified") public Date dateModify;

  @SerializedName("fileType") public PSGlobal.PSPageFileType fileType;

  @SerializedName("status") public PSGlobal.PSItemStatus status;

  @SerializedName("keyword") public String searchKeyword = "";

  @SerializedName("pageIndex") public int pageIndex;
  @SerializedName("docId") public int documentID;

  @SerializedName("done") public boolean isProcessCompleted = false;

  // property for set processing
  public PSDocumentProcessInfo documentProcessInfo;

  @SerializedName("raw") public String originalFileName;                 // fileName

  @SerializedName("size" ) public long resultFileSize = 0;
  @SerializedName("width") public int  resultImageWidth = 0;
  @SerializedName("height") public int  resultImageHeight = 0;

  // note contents
  @SerializedName("note") public String note = "";
  @SerializedName("ocr") public String  ocr = "";
  @SerializedName("dateOCR") public Date   dateOCR;
  @SerializedName("dateNote") public Date   dateNote;

  @SerializedName("jpgQ") public int jpgQuality;

  @SerializedName("dateTrash") public Date   dateTrash;
  @SerializedName("iOpt") public int    iOpt;
  @SerializedName("cOpt") public String cOpt;
  //endregion

  //region CONSTRUCTOR METHODS
  public PSPage(Cursor cursor) {
    this(cursor, 0);
  }

  /**
   * Reads columns in a fixed order starting at offset, so the query's column list must match this
   * sequence exactly; ocr comes before note here. With offset 0 the page id is column 0 and status
   * is column 22.
   */
  public PSPage(Cursor cursor, int offset) {
    int columnIndex = offset;

    this.pageID = cursor.getInt(columnIndex++);
    this.storagePath = cursor.getString(columnIndex++);
    this.dateCreate = new Date(cursor.getLong(columnIndex++));
    this.dateModify = new Date(cursor.getLong(columnIndex++));

    this.searchKeyword = cursor.getString(columnIndex++);
    this.pageIndex = cursor.getInt(columnIndex++);

    this.isProcessCompleted = cursor.getInt(columnIndex++) != 0;

    this.documentID = cursor.getInt(columnIndex++);

    this.originalFileName = cursor.getString(columnIndex++);

    this.resultFileSize = cursor.getLong(columnIndex++);
    this.resultImageWidth = cursor.getInt(columnIndex++);
    this.resultImageHeight = cursor.getInt(columnIndex++);

    this.ocr = cursor.getString(columnIndex++);
    this.note = cursor.getString(columnIndex++);

    // A NULL column leaves the date null, and the index still advances on the next line so later
    // columns stay aligned.
    if (!cursor.isNull(columnIndex)) this.dateOCR = new Date(cursor.getLong(columnIndex));
    columnIndex++;

    if (!cursor.isNull(columnIndex)) this.dateNote = new Date(cursor.getLong(columnIndex));
    columnIndex++;

    this.title = cursor.getString(columnIndex++);
    this.jpgQuality = cursor.getInt(columnIndex++);

    // JPG remains as the fallback when the stored ordinal has no matching constant, e.g. a value
    // of 99 makes values()[99] throw and the exception is caught. The index is incremented while
    // the argument is evaluated, before the lookup, so later columns stay aligned even then.
    this.fileType = PSGlobal.PSPageFileType.JPG;
    try {
      this.fileType = PSGlobal.PSPageFileType.values()[cursor.getInt(columnIndex++)];
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.dateTrash = new Date(cursor.getLong(columnIndex++));
    this.iOpt = cursor.getInt(columnIndex++);
    this.cOpt = cursor.getString(columnIndex++);

    // Same fallback pattern: kStatusNormal remains when the stored ordinal is out of range.
    this.status = PSGlobal.PSItemStatus.kStatusNormal;
    try {
      this.status = PSGlobal.PSItemStatus.values()[cursor.getInt(columnIndex++)];
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  //endregion

  public ContentValues getContentValue() {
    // Builds the row for insert or update keyed by column name, so the put order does not matter.
    // Dates go in as epoch milliseconds and enums as ordinals, so reordering the constants of
    // PSPageFileType or PSItemStatus changes how stored rows decode. dateCreate, dateModify,
    // fileType and status must be non-null here.
    ContentValues cv = new ContentValues();
    cv.put("i_page_id"              , this.pageID);
    cv.put("c_storage_path"         , this.storagePath);
    cv.put("i_date_create"          , this.dateCreate.getTime());
    cv.put("i_date_modify"          , this.dateModify.getTime());
    cv.put("c_search_keyword"       , this.searchKeyword);
    cv.put("i_page_index"           , this.pageIndex);
    // SQLite keeps the boolean as an integer, which the Cursor constructor reads back with != 0.
    cv.put("b_is_process_completed" , this.isProcessCompleted);
    cv.put("i_document_id"          , this.documentID);
    cv.put("c_original_file_name"   , this.originalFileName);
    cv.put("i_result_file_size"     , this.resultFileSize);
    cv.put("i_result_image_width"   , this.resultImageWidth);
    cv.put("i_result_image_height"  , this.resultImageHeight);
    cv.put("c_note"                 , this.note);
    cv.put("c_ocr"                  , this.ocr);
    // The optional dates are omitted when null rather than written as NULL, so an update keeps the
    // value already in the column.
    if (this.dateOCR != null) {
      cv.put("i_date_ocr"            , this.dateOCR.getTime());
    }
    if (this.dateNote != null) {
      cv.put("i_date_note"  , this.dateNote.getTime());
    }
    cv.put("c_title"                , this.title);
    cv.put("i_jpg_quality"          , this.jpgQuality);
    cv.put("i_file_type"            , this.fileType.ordinal());
    if (this.dateTrash != null) {
      cv.put("i_date_trash"         , this.dateTrash.getTime());
    }
    cv.put("i_opt"                  , this.iOpt);
    cv.put("c_opt"                  , this.cOpt);
    cv.put("i_status"                  , this.status.ordinal());

    return cv;
  }

  /**
   * Copies the persisted fields into a new page; the Date objects are shared rather than
   * duplicated, so mutating a Date on one affects the other. documentProcessInfo is not copied and
   * stays null in the copy.
   */
  @Override
  public PSPage clone() {
    PSPage cloneObj = new PSPage();
    cloneObj.pageID              = this.pageID;
    cloneObj.storagePath         = this.storagePath;
    cloneObj.dateCreate          = this.dateCreate;
    cloneObj.dateModify          = this.dateModify;
    cloneObj.searchKeyword       = this.searchKeyword;
    cloneObj.pageIndex           = this.pageIndex;
    cloneObj.documentID          = this.documentID;
    cloneObj.isProcessCompleted  = this.isProcessCompleted;
    cloneObj.originalFileName    = this.originalFileName;
    cloneObj.resultFileSize      = this.resultFileSize;
    cloneObj.resultImageWidth    = this.resultImageWidth;
    cloneObj.resultImageHeight   = this.resultImageHeight;
    cloneObj.note                = this.note;
    cloneObj.ocr                 = this.ocr;
    cloneObj.dateOCR             = this.dateOCR;
    cloneObj.dateNote            = this.dateNote;
    cloneObj.title               = this.title;
    cloneObj.jpgQuality           = this.jpgQuality;
    cloneObj.fileType           = this.fileType;
    cloneObj.dateTrash           = this.dateTrash;
    cloneObj.iOpt                = this.iOpt;
    cloneObj.cOpt                = this.cOpt;
    cloneObj.status           = this.status;

    return cloneObj;
  }

  /**
   * Two pages are equal when pageID matches, e.g. the same row loaded twice with different notes;
   * hashCode returns pageID to agree with this.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj instanceof PSPage) {
      return (this.pageID == ((PSPage) obj).pageID);
    }

    return false;
  }

  @Override
  public int hashCode() {
    return this.pageID;
  }

  //region DIRECTORY STORAGE
  public File absoluteStoragePath() {
    // storagePath is relative to the document folder, and the thumbnail, result, etag and
    // border-info paths below all sit inside the directory returned here.
    File file = FileUtil.pathForDocumentFolder();
    return new File(file, this.storagePath);
  }

  // absolute paths point outside the private original image folder
  public boolean isPrivateKeepOriginalImage() {
    return (originalFileName.startsWith("/") == false);
  }

  /**
   * A relative name such as "a.jpg" resolves inside the private original image folder, while a
   * name starting with "/", such as "/x/a.jpg", is used as given.
   */
  public File absoluteOriginalImagePath() {
    if (this.isPrivateKeepOriginalImage()) {
      File fileFolder = FileUtil.pathForOriginalImageFolder();
      return new File(fileFolder, this.originalFileName);
    }
    else {
      return new File(this.originalFileName);
    }
  }

  /**
   * Both existence checks touch the file system on each call and reflect only whether the file
   * exists at that moment.
   */
  public boolean isOriginalImageExist() {
    return (this.absoluteOriginalImagePath().exists());
  }

  public boolean isResultImageExist() {
    return (this.absoluteResultImagePath().exists());
  }
  //endregion


  //region COMPUTED PROPERTY
  public File absoluteThumbnailImagePath() {
    return new File(this.absoluteStoragePath(), "thumbnail.jpg");
  }

  public File absoluteResultImagePath() {
    return new File(this.absoluteStoragePath(), "result.jpg");
  }

  public File absoluteEtagFilePath() {
    return new File(this.absoluteStoragePath(), "etag.json");
  }

  public boolean isOcrDone() {
    return (StringUtil.isEmpty(this.ocr) == false);
  }

  public boolean isNoteDone() {
    return (StringUtil.isEmpty(this.note) == false);
  }


  public File absoluteDetectBorderInfoPath() {
    return new File(this.absoluteStoragePath(), "process.info");
  }

  /**
   * Checks only that process.info exists; an existing but empty file still counts, although
   * readDetectPageBorderInfo then returns false.
   */
  public boolean isAlreadyDetectBorder() {
    return this.absoluteDetectBorderInfoPath().exists();
  }

  // loading data from file into documentProcessInfo
  // if return true success
  // if return false the file held no data
  // if error throw PSException
  public boolean readDetectPageBorderInfo() throws PSException {
    // Gson returns null for an empty file, which gives the false result. Any other failure is
    // wrapped in PSException. The file is closed either way.
    try (InputStreamReader reader = new InputStreamReader(new FileInputStream(this.absoluteDetectBorderInfoPath()))) {

      Gson gson = new Gson();
      // The field is replaced by the parse result even when that result is null, so a false return
      // also clears any info set earlier.
      this.documentProcessInfo = gson.fromJson(reader, PSDocumentProcessInfo.class);
      if (this.documentProcessInfo != null) {
        return true;
      }
      else {
        return false;
      }
    } catch (Exception e) {
      // Rethrowing a PSException unchanged keeps it from being wrapped a second time.
      if (e instanceof PSException) {
        throw (PSException) e;
      }
      else {
        throw new PSException(e);
      }
    }
  }
  //endregion

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Writes fields in the exact order the Parcel constructor reads them; null dates and null enums
   * are written as -1 so they can be restored as null.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.pageID);
    dest.writeString(this.storagePath);
    dest.writeLong(this.dateCreate != null ? this.dateCreate.getTime() : -1);
    dest.writeLong(this.dateModify != null ? this.dateModify.getTime() : -1);
    dest.writeString(this.searchKeyword);
    dest.writeInt(this.pageIndex);
    dest.writeInt(this.documentID);
    dest.writeByte(this.isProcessCompleted ? (byte) 1 : (byte) 0);
    dest.writeString(this.originalFileName);
    dest.writeLong(this.resultFileSize);
    dest.writeInt(this.resultImageWidth);
    dest.writeInt(this.resultImageHeight);
    dest.writeString(this.note);
    dest.writeString(this.ocr);
    dest.writeLong(this.dateOCR != null ? this.dateOCR.getTime() : -1);
    dest.writeLong(this.dateNote != null ? this.dateNote.getTime() : -1);
    dest.writeString(this.title);
    dest.writeInt(this.jpgQuality);
    dest.writeInt(this.fileType == null ? -1 : this.fileType.ordinal());
    dest.writeLong(this.dateTrash != null ? this.dateTrash.getTime() : -1);
    dest.writeInt(this.iOpt);
    dest.writeString(this.cOpt);
    dest.writeInt(this.status == null ? -1 : this.status.ordinal());
    // Written last and read last; a null value is allowed and comes back null.
    dest.writeParcelable(this.documentProcessInfo, flags);
  }

  /**
   * Sets defaults for a page not yet in the database: empty text fields, zero sizes, JPG and
   * normal status, so getContentValue can run once the ids, dates and paths are filled in.
   */
  public PSPage() {
    this.isProcessCompleted = false;
    this.resultFileSize = 0;
    this.resultImageWidth = 0;
    this.resultImageHeight = 0;
    this.note = "";
    this.ocr = "";
    this.title = "";
    this.fileType = PSGlobal.PSPageFileType.JPG;
    this.status = PSGlobal.PSItemStatus.kStatusNormal;
  }

  protected PSPage(Parcel in) {
    this.pageID = in.readInt();
    this.storagePath = in.readString();
    long tmpDateCreate = in.readLong();
    this.dateCreate = tmpDateCreate == -1 ? null : new Date(tmpDateCreate);
    long tmpDateModify = in.readLong();
    this.dateModify = tmpDateModify == -1 ? null : new Date(tmpDateModify);
    this.searchKeyword = in.readString();
    this.pageIndex = in.readInt();
    this.documentID = in.readInt();
    this.isProcessCompleted = in.readByte() != 0;
    this.originalFileName = in.readString();
    this.resultFileSize = in.readLong();
    this.resultImageWidth = in.readInt();
    this.resultImageHeight = in.readInt();
    this.note = in.readString();
    this.ocr = in.readString();
    long tmpDateOCR = in.readLong();
    this.dateOCR = tmpDateOCR == -1 ? null : new Date(tmpDateOCR);
    long tmpDateNote = in.readLong();
    this.dateNote = tmpDateNote == -1 ? null : new Date(tmpDateNote);
    this.title = in.readString();
    this.jpgQuality = in.readInt();
    int tmpFileType = in.readInt();
    // An ordinal of -1 restores null, and any other value indexes the enum, so both ends must
    // agree on the order of the constants.
    this.fileType = tmpFileType == -1 ? null : PSGlobal.PSPageFileType.values()[tmpFileType];
    long tmpDateTrash = in.readLong();
    this.dateTrash = tmpDateTrash == -1 ? null : new Date(tmpDateTrash);
    this.iOpt = in.readInt();
    this.cOpt = in.readString();
    int tmpStatus = in.readInt();
    this.status = tmpStatus == -1 ? null : PSGlobal.PSItemStatus.values()[tmpStatus];
    this.documentProcessInfo = in.readParcelable(PSDocumentProcessInfo.class.getClassLoader());
  }

  /**
   * Android uses this to rebuild pages from a parcel and to allocate arrays of them.
   */
  public static final Creator<PSPage> CREATOR = new Creator<PSPage>() {
    @Override
    public PSPage createFromParcel(Parcel source) {
      return new PSPage(source);
    }

    @Override
    public PSPage[] newArray(int size) {
      return new PSPage[size];
    }
  };



}
