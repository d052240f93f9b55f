/*
 * Maps one row of the document sync-status table between Java fields and SQLite. getContentValue
 * writes the columns by name for inserts and updates, while the Cursor constructors read them back
 * by position starting at an offset.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Row of "sync_stats_document": the etags of a document's (or folder's) model JSON, locally and on
 * the remote, as of the last sync.
 */
public class PSSyncStatusDocument {
    public static final String TABLE_NAME = "sync_stats_document";
    /**
     * The number of columns the Cursor constructor consumes, so a caller reading a joined row can
     * find where the next entity's columns begin.
     */
    public static int columnCount = 3;

    public int documentId;
    public String etagModelLocal;
    public String etagModelRemote;

    public PSSyncStatusDocument() {
    }

    public PSSyncStatusDocument(int documentId, String etagModelLocal, String etagModelRemote) {
        this.documentId = documentId;
        this.etagModelLocal = etagModelLocal;
        this.etagModelRemote = etagModelRemote;
    }

    public PSSyncStatusDocument(Cursor cursor) {
        // Offset 0 is for a cursor whose row holds only this table's columns.
        this(cursor, 0);
    }

    /**
     * Reads the columns by position from offset, in the order getContentValue writes them.
     */
    public PSSyncStatusDocument(Cursor cursor, int offset) {
        // For example, with offset 4 the id comes from column 4 and the two etags from columns 5
        // and 6; the query must select the columns in this order.
        int index = offset;
        this.documentId = cursor.getInt(index++);
        this.etagModelLocal = cursor.getString(index++);
        this.etagModelRemote = cursor.getString(index++);
    }

    public ContentValues getContentValue() {
        ContentValues cv = new ContentValues();
        // These column names are the ones the ContentValues-based insert or update writes to.
        cv.put("i_document_id", this.documentId);
        cv.put("c_etag_model_local", this.etagModelLocal);
        cv.put("c_etag_model_remote", this.etagModelRemote);
        return cv;
    }
}
