/*
 * Adapts the app's local database and page files to the syncable-storage interface used during
 * sync. Metadata reads turn database models into records, pairing model etags with an image etag
 * cached as JSON beside each page. Writes upsert models by id, copy page images and rebuild
 * thumbnails, and keep per-document and per-page sync status rows. Deletions go through the
 * persistence service's trash calls, stamped with the time this instance was created. The lookups
 * getFolder, getDocument and getPage filter rows, and those filters decide what the metadata,
 * image and delete methods can see.
 */
package com.elvotia.app.sync.storage;

import android.graphics.Bitmap;
import android.net.Uri;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSSyncStatusDocument;
import com.elvotia.app.model.PSSyncStatusPage;
import com.elvotia.app.sync.EtagUtil;
import com.elvotia.app.sync.PSFileSyncUtil;
import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.PSSyncPreference;
import com.elvotia.app.sync.metadata.PSDocumentMetaData;
import com.elvotia.app.sync.metadata.PSPageMetaData;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;
import com.elvotia.app.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class PSAppDataSyncableStorage implements PSSyncableStorage {
    private PSStorage storage;
    /**
     * Fixed at construction, so every trash call made through one instance carries the same
     * timestamp.
     */
    private Date syncDate;

    public PSAppDataSyncableStorage(PSStorage storage) {
        this.storage = storage;
        this.syncDate = new Date();
    }

    public boolean init() throws Exception{
        return false;
    }

    /**
     * Returns null when the id is missing, names a non-directory or names a folder not in normal
     * status; otherwise the id plus an etag computed from the document model.
     */
    public PSDocumentMetaData getFolderMetadata(int documentId) throws Exception{
        PSDocument document = getFolder(documentId);
        if (document == null) return null;

        PSDocumentMetaData metaData = new PSDocumentMetaData();
        metaData.documentId = document.documentID;
        metaData.etagModel = EtagUtil.getEtagDocument(document);

        return metaData;
    }

    /**
     * Unlike getFolderMetadata, a document in any status still yields metadata, since getDocument
     * only rejects missing rows and directories.
     */
    public PSDocumentMetaData getDocumentMetadata(int documentId) throws Exception{
        PSDocument document = getDocument(documentId);
        if (document == null) return null;

        PSDocumentMetaData metaData = new PSDocumentMetaData();
        metaData.documentId = document.documentID;
        metaData.etagModel = EtagUtil.getEtagDocument(document);

        return metaData;
    }

    /**
     * The image etag is null when the page has no result image file yet.
     */
    public PSPageMetaData getPageMetadata(int pageId) throws Exception{
        PSPage page = getPage(pageId);
        if (page == null) return null;

        PSPageMetaData metaData = new PSPageMetaData();
        metaData.pageId = page.pageID;
        metaData.etagModel = EtagUtil.getEtagPage(page);
        metaData.etagImage = getEtagPageImage(page);

        return metaData;
    }

    /**
     * Overwrites the page's JSON etag cache, so later getPageMetadata calls report this etag
     * instead of one computed from the image; write errors are printed and swallowed, and a
     * missing or non-normal page is ignored.
     */
    public void setEtagPageImage(int pageId, String etag) {
        PSPage page = getPage(pageId);
        if (page == null) return;

        File file = page.absoluteEtagFilePath();
        FileOutputStream fos = null;
        try {
            EtagImage etagImage = new EtagImage();
            etagImage.etag = etag;
            String data = PSFileSyncUtil.getGsonSerialization().toJson(etagImage);

            fos = new FileOutputStream(file);
            fos.write(data.getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Serves the image etag from the JSON cache file when it holds a non-empty value; otherwise
     * computes it from the result image with EtagUtil and writes it back. For example, a cache
     * holding an empty etag is treated like no cache: the etag is recomputed and the file
     * rewritten.
     */
    private String getEtagPageImage(PSPage page) {
        File file = page.absoluteResultImagePath();
        if (!file.exists()) return null;


        /// Read etag image cached in etag file
        String etag = null;

        File etagFile = page.absoluteEtagFilePath();
        if (etagFile.exists()) {
            InputStreamReader isr = null;
            try {
                EtagImage etagImage = PSFileSyncUtil.getGsonSerialization().fromJson(
                        isr = new InputStreamReader(new FileInputStream(etagFile)), EtagImage.class);
                etag = etagImage.etag;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                IOUtils.closeQuietly(isr);
            }
        }


        /// Generate etag image and store to etag file
        if (StringUtil.isEmpty(etag)) {
            FileOutputStream fos = null;
            // If computing fails, the earlier null or empty value is returned; if only the cache
            // write fails, the computed etag is still returned.
            try {
                etag = EtagUtil.getEtagFile(file);
                EtagImage etagImage = new EtagImage();
                etagImage.etag = etag;
                String data = PSFileSyncUtil.getGsonSerialization().toJson(etagImage);

                fos = new FileOutputStream(etagFile);
                fos.write(data.getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }



        return etag;
    }

    /**
     * Shape of the JSON etag cache file: a single etag field, read and written through
     * PSFileSyncUtil's Gson.
     */
    private class EtagImage {
        public String etag;
    }

    public PSSyncStatusDocument getSyncStatusDocument(int documentId) {
        return storage.dbService().selectPSSyncStatusDocument(documentId);
    }

    /**
     * Upsert keyed by documentId: a select decides between update and insert, and the database
     * call's boolean result is passed back.
     */
    public boolean storeSyncStatusDocument(PSSyncStatusDocument syncStatusDocument) throws PSException {
        boolean exists = getSyncStatusDocument(syncStatusDocument.documentId) != null ? true : false;
        if (exists) {
            return storage.dbService().updatePSSyncStatusDocument(syncStatusDocument);
        } else {
            return storage.dbService().insertPSSyncStatusDocument(syncStatusDocument);
        }
    }

    public boolean deleteSyncStatusDocument(int documentId) throws PSException {
        return storage.dbService().deletePSSyncStatusDocument(documentId);
    }

    public boolean deleteAllSyncStatus() throws PSException {
        return storage.dbService().deleteAllPSSyncStatus();
    }

    public PSSyncStatusPage getSyncStatusPage(int pageId) {
        return storage.dbService().selectPSSyncStatusPage(pageId);
    }

    /**
     * Same select-then-update-or-insert pattern as storeSyncStatusDocument, keyed by pageId.
     */
    public boolean storeSyncStatusPage(PSSyncStatusPage syncStatusPage) throws PSException {
        boolean exists = getSyncStatusPage(syncStatusPage.pageId) != null ? true : false;
        if (exists) {
            return storage.dbService().updatePSSyncStatusPage(syncStatusPage);
        } else {
            return storage.dbService().insertPSSyncStatusPage(syncStatusPage);
        }
    }

    public boolean deleteSyncStatusPage(int pageId) throws PSException {
        return storage.dbService().deletePSSyncStatusPage(pageId);
    }

    public void setSyncAccount(PSSyncAccount syncAccount) {
        // Saved right after assigning so the account is persisted; getSyncAccount only reads the
        // in-memory field of the same preference object.
        PSSyncPreference.sharedInstance().lastSyncAccount = syncAccount;
        PSSyncPreference.sharedInstance().save();
    }

    public PSSyncAccount getSyncAccount() throws Exception {
        return PSSyncPreference.sharedInstance().lastSyncAccount;
    }

    public PSStorageInfo getStorageInfo() throws Exception{
        throw new Exception("not supported yet");
    }


    /**
     * Upsert by documentID; existence is checked with selectPSDocument directly, not getFolder or
     * getDocument, so trashed or differently typed rows are updated rather than inserted again.
     */
    private void storeDocumentModel(PSDocument document) throws Exception {
        boolean exists = storage.dbService().selectPSDocument(document.documentID) != null ? true : false;
        if (exists) {
            storage.dbService().updatePSDocument(document);
        } else {
            storage.dbService().insertPSDocument(document);
        }
    }

    /**
     * Existence uses selectPageByID directly, so a page in any status is updated rather than
     * inserted again.
     */
    private void storePageModel(PSPage page) throws Exception {
        boolean exists = storage.dbService().selectPageByID(page.pageID) != null ? true : false;
        if (exists) {
            storage.dbService().updatePSPage(page, false);
        } else {
            storage.dbService().insertPSPage(page);
        }
    }


    /**
     * The two document list queries differ only in the boolean passed to
     * selectDocumentMetaDataList; these lists come straight from the database query, not from the
     * per-item metadata methods above.
     */
    public List<PSDocumentMetaData> getDocumentMetadataList() throws Exception{
        return storage.dbService().selectDocumentMetaDataList(true);
    }

    public List<PSDocumentMetaData> getFolderMetadataList() throws Exception{
        return storage.dbService().selectDocumentMetaDataList(false);
    }

    public List<PSPageMetaData> getPageMetadataList() throws Exception{
        return storage.dbService().selectPageMetaDataList();
    }


    public PSDocument getFolder(int id) throws Exception{
        // A folder must exist, be a directory and be in normal status; any other row yields null.
        PSDocument document = storage.dbService().selectPSDocument(id);
        if (document == null || document.isDirectory == false || document.status != PSGlobal.PSItemStatus.kStatusNormal)
            return null;

        return document;
    }

    public PSDocument getDocument(int id) throws Exception{
        // Documents are not filtered by status, so a trashed document is still returned here.
        PSDocument document = storage.dbService().selectPSDocument(id);
        if (document == null || document.isDirectory == true)
            return null;

        return document;
    }

    public PSPage getPage(int id) {
        // Pages in any status other than normal are treated as absent.
        PSPage page = storage.dbService().selectPageByID(id);
        if (page == null || page.status != PSGlobal.PSItemStatus.kStatusNormal)
            return null;

        return page;
    }

    /**
     * Opens the result image of a normal-status page; the caller owns the returned stream and must
     * close it.
     */
    public InputStream getPageImageInputStream(int id) throws Exception {
        PSPage page = getPage(id);
        return new FileInputStream(page.absoluteResultImagePath());
    }


    /// Only update retrieved objects to sqlite file
    public void copyFolder(PSDocument folder) throws Exception {
        // Forcing the flag lets getFolder accept the row once it is stored.
        folder.isDirectory = true;
        storeDocumentModel(folder);
    }

    public void copyDocument(PSDocument document) throws Exception {
        // Cleared so getDocument accepts the stored row.
        document.isDirectory = false;
        storeDocumentModel(document);
    }

    public void copyPage(PSPage page) throws Exception {
        storePageModel(page);
    }

    /**
     * Writes the downloaded image over the page's result image, then rebuilds the thumbnail and
     * drops cached entries for both files; once copying starts the given stream is closed here.
     */
    public void copyPageImage(int id, InputStream inputStream) throws Exception {
        PSPage page = getPage(id);
        if (page == null) return;

        // The page folder is created first because FileOutputStream cannot create missing parent
        // directories.
        File pageFolderPath = new File(FileUtil.pathForDocumentFolder(), page.storagePath);
        if (pageFolderPath.exists() == false)
            pageFolderPath.mkdirs();

        /// Copy page image
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(page.absoluteResultImagePath());
            IOUtils.copy(inputStream, fos);
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(fos);
        }


        /// Update thumbnail
        Bitmap originalBitmap = PSImageUtil.decodeBitmapFile(page.absoluteResultImagePath().getAbsolutePath(), 480);
        Bitmap thumbnailBitmap = PSImageUtil.thumbnailImage(originalBitmap, 480);
        File thumbFile = page.absoluteThumbnailImagePath();
        try {
            fos = new FileOutputStream(thumbFile);
            thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        } finally {
            PSImageUtil.safeRecycledBitmap(originalBitmap);
            PSImageUtil.safeRecycledBitmap(thumbnailBitmap);
            IOUtils.closeQuietly(fos);
        }

        PSGlobal.removeCache(Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()));
        PSGlobal.removeCache(Uri.parse("file://" + page.absoluteResultImagePath().getAbsolutePath()));
    }


    /// Only update delete flag for deleted objects
    public void deleteFolder(int id) throws Exception {
        // Only a normal-status folder is found; it goes to the recursive trash call with this
        // instance's syncDate.
        PSDocument document = getFolder(id);
        PSPersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(document, syncDate);
    }

    public void deleteDocument(int id) throws Exception {
        // Unlike deleteFolder, getDocument finds documents in any status.
        PSDocument document = getDocument(id);
        PSPersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(document, syncDate);
    }

    public void deletePage(int id) throws Exception {
        // getPage returns only normal-status pages before the page is trashed with syncDate.
        PSPage page = getPage(id);
        PSPersistenceService.sharedInstance().trashPage(page, syncDate);
    }
}
