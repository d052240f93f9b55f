/*
 * Models one row of the "document_group" table: it reads five columns by position from a Cursor,
 * writes them back as ContentValues keyed by column name, and compares and hashes groups by ID
 * alone.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

public class PSDocumentGroup {

    public static final String TABLE_NAME = "document_group";

    /**
     * Matches the five columns read by the Cursor constructor and must change along with it.
     */
    public static int columnCount = 5;

    public int    documentGroupID;
    public String documentGroupName;
    public Date   dateCreate;
    public Date   dateModify;
    public int    order;

    /**
     * Leaves both dates null, so getContentValue throws until dateCreate and dateModify are set.
     */
    public PSDocumentGroup(){

    }

    public PSDocumentGroup(Cursor cursor){
        this(cursor, 0);
    }

    /**
     * Reads five consecutive columns starting at baseColumn; with baseColumn 20, the ID comes from
     * column 20 and the order from column 24.
     */
    public PSDocumentGroup(Cursor cursor, int baseColumn) {

        int index = baseColumn;
        this.documentGroupID = cursor.getInt(index++);
        this.documentGroupName = cursor.getString(index++);
        this.dateCreate = new Date(cursor.getLong(index++));
        this.dateModify = new Date(cursor.getLong(index++));
        this.order = cursor.getInt(index++);

    }

    public ContentValues getContentValue(){
        ContentValues contentValue = new ContentValues();
        contentValue.put("i_document_group_id", this.documentGroupID);
        contentValue.put("c_document_group_name", this.documentGroupName);
        contentValue.put("i_date_create", this.dateCreate.getTime());
        contentValue.put("i_date_modify", this.dateModify.getTime());
        contentValue.put("i_order", this.order);

        return contentValue;
    }

    @Override
    public boolean equals(Object that) {
        if ( this == that ) return true;
        if ( !(that instanceof PSDocumentGroup) ) return false;
        PSDocumentGroup thatPSDocumentGroup = (PSDocumentGroup)that;
        // Groups with the same ID are equal even when the name or order differs.
        return this.documentGroupID == thatPSDocumentGroup.documentGroupID;
    }

    @Override
    public int hashCode() {
        return this.documentGroupID;
    }
}
