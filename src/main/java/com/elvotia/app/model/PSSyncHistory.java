/*
 * Maps one row of the sync_history table, a record of one sync run, to an object and back. The
 * Cursor constructor reads 30 consecutive columns starting at an offset, which matches
 * columnCount. getContentValue writes the same fields under their column keys, and the two column
 * orders must stay aligned. The enum fields are stored as ordinals, and the dates are stored as
 * epoch milliseconds. Equality and hashing use only syncHistoryId.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.PSSyncStorageManager;
import com.elvotia.app.util.NetworkUtil;

import java.util.Date;

public class PSSyncHistory {
    public static final String TABLE_NAME = "sync_history";
    public static int columnCount = 30;

    public int syncHistoryId;
    public PSSyncAccount.SyncCloudType syncCloudType;
    public String accountId;
    public Date dateCreated;
    public Date dateStart;
    public Date dateEnd;
    public NetworkUtil.ConnectionStatus connectionStatus;
    public PSSyncStorageManager.PSSyncStatus syncStatus;
    public String errorMessage;

    public int totalDir;
    public int totalDoc;
    public int totalPage;
    public int localDirAdd;
    public int localDirUpdate;
    public int localDirTrash;
    public int localDocAdd;
    public int localDocUpdate;
    public int localDocTrash;
    public int localPageAdd;
    public int localPageUpdate;
    public int localPageTrash;
    public int remoteDirAdd;
    public int remoteDirUpdate;
    public int remoteDirTrash;
    public int remoteDocAdd;
    public int remoteDocUpdate;
    public int remoteDocTrash;
    public int remotePageAdd;
    public int remotePageUpdate;
    public int remotePageTrash;

    public PSSyncHistory() {}

    public PSSyncHistory(Cursor result) {
        this(result, 0);
    }

    /**
     * Enforce the initialization by populating record data from Cursor result.
     */
    public PSSyncHistory(Cursor result, int index) {
        syncHistoryId = result.getInt(index++);
        // Sets the default first so that an invalid stored ordinal leaves a usable value after the
        // exception is caught.
        syncCloudType = PSSyncAccount.SyncCloudType.GoogleDrive;
        try {
            // The index++ argument is evaluated before the array lookup, so a bad ordinal such as
            // 9 still advances index and the later columns stay aligned.
            syncCloudType = PSSyncAccount.SyncCloudType.values()[result.getInt(index++)];
        } catch (Exception e) {
            e.printStackTrace();
        }
        accountId = result.getString(index++);

        // Each date is rebuilt from a long column holding epoch milliseconds, which is the value
        // getContentValue stores through getTime.
        dateCreated = new Date(result.getLong(index++));
        dateStart = new Date(result.getLong(index++));
        dateEnd = new Date(result.getLong(index++));
        connectionStatus = NetworkUtil.ConnectionStatus.TYPE_WIFI;
        try {
            // Falls back to TYPE_WIFI if the stored ordinal has no matching constant.
            connectionStatus = NetworkUtil.ConnectionStatus.values()[result.getInt(index++)];
        } catch (Exception e) {
            e.printStackTrace();
        }
        syncStatus = PSSyncStorageManager.PSSyncStatus.STATUS_SYNC_SUCCESS;
        try {
            // Falls back to STATUS_SYNC_SUCCESS if the stored ordinal has no matching constant.
            syncStatus = PSSyncStorageManager.PSSyncStatus.values()[result.getInt(index++)];
        } catch (Exception e) {
            e.printStackTrace();
        }

        errorMessage = result.getString(index++);

        // The 21 counters are read in the same fixed order that getContentValue writes them,
        // totals first, then local and remote add, update and trash counts.
        totalDir = result.getInt(index++);
        totalDoc = result.getInt(index++);
        totalPage = result.getInt(index++);
        localDirAdd = result.getInt(index++);
        localDirUpdate = result.getInt(index++);
        localDirTrash = result.getInt(index++);
        localDocAdd = result.getInt(index++);
        localDocUpdate = result.getInt(index++);
        localDocTrash = result.getInt(index++);
        localPageAdd = result.getInt(index++);
        localPageUpdate = result.getInt(index++);
        localPageTrash = result.getInt(index++);
        remoteDirAdd = result.getInt(index++);
        remoteDirUpdate = result.getInt(index++);
        remoteDirTrash = result.getInt(index++);
        remoteDocAdd = result.getInt(index++);
        remoteDocUpdate = result.getInt(index++);
        remoteDocTrash = result.getInt(index++);
        remotePageAdd = result.getInt(index++);
        remotePageUpdate = result.getInt(index++);
        remotePageTrash = result.getInt(index++);
    }

    public ContentValues getContentValue() {
        ContentValues values = new ContentValues();
        values.put("i_sync_history_id", syncHistoryId);
        // Stores the enum position, so reordering or inserting SyncCloudType constants changes how
        // existing rows decode.
        values.put("i_sync_cloud_type", syncCloudType.ordinal());
        values.put("c_account_id", accountId);
        // dateCreated and connectionStatus must be non-null here, because they are dereferenced
        // without a check.
        values.put("i_date_created", dateCreated.getTime());
        // When a start or end date is null, its key is omitted, so an update leaves that column
        // unchanged and an insert uses the column default.
        if(dateStart != null) {
            values.put("i_date_start", dateStart.getTime());
        }
        if(dateEnd != null) {
            values.put("i_date_end", dateEnd.getTime());
        }
        values.put("i_connection_status", connectionStatus.ordinal());
        // A null syncStatus is skipped in the same way as the optional dates.
        if(syncStatus != null) {
            values.put("i_sync_status", syncStatus.ordinal());
        }
        values.put("c_error_message", errorMessage);

        values.put("i_total_dir", totalDir);
        values.put("i_total_doc", totalDoc);
        values.put("i_total_page", totalPage);
        values.put("i_local_dir_add", localDirAdd);
        values.put("i_local_dir_update", localDirUpdate);
        values.put("i_local_dir_trash", localDirTrash);
        values.put("i_local_doc_add", localDocAdd);
        values.put("i_local_doc_update", localDocUpdate);
        values.put("i_local_doc_trash", localDocTrash);
        values.put("i_local_page_add", localPageAdd);
        values.put("i_local_page_update", localPageUpdate);
        values.put("i_local_page_trash", localPageTrash);
        values.put("i_remote_dir_add", remoteDirAdd);
        values.put("i_remote_dir_update", remoteDirUpdate);
        values.put("i_remote_dir_trash", remoteDirTrash);
        values.put("i_remote_doc_add", remoteDocAdd);
        values.put("i_remote_doc_update", remoteDocUpdate);
        values.put("i_remote_doc_trash", remoteDocTrash);
        values.put("i_remote_page_add", remotePageAdd);
        values.put("i_remote_page_update", remotePageUpdate);
        values.put("i_remote_page_trash", remotePageTrash);

        return values;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof PSSyncHistory) {
            // Records with the same ID are equal regardless of their counters or dates.
            return (this.syncHistoryId == ((PSSyncHistory) obj).syncHistoryId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return (this.syncHistoryId);
    }
}
