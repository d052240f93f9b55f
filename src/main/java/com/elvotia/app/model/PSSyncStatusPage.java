/*
 * Maps one row of the page sync-status table between Java fields and SQLite, with separate local
 * and remote etags for the page model and the page image. getContentValue writes the columns by
 * name, while the Cursor constructors read them back by position starting at an offset, so the
 * select order must match the field order here.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Row of "sync_stats_page": the etags of a page's model JSON and of its image, locally and on the
 * remote, as of the last sync.
 */
public class PSSyncStatusPage {
    public static final String TABLE_NAME = "sync_stats_page";
    /**
     * The number of columns the Cursor constructor consumes; a joined row's next entity starts
     * columnCount after offset.
     */
    public static int columnCount = 5;

    public int pageId;
    public String etagModelLocal;
    public String etagModelRemote;
    public String etagImageLocal;
    public String etagImageRemote;

    public PSSyncStatusPage() {
    }

    public PSSyncStatusPage(int pageId, String etagModelLocal, String etagModelRemote,
                            String etagImageLocal, String etagImageRemote) {
        this.pageId = pageId;
        this.etagModelLocal = etagModelLocal;
        this.etagModelRemote = etagModelRemote;
        this.etagImageLocal = etagImageLocal;
        this.etagImageRemote = etagImageRemote;
    }

    public PSSyncStatusPage(Cursor cursor) {
        // Offset 0 is for a cursor whose row holds only this table's columns.
        this(cursor, 0);
    }

    /**
     * Reads the columns by position from offset, in the order getContentValue writes them.
     */
    public PSSyncStatusPage(Cursor cursor, int offset) {
        // For example, with offset 3 it reads the page id from column 3, the model etags from 4
        // and 5 and the image etags from 6 and 7.
        int index = offset;
        this.pageId = cursor.getInt(index++);
        this.etagModelLocal = cursor.getString(index++);
        this.etagModelRemote = cursor.getString(index++);
        this.etagImageLocal = cursor.getString(index++);
        this.etagImageRemote = cursor.getString(index++);
    }

    public ContentValues getContentValue() {
        ContentValues cv = new ContentValues();
        // The key names here must match the table's column names, since inserts and updates go
        // through this map.
        cv.put("i_page_id", this.pageId);
        cv.put("c_etag_model_local", this.etagModelLocal);
        cv.put("c_etag_model_remote", this.etagModelRemote);
        cv.put("c_etag_image_local", this.etagImageLocal);
        cv.put("c_etag_image_remote", this.etagImageRemote);
        return cv;
    }
}
