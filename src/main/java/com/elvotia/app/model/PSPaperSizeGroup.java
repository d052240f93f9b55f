/*
 * Maps one row of the paper_size_group table to an object and back. The Cursor constructor reads
 * the ID and then the name from consecutive columns, and getContentValue writes the same two
 * fields under their column keys. Equality and hashing use only the ID, so objects loaded from the
 * same row compare equal.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

public class PSPaperSizeGroup {
    public static final String TABLE_NAME = "paper_size_group";
    public static int columnCount = 2;

    public int paperSizeGroupID;
    public String paperSizeGroupName;

    public PSPaperSizeGroup() {}

    public PSPaperSizeGroup(Cursor result) {
        this(result, 0);
    }

    /**
     * Starts reading at index so a joined query can pass an offset; for example, index 3 reads the
     * ID from column 3 and the name from column 4.
     */
    public PSPaperSizeGroup(Cursor result, int index) {
        paperSizeGroupID = result.getInt(index++);
        paperSizeGroupName = result.getString(index++);
    }

    public ContentValues getContentValue() {
        ContentValues values = new ContentValues();
        values.put("i_paper_size_group_id", paperSizeGroupID);
        values.put("c_paper_size_group_name", paperSizeGroupName);
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof PSPaperSizeGroup) {
            PSPaperSizeGroup that = (PSPaperSizeGroup) obj;
            // Two groups with the same ID are equal even when their names differ.
            return (this.paperSizeGroupID == that.paperSizeGroupID);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return (this.paperSizeGroupID);
    }
}
