/*
 * Models one row of the paper_size table: a named size in points, with flags for built-in and list
 * visibility, a group id and a unit label. It loads from a Cursor, writes back as ContentValues
 * keyed by column name, and compares by paperSizeID only.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

public class PSPaperSize {
    public static final String TABLE_NAME = "paper_size";

    /**
     * Matches the eight columns the Cursor constructor reads, so callers can skip past them in a
     * joined row.
     */
    public static int columnCount = 8;

    public int    paperSizeID;
    public String paperSizeName;
    public int    widthInPoint;
    public int    heightInPoint;
    public boolean isBuiltin;
    public boolean isShowInSelectList;
    public int    paperSizeGroupID;
    public String unitDisplay;

    public PSPaperSize() {

    }

    public PSPaperSize(Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Columns must arrive in this order starting at offset; the two flags are stored as integers,
     * and any nonzero value reads as true.
     */
    public PSPaperSize(Cursor cursor, int offset) {
        int columnIndex = offset;

        this.paperSizeID = cursor.getInt(columnIndex++);
        this.paperSizeName = cursor.getString(columnIndex++);
        this.widthInPoint = cursor.getInt(columnIndex++);
        this.heightInPoint = cursor.getInt(columnIndex++);
        this.isBuiltin = cursor.getInt(columnIndex++) != 0;
        this.isShowInSelectList = cursor.getInt(columnIndex++) != 0;
        this.paperSizeGroupID = cursor.getInt(columnIndex++);
        this.unitDisplay = cursor.getString(columnIndex++);
    }

    public ContentValues getContentValue() {
        ContentValues cv = new ContentValues();
        cv.put("i_paper_size_id"            , this.paperSizeID);
        cv.put("c_paper_size_name"          , this.paperSizeName);
        cv.put("i_width_in_point"           , this.widthInPoint);
        cv.put("i_height_in_point"          , this.heightInPoint);
        cv.put("b_is_builtin"               , this.isBuiltin);
        cv.put("b_is_show_in_select_list"   , this.isShowInSelectList);
        cv.put("i_paper_size_group_id"      , this.paperSizeGroupID);
        cv.put("c_unit_display"             , this.unitDisplay);

        return cv;
    }

    /**
     * Equality and hashCode both use paperSizeID alone, so two entries with the same id but
     * different names are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof PSPaperSize) {
            return (this.paperSizeID == ((PSPaperSize) obj).paperSizeID);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.paperSizeID;
    }
}
