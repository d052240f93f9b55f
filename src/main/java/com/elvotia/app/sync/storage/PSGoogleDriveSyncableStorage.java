/*
 * Keeps sync data as files in Google Drive: a named top-level folder holds a "data" subfolder for
 * JSON models of folders, documents and pages, and an "image" subfolder for page JPEGs. init()
 * must run first, because it fetches the Drive service and finds or creates the folder tree that
 * every other Drive call uses. The metadata list methods fill a cache that maps each folder's file
 * names to files. Reads, writes and deletes then look files up by name only in that cache, so a
 * name missing from it is treated as absent and a write creates a new file. Every Drive request
 * that runs maps an auth failure (SecurityException or UserRecoverableAuthIOException) to revoking
 * access and throwing RemoteSyncPermissionException. Models are serialised with the shared Gson
 * from PSFileSyncUtil.
 */
package com.elvotia.app.sync.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.FileList;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.google.PSGoogleAuthManager;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.sync.PSFileSyncUtil;
import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.PSSyncConstants;
import com.elvotia.app.sync.exception.RemoteSyncPermissionException;
import com.elvotia.app.sync.metadata.PSDocumentMetaData;
import com.elvotia.app.sync.metadata.PSPageMetaData;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class PSGoogleDriveSyncableStorage implements PSSyncableStorage {
    private String LOGGING_TAG = "PSSync-" + "PSGoogleDriveSyncableStorage" + ":";
    static final private String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
    static final private String DATA_DIR = "data";
    static final private String IMAGE_DIR = "image";
    /**
     * Partial-response field mask: Drive returns only these four fields per file, which are
     * exactly the ones the DriveFile constructor reads. listFiles adds nextPageToken to this mask
     * for paging.
     */
    static final private String FIELDS = "files(id,name,md5Checksum,mimeType)";
    static final private String SPACES = "drive";
    /**
     * Assigned only in init(), so every method that sends a Drive request needs init() to have run
     * first.
     */
    private Drive driveService;
    private String dirName;
    /**
     * Set by batchStart() and cleared in batchExecute()'s finally block. createFolderBatch must
     * therefore be called between those two.
     */
    private BatchRequest batchRequest;
    /**
     * Cache of folder listings. The outer key is the parent folder id, or "root" when there is no
     * parent; the inner map goes from file name to file. It is filled only by listFilesFromMem and
     * is not changed by creates, updates or trashes here, so it shows each folder as it was first
     * listed.
     */
    private HashMap<String,HashMap<String,DriveFile>> folderListFiles = new HashMap<>();

    public PSGoogleDriveSyncableStorage(String dirName) {
        this.dirName = dirName;
    }

    /**
     * The top-level sync folder and its data and image subfolders, all set by init(). Data holds
     * the JSON models and image holds the page JPEGs.
     */
    private DriveFile dir;
    private DriveFile dataDir;
    private DriveFile imageDir;

    /**
     * Success-only callback for batched requests: the batch wrapper passes on the parsed response
     * and does nothing on failure.
     */
    private interface DriveBatchCallback<T> {
        public void onSuccess(T obj) throws IOException;
    }

    /**
     * Copy of the Drive file fields named in FIELDS. A folder is recognised only by the Drive
     * folder MIME type.
     */
    private class DriveFile {
        public String id;
        public String name;
        public String md5Checksum;
        public String mimeType;
        public boolean isDir;

        public DriveFile(com.google.api.services.drive.model.File f) {
            this.id = f.getId();
            this.name = f.getName();
            this.md5Checksum = f.getMd5Checksum();
            this.mimeType = f.getMimeType();
            this.isDir = MIME_TYPE_FOLDER.equals(this.mimeType);
        }

        public boolean isFile() {
            return !this.isDir;
        }
    }

    private void batchStart() {
        batchRequest = driveService.batch();
    }

    /**
     * Sends all queued requests in one HTTP call. Auth failures revoke access and surface as
     * RemoteSyncPermissionException, the same mapping used by each single-request method below.
     * Other IOExceptions pass through unchanged.
     */
    private void batchExecute() throws Exception {
        try {
            batchRequest.execute();
        } catch (SecurityException | UserRecoverableAuthIOException e) {
            PSGoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        } finally {
            batchRequest = null;
        }
    }

    /**
     * Drive create requests take a list of parent ids. A folder gives its own id, while null or a
     * non-folder falls back to the "root" alias.
     */
    private List<String> getParents(@Nullable DriveFile dir) {
        if (dir != null && !dir.isFile()) {
            return Collections.singletonList(dir.id);
        }
        return Collections.singletonList("root");
    }

    /**
     * Looks up a non-trashed folder by exact name directly under dir, or under root when dir is
     * null. Results are sorted by modifiedTime ascending and the last one is taken, so with two
     * folders of the same name the most recently modified wins. Returns null when nothing matches.
     */
    private DriveFile getFolder(String name, @Nullable DriveFile dir) throws Exception {
        String dirId = dir != null ? dir.id : "root";
        PSGlobal.PSLog(LOGGING_TAG + "getFolder - " + name);
        // Escape the name so quotes in it cannot alter the Drive query
        String escapedName = name.replace("\\", "\\\\").replace("'", "\\'");
        Drive.Files.List request = driveService.files()
                .list()
                .setSpaces(SPACES)
                .setFields(FIELDS)
                .setOrderBy("modifiedTime")
                .setQ("trashed = false and mimeType = '" + MIME_TYPE_FOLDER + "' and '"+dirId+"' in parents and name = '"+escapedName+"'");
        FileList result;
        try {
            result = request.execute();
        } catch (SecurityException | UserRecoverableAuthIOException e) {
            PSGoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
        if (result.getFiles().isEmpty()) {
            return null;
        }
        return new DriveFile(result.getFiles().get(result.getFiles().size() - 1));
    }

    /**
     * Builds a folder create request without running it; both the direct path and the batched path
     * use it.
     */
    private Drive.Files.Create createFolderApi(String name, @Nullable DriveFile dir) throws Exception {
        List<String> parents = getParents(dir);
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                .setParents(parents)
                .setMimeType(MIME_TYPE_FOLDER)
                .setName(name);
        return driveService.files().create(fileMetadata);
    }

    /**
     * Creates the folder at once. A null response becomes an IOException, so callers get either a
     * DriveFile or an exception.
     */
    private DriveFile createFolder(String name, @Nullable DriveFile dir) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "createFolder - " + name);
        Drive.Files.Create request = createFolderApi(name, dir);
        com.google.api.services.drive.model.File file;
        try {
            file = request.execute();
        } catch (SecurityException | UserRecoverableAuthIOException e) {
            PSGoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
        if (file == null) {
            throw new IOException("Google Drive create folder failed");
        }
        return new DriveFile(file);
    }

    /**
     * Only queues the request. The callback runs during batchExecute(), so batchStart() must have
     * been called before this, and the result is visible only after batchExecute() returns.
     */
    private void createFolderBatch(String name, @Nullable DriveFile dir, final DriveBatchCallback<com.google.api.services.drive.model.File> callback) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "createFolderBatch - " + name);
        Drive.Files.Create request = createFolderApi(name, dir);
        request.queue(batchRequest, new JsonBatchCallback<com.google.api.services.drive.model.File>() {
                    @Override
                    public void onSuccess(com.google.api.services.drive.model.File obj, HttpHeaders responseHeaders) throws IOException {
                        callback.onSuccess(obj);
                    }

                    @Override
                    public void onFailure(GoogleJsonError gje, HttpHeaders responseHeaders) throws IOException {

                    }
                }
        );
    }

    /**
     * Lists every non-trashed child of dir, files and folders alike, in pages of up to 1000,
     * following nextPageToken until Drive returns none. The order is by name, then by
     * modifiedTime.
     */
    private Collection<DriveFile> listFiles(@Nullable DriveFile dir) throws Exception {
        String dirId = dir != null ? dir.id : "root";
        PSGlobal.PSLog(LOGGING_TAG + "listFiles in - " + (dir != null ? dir.name : "root"));
        ArrayList<DriveFile> res = new ArrayList<>();
        String pageToken = null;
        do {
            Drive.Files.List request = driveService.files()
                    .list()
                    .setSpaces(SPACES)
                    .setPageToken(pageToken)
                    .setOrderBy("name,modifiedTime")
                    .setFields("nextPageToken," + FIELDS)
                    .setPageSize(1000)
                    .setQ("trashed = false and '"+dirId+"' in parents");
            FileList result;
            try {
                result = request.execute();
            } catch (SecurityException | UserRecoverableAuthIOException e) {
                PSGoogleAuthManager.sharedInstance().revokeAccess();
                throw new RemoteSyncPermissionException(e);
            }
            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                res.add(new DriveFile(file));
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return res;
    }

    private String parentToFolderListFilesKey(@Nullable DriveFile dir) {
        return dir != null ? dir.id : "root";
    }

    /**
     * Returns the cached listing for dir, fetching and storing it on the first call. The map is
     * keyed by name, so for a repeated name the later entry in listing order replaces the earlier
     * one: with two files named elvotia_sync_page_3.json, the more recently modified one stays.
     * The returned collection is a live view of the cached map.
     */
    private Collection<DriveFile> listFilesFromMem(@Nullable DriveFile dir) throws Exception {
        String folderKey = parentToFolderListFilesKey(dir);
        HashMap<String,DriveFile> list = folderListFiles.get(folderKey);
        if (list != null) {
            PSGlobal.PSLog(LOGGING_TAG + "listFilesFromMem in - " + (dir != null ? dir.name : "root"));
            return list.values();
        }
        list = new HashMap<String,DriveFile>();
        Collection<DriveFile> driveFiles = listFiles(dir);
        for (DriveFile f : driveFiles) {
            list.put(f.name, f);
        }
        folderListFiles.put(folderKey, list);
        return list.values();
    }

    /**
     * Reads only the cache. If the parent's listing was never fetched through listFilesFromMem, or
     * the name was not in it, this returns null without asking Drive.
     */
    private DriveFile getFileFromMem(String fileName, @Nullable DriveFile parentDir) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getFileFromMem");
        HashMap<String,DriveFile> list = folderListFiles.get(parentToFolderListFilesKey(parentDir));
        if (list != null && list.containsKey(fileName)) {
            return list.get(fileName);
        }
        return null;
    }

    /**
     * Streams the file's content, and the caller owns the stream and must close it. The auth
     * mapping covers only starting the request, not errors raised later while reading.
     */
    private InputStream downloadFileAsInputStream(DriveFile file) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "downloadFile - " + file.name);
        Drive.Files.Get request = driveService.files().get(file.id);
        try {
            return request.executeMediaAsInputStream();
        } catch (SecurityException | UserRecoverableAuthIOException e) {
            PSGoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
    }

    /**
     * Uploads content as a new text/plain file under parentDir in one request. The new file is not
     * added to the name cache.
     */
    private void createFileString(String name, @Nullable DriveFile parentDir, String content) throws Exception {
        List<String> parents = getParents(parentDir);
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                .setParents(parents)
                .setMimeType("text/plain")
                .setName(name);
        ByteArrayContent bc = ByteArrayContent.fromString("text/plain", content);
        PSGlobal.PSLog(LOGGING_TAG + "createFileString - " + name);
        Drive.Files.Create request = driveService.files().create(fileMetadata, bc);
        com.google.api.services.drive.model.File file;
        try {
            file = request.execute();
        } catch (SecurityException | UserRecoverableAuthIOException e) {
            PSGoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
        if (file == null) {
            throw new IOException("Google Drive create file failed.");
        }
    }

    /**
     * Replaces the content of an existing file by id and resends its current name. The content is
     * always sent as text/plain.
     */
    private void updateFileString(DriveFile file, String content) throws Exception {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File().setName(file.name);
        ByteArrayContent bc = ByteArrayContent.fromString("text/plain", content);
        PSGlobal.PSLog(LOGGING_TAG + "updateFileString - " + file.name);
        Drive.Files.Update request = driveService.files().update(file.id, fileMetadata, bc);
        com.google.api.services.drive.model.File f;
        try {
            f = request.execute();
        } catch (SecurityException | UserRecoverableAuthIOException e) {
            PSGoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
        if (f == null) {
            throw new IOException("Google Drive update file failed.");
        }
    }

    /**
     * Works like createFileString but streams a JPEG from inputStream. This method does not close
     * the stream.
     */
    private void createFileJpg(String name, @Nullable DriveFile parentDir, InputStream inputStream) throws Exception {
        List<String> parents = getParents(parentDir);
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                .setParents(parents)
                .setMimeType("image/jpeg")
                .setName(name);
        InputStreamContent bc = new InputStreamContent("image/jpeg", inputStream);
        PSGlobal.PSLog(LOGGING_TAG + "createFileJpg - " + name);
        Drive.Files.Create request = driveService.files().create(fileMetadata, bc);
        com.google.api.services.drive.model.File file;
        try {
            file = request.execute();
        } catch (SecurityException | UserRecoverableAuthIOException e) {
            PSGoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
        if (file == null) {
            throw new IOException("Google Drive create file failed.");
        }
    }

    /**
     * Replaces the content of an existing file and keeps the MIME type it had in the cached
     * listing.
     */
    private void updateFile(DriveFile file, InputStream inputStream) throws Exception {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File().setName(file.name);
        InputStreamContent bc = new InputStreamContent(file.mimeType, inputStream);
        PSGlobal.PSLog(LOGGING_TAG + "updateFile - " + file.name);
        Drive.Files.Update request = driveService.files().update(file.id, fileMetadata, bc);
        com.google.api.services.drive.model.File f;
        try {
            f = request.execute();
        } catch (SecurityException | UserRecoverableAuthIOException e) {
            PSGoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
        if (f == null) {
            throw new IOException("Google Drive update file failed.");
        }
    }

    /**
     * Moves the file to Drive's trash rather than deleting it for good. Every query here filters
     * on trashed = false, so later listings from Drive leave it out, but a cached listing still
     * holds it.
     */
    private void trashFile(DriveFile driveFile) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "trashFile - " + driveFile.name);
        com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
        file.setTrashed(true);
        Drive.Files files = driveService.files();
        try {
            files.update(driveFile.id, file).execute();
        } catch (SecurityException | UserRecoverableAuthIOException e) {
            PSGoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
    }

    /**
     * Asks Drive only for storageQuota. Available space is limit minus usage: a limit of 15000 and
     * usage of 4000 gives 11000.
     */
    private PSSyncableStorage.PSStorageInfo getDriveStorageInfo() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getDriveStorageInfo");
        Drive.About.Get get = driveService.about().get().setFields("storageQuota");
        About about;
        try {
            about = get.execute();
        } catch (SecurityException | UserRecoverableAuthIOException e) {
            PSGoogleAuthManager.sharedInstance().revokeAccess();
            throw new RemoteSyncPermissionException(e);
        }
        About.StorageQuota storageQuota = about.getStorageQuota();
        PSSyncableStorage.PSStorageInfo info = new PSSyncableStorage.PSStorageInfo();
        // Drive gives no limit for an account with unlimited storage.
        info.storageQuota = storageQuota.getLimit() != null ? storageQuota.getLimit() : Long.MAX_VALUE;
        info.storageAvailable = info.storageQuota - storageQuota.getUsage();
        return info;
    }

    /**
     * Folder 7 gives elvotia_sync_folder_7.json. Folder, document and page model names differ only
     * by prefix, so all three can share the data folder.
     */
    private String getFolderModelFileName(int folderId) {
        return "elvotia_sync_folder_" + folderId + ".json";
    }

    private String getDocumentModelFileName(int documentId) {
        return "elvotia_sync_doc_" + documentId + ".json";
    }

    private String getPageModelFileName(int pageId) {
        return "elvotia_sync_page_" + pageId + ".json";
    }

    /**
     * Same stem as the page model name, differing only in the extension: page 42 gives
     * elvotia_sync_page_42.json and elvotia_sync_page_42.jpg.
     */
    private String getPageImageFileName(int pageId) {
        return "elvotia_sync_page_" + pageId + ".jpg";
    }

    /**
     * These four lookups search the cached data or image listing by name and return null when the
     * name is absent.
     */
    private DriveFile getFolderModelFile(int folderId) throws Exception {
        return getFileFromMem( getFolderModelFileName(folderId), dataDir );
    }

    private DriveFile getDocumentModelFile(int documentId) throws Exception {
        return getFileFromMem( getDocumentModelFileName(documentId), dataDir );
    }

    private DriveFile getPageModelFile(int pageId) throws Exception {
        return getFileFromMem( getPageModelFileName(pageId), dataDir );
    }

    private DriveFile getPageImageFile(int pageId) throws Exception {
        return getFileFromMem( getPageImageFileName(pageId), imageDir );
    }

    /**
     * Creates the file when the cached listing has no entry with this name, and otherwise
     * overwrites the content of the file found.
     */
    private void storeString(String fileName, @Nullable DriveFile parentDir, String content) throws Exception {
        DriveFile file = getFileFromMem(fileName, parentDir);
        if (file == null) {
            createFileString(fileName, parentDir, content);
        } else {
            updateFileString(file, content);
        }
    }

    /**
     * Serialises with the shared Gson and writes to the data folder, naming the file from the
     * folder's documentID. The document and page variants below work the same way.
     */
    private void storeFolderModel(PSDocument folder) throws Exception {
        String fileName = getFolderModelFileName(folder.documentID);
        String content = PSFileSyncUtil.getGsonSerialization().toJson(folder);
        storeString(fileName, dataDir, content);
    }

    private void storeDocumentModel(PSDocument document) throws Exception {
        String fileName = getDocumentModelFileName(document.documentID);
        String content = PSFileSyncUtil.getGsonSerialization().toJson(document);
        storeString(fileName, dataDir, content);
    }

    private void storePageModel(PSPage page) throws Exception {
        String fileName = getPageModelFileName(page.pageID);
        String content = PSFileSyncUtil.getGsonSerialization().toJson(page);
        storeString(fileName, dataDir, content);
    }

    /**
     * Init:
     *   Create Dir structure
     * @return true if any directory had to be created
     * @throws Exception
     */
    public boolean init() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "init");
        // Throws a permission exception before any Drive call when the auth manager has no Drive
        // service.
        driveService = PSGoogleAuthManager.sharedInstance().getDriveService();
        if (driveService == null) {
            throw new RemoteSyncPermissionException(null);
        }
        boolean dirCreated = false;
        // Looks up the top-level folder under root by name. If it is absent, it is created, and
        // its subfolders are then left to the creation steps below.
        dir = getFolder(dirName, null);
        if (dir == null) {
            dir = createFolder(dirName, null);
            dirCreated = true;
        } else {
            // Scans the direct children for folders named data and image. The listing is sorted by
            // name, then modifiedTime, so with duplicates the last one, the most recently
            // modified, is kept.
            Collection<DriveFile> driveFiles = listFiles(dir);
            for (DriveFile f : driveFiles) {
                if (!f.isDir) {
                    continue;
                }
                if (f.name.equals(DATA_DIR)) {
                    dataDir = f;
                } else if (f.name.equals(IMAGE_DIR)) {
                    imageDir = f;
                }
            }
        }
        // When both subfolders are missing, both creates go out as one batch request. The
        // callbacks assign the fields during batchExecute(); a create that failed leaves its field
        // unset and fails init.
        if (dataDir == null && imageDir == null) {
            dirCreated = true;
            batchStart();
            createFolderBatch(DATA_DIR, dir, new DriveBatchCallback<com.google.api.services.drive.model.File>() {
                @Override
                public void onSuccess(com.google.api.services.drive.model.File obj) throws IOException {
                    dataDir = new DriveFile(obj);
                }
            });
            createFolderBatch(IMAGE_DIR, dir, new DriveBatchCallback<com.google.api.services.drive.model.File>() {
                @Override
                public void onSuccess(com.google.api.services.drive.model.File obj) throws IOException {
                    imageDir = new DriveFile(obj);
                }
            });
            batchExecute();
            if (dataDir == null || imageDir == null) {
                throw new IOException("Google Drive create folder failed");
            }
        } else if (dataDir == null) {
            dirCreated = true;
            dataDir = createFolder(DATA_DIR, dir);
        } else if (imageDir == null) {
            dirCreated = true;
            imageDir = createFolder(IMAGE_DIR, dir);
        }
        return dirCreated;
    }
    public PSSyncAccount getSyncAccount() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getAccount");
        PSGoogleAuthManager authManager = PSGoogleAuthManager.sharedInstance();
        // Needs sign-in only, not init(). Throws a permission exception when Drive is not signed
        // in.
        if (!authManager.isDriveSignedIn()) {
            throw new RemoteSyncPermissionException(null);
        }
        return authManager.getAccount();
    }
    public PSStorageInfo getStorageInfo() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getStorageInfo");
        return getDriveStorageInfo();
    }
    /**
     * Builds one entry per page from two listings: page JSON models in data supply etagModel, and
     * JPEGs in image supply etagImage. Both etags are Drive's md5Checksum of the content. Calling
     * this fills the cache for both folders, and the per-page reads, writes and deletes depend on
     * that cache.
     */
    public List<PSPageMetaData> getPageMetadataList() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getPageMetadataList");
        List<PSPageMetaData> ret = new ArrayList<>();
        Collection<DriveFile> driveFiles = listFilesFromMem(dataDir);
        for (DriveFile df : driveFiles) {
            if (!df.isFile()) {
                continue;
            }
            String fileName = df.name;
            if (PSFileSyncUtil.getFileSyncType(fileName) == PSSyncConstants.PSFileSyncType.PageJSONModel) {
                PSPageMetaData meta = new PSPageMetaData();
                PSGlobal.PSLog(LOGGING_TAG + "Page Json List - " + fileName);
                meta.pageId = PSFileSyncUtil.getIdFromFilename(fileName);
                meta.etagModel = df.md5Checksum;
                ret.add(meta);
            }
        }
        driveFiles = listFilesFromMem(imageDir);
        for (DriveFile df : driveFiles) {
            if (!df.isFile()) {
                continue;
            }
            String fileName = df.name;
            if (PSFileSyncUtil.getFileSyncType(fileName) == PSSyncConstants.PSFileSyncType.PageResultJPGImage) {
                PSGlobal.PSLog(LOGGING_TAG + "Page Image List - " + fileName);
                PSPageMetaData meta = new PSPageMetaData();
                meta.pageId = PSFileSyncUtil.getIdFromFilename(fileName);
                // indexOf matches using PSPageMetaData.equals. A match gets the image etag added;
                // otherwise the page is listed with only an image etag.
                int index = ret.indexOf(meta);
                if (index >= 0) {
                    meta = ret.get(index);
                } else {
                    ret.add(meta);
                }
                meta.etagImage = df.md5Checksum;
            }
        }
        return ret;
    }
    /**
     * Picks document JSON models out of the cached data listing, using each file's checksum as the
     * model etag and skipping folders.
     */
    public List<PSDocumentMetaData> getDocumentMetadataList() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getDocumentMetadataList");
        List<PSDocumentMetaData> ret = new ArrayList<>();
        Collection<DriveFile> driveFiles = listFilesFromMem(dataDir);
        for (DriveFile df : driveFiles) {
            if (!df.isFile()) {
                continue;
            }
            String fileName = df.name;
            if (PSFileSyncUtil.getFileSyncType(fileName) == PSSyncConstants.PSFileSyncType.DocumentJSONModel) {
                PSGlobal.PSLog(LOGGING_TAG + "Document List - " + fileName);
                PSDocumentMetaData meta = new PSDocumentMetaData();
                meta.documentId = PSFileSyncUtil.getIdFromFilename(fileName);
                meta.etagModel = df.md5Checksum;
                ret.add(meta);
            }
        }
        return ret;
    }
    /**
     * Same as getDocumentMetadataList, but for folder models, which are also returned as
     * PSDocumentMetaData.
     */
    public List<PSDocumentMetaData> getFolderMetadataList() throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getFolderMetadataList");
        List<PSDocumentMetaData> ret = new ArrayList<>();
        Collection<DriveFile> driveFiles = listFilesFromMem(dataDir);
        for (DriveFile df : driveFiles) {
            if (!df.isFile()) {
                continue;
            }
            String fileName = df.name;
            if (PSFileSyncUtil.getFileSyncType(fileName) == PSSyncConstants.PSFileSyncType.FolderJSONModel) {
                PSGlobal.PSLog(LOGGING_TAG + "Folder List - " + fileName);
                PSDocumentMetaData meta = new PSDocumentMetaData();
                meta.documentId = PSFileSyncUtil.getIdFromFilename(fileName);
                meta.etagModel = df.md5Checksum;
                ret.add(meta);
            }
        }
        return ret;
    }

    /**
     * Finds the folder model by name in the cache and throws FileNotFoundException with that name
     * when it is absent, so the data listing must already be cached. Both streams are closed
     * quietly in finally, whether parsing succeeds or throws.
     */
    public PSDocument getFolder(int documentId) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getFolder - " + documentId);
        String fileName = getFolderModelFileName(documentId);
        DriveFile file = getFileFromMem(fileName, dataDir);
        if (file == null) {
            throw new FileNotFoundException(fileName);
        }
        InputStream is = null;
        InputStreamReader reader = null;
        try {
            is = downloadFileAsInputStream(file);
            reader = new InputStreamReader(is);
            return PSFileSyncUtil.getGsonSerialization().fromJson(reader, PSDocument.class);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(reader);
        }
    }
    /**
     * Same flow as getFolder(int), reading a document model file.
     */
    public PSDocument getDocument(int documentId) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getDocument - " + documentId);
        String fileName = getDocumentModelFileName(documentId);
        DriveFile file = getFileFromMem(fileName, dataDir);
        if (file == null) {
            throw new FileNotFoundException(fileName);
        }
        InputStream is = null;
        InputStreamReader reader = null;
        try {
            is = downloadFileAsInputStream(file);
            reader = new InputStreamReader(is);
            return PSFileSyncUtil.getGsonSerialization().fromJson(reader, PSDocument.class);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(reader);
        }
    }
    /**
     * Same flow as getFolder(int), reading a page model file and parsing it as PSPage.
     */
    public PSPage getPage(int pageId) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getPage - " + pageId);
        String fileName = getPageModelFileName(pageId);
        DriveFile file = getFileFromMem(fileName, dataDir);
        if (file == null) {
            throw new FileNotFoundException(fileName);
        }
        InputStream is = null;
        InputStreamReader reader = null;
        try {
            is = downloadFileAsInputStream(file);
            reader = new InputStreamReader(is);
            return PSFileSyncUtil.getGsonSerialization().fromJson(reader, PSPage.class);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(reader);
        }
    }
    /**
     * Returns the raw image stream. Unlike the model reads, it is not closed here, so the caller
     * must close it.
     */
    public InputStream getPageImageInputStream(int pageId) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "getPageImageInputStream - " + pageId);
        String fileName = getPageImageFileName(pageId);
        DriveFile file = getFileFromMem(fileName, imageDir);
        if (file == null) {
            throw new FileNotFoundException(fileName);
        }
        return downloadFileAsInputStream(file);
    }
    /**
     * Creates or overwrites the folder model file in the data folder, depending on whether its
     * name is in the cache.
     */
    public void copyFolder(@NonNull PSDocument folder) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyFolder - " + folder.documentID);
        storeFolderModel(folder);
    }
    public void copyDocument(@NonNull PSDocument document) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyDocument - " + document.documentID);
        storeDocumentModel(document);
    }
    public void copyPage(@NonNull PSPage page) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyPage - " + page.pageID);
        storePageModel(page);
    }
    /**
     * Takes ownership of inputStream: it is closed in finally whether the upload succeeds or
     * fails. On update, an existing image keeps its cached MIME type.
     */
    public void copyPageImage(int pageId, InputStream inputStream) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "copyPageImage - " + pageId);
        String fileName = getPageImageFileName(pageId);
        DriveFile file = getFileFromMem(fileName, imageDir);
        try {
            if (file == null) {
                createFileJpg(fileName, imageDir, inputStream);
            } else {
                updateFile(file, inputStream);
            }
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
    /**
     * A model file missing from the cache is treated as already deleted, so the method returns
     * quietly. Otherwise the file is trashed.
     */
    public void deleteFolder(int folderId) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "deleteFolder - " + folderId);
        DriveFile file = getFolderModelFile(folderId);
        if (file == null) {
            return;
        }
        trashFile(file);
    }
    /**
     * Same as deleteFolder, for the document model file.
     */
    public void deleteDocument(int documentId) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "deleteDocument - " + documentId);
        DriveFile file = getDocumentModelFile(documentId);
        if (file == null) {
            return;
        }
        trashFile(file);
    }
    /**
     * Trashes the page model and the page image separately, so a page that has only one of the two
     * still has that one removed.
     */
    public void deletePage(int pageId) throws Exception {
        PSGlobal.PSLog(LOGGING_TAG + "deletePage - " + pageId);
        DriveFile file = getPageModelFile(pageId);
        if (file != null) {
            trashFile(file);
        }
        file = getPageImageFile(pageId);
        if (file != null) {
            trashFile(file);
        }
    }
}
