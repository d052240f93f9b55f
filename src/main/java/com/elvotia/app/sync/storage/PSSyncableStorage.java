/*
 * Common contract for both sync sides, so the manager can run the same comparison and copy steps
 * against local or remote data. Folders and documents share PSDocument and PSDocumentMetaData but
 * go through separate methods. Stream ownership differs by direction: a stream from
 * getPageImageInputStream belongs to the caller, while copyPageImage closes the stream it is
 * given.
 */
package com.elvotia.app.sync.storage;

import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.metadata.PSDocumentMetaData;
import com.elvotia.app.sync.metadata.PSPageMetaData;

import java.io.InputStream;
import java.util.List;

/**
 * One side of a sync: the local app data or a remote store. PSSyncStorageManager compares the
 * metadata of both sides and copies or deletes folders, documents and pages through these calls.
 * init() must run before any other method.
 */
public interface PSSyncableStorage {

    /**
     * Storage quota in bytes, as reported by the remote store.
     */
    class PSStorageInfo {
        public long storageQuota;
        /**
         * Both values are byte counts reported by the remote store.
         */
        public long storageAvailable;

        public PSStorageInfo() {
        }
    }

    /**
     * Prepares the storage. Returns true when the store was newly set up or re-created, which
     * makes the manager forget every stored sync status.
     */
    boolean init() throws Exception;

    /**
     * The account the store belongs to; never null on the remote side.
     */
    PSSyncAccount getSyncAccount() throws Exception;

    /**
     * Returns the quota and available space in bytes, as PSStorageInfo.
     */
    PSStorageInfo getStorageInfo() throws Exception;

    /**
     * One entry per page id. A page with only an image has a null etagModel.
     */
    List<PSPageMetaData> getPageMetadataList() throws Exception;

    /**
     * Lists one metadata entry per document, separately from folders.
     */
    List<PSDocumentMetaData> getDocumentMetadataList() throws Exception;

    List<PSDocumentMetaData> getFolderMetadataList() throws Exception;

    /**
     * Loads one page model by its page id.
     */
    PSPage getPage(int pageId) throws Exception;

    PSDocument getFolder(int documentId) throws Exception;

    PSDocument getDocument(int documentId) throws Exception;

    /**
     * The caller closes the returned stream.
     */
    InputStream getPageImageInputStream(int pageId) throws Exception;

    /**
     * Creates or overwrites.
     */
    void copyFolder(PSDocument folder) throws Exception;

    /**
     * Creates or overwrites a document, as copyFolder does for folders.
     */
    void copyDocument(PSDocument document) throws Exception;

    void copyPage(PSPage page) throws Exception;

    /**
     * The storage takes over the stream and must close it.
     */
    void copyPageImage(int pageId, InputStream inputStream) throws Exception;

    /**
     * A missing item is not an error.
     */
    void deleteFolder(int folderId) throws Exception;

    /**
     * Deletes one document by id, separately from deleteFolder.
     */
    void deleteDocument(int documentId) throws Exception;

    /**
     * Removes the page model and its image.
     */
    void deletePage(int pageId) throws Exception;
}
