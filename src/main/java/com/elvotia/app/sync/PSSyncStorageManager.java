package com.elvotia.app.sync;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSSyncHistory;
import com.elvotia.app.model.PSSyncStatusDocument;
import com.elvotia.app.model.PSSyncStatusPage;
import com.elvotia.app.sync.exception.PSSyncCriteriaException;
import com.elvotia.app.sync.metadata.PSDocumentMetaData;
import com.elvotia.app.sync.metadata.PSPageMetaData;
import com.elvotia.app.sync.storage.PSAppDataSyncableStorage;
import com.elvotia.app.sync.storage.PSSyncableStorage;
import com.elvotia.app.util.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Two-way sync between app data and a remote storage. Each page, document and folder is decided
 * from three sources: local metadata, remote metadata, and a stored sync status row that holds the
 * etags recorded at the last sync.
 */
public class PSSyncStorageManager {

    public enum PSSyncStatus {
        STATUS_SYNC_SUCCESS,
        STATUS_SYNC_FAILED,
        STATUS_SYNC_CANCEL,
        STATUS_SYNC_UNDEFINED,
    }

    /**
     * Classification buckets, one per outcome. Each id lands in exactly one list per pass.
     * nothingTodo and updateSyncStatus need no data transfer.
     */
    public class SyncResult<T> {
        public List<T> nothingTodo = new ArrayList<>();
        public List<T> copyToLocal = new ArrayList<>();
        public List<T> copyToRemote = new ArrayList<>();
        public List<T> deleteFromLocal = new ArrayList<>();
        public List<T> deleteFromRemote = new ArrayList<>();
        public List<T> resolveConflict = new ArrayList<>();
        public List<T> updateSyncStatus = new ArrayList<>();
    }

    private String LOGGING_TAG = "PSSync-PSSyncStorageManager:";

    /**
     * Every callback is optional, since sync() checks the listener for null before each call.
     */
    public interface PSSyncStorageManagerListener {
        void onSyncStart();
        void onSyncProgressStart(int progressTotal);
        void onSyncProgressUpdate(int progress, int progressTotal);
        void onSyncCancel();
        void onSyncSucceed(boolean hasUpdated);
        void onSyncFailed(Exception e);
    }

    private PSAppDataSyncableStorage appDataStorage;
    private PSSyncableStorage remoteStorage;
    private DBService dbService;

    private PSSyncHistory syncHistory;

    private List<PSDocumentMetaData> appDataDocumentMetaDataList;
    private List<PSDocumentMetaData> appDataFolderMetaDataList;
    private List<PSPageMetaData> appDataPageMetaDataList;
    private List<PSDocumentMetaData> remoteDocumentMetaDataList;
    private List<PSDocumentMetaData> remoteFolderMetaDataList;
    private List<PSPageMetaData> remotePageMetaDataList;
    private List<Integer> syncFolderIdList,
            syncDocumentIdList,
            syncPageIdList;
    private List<Integer> firstSyncPageIdList,
            secondSyncPageIdList,
            firstSyncDocumentIdList,
            secondSyncDocumentIdList,
            firstSyncFolderIdList,
            secondSyncFolderIdList;
    private SyncResult<Integer> syncResultPage,
            syncResultDocument,
            syncResultFolder;
    private SyncResult<Integer> syncResultPageEstimation,
            syncResultDocumentEstimation,
            syncResultFolderEstimation;
    private boolean syncCancel;
    private PSSyncStorageManagerListener listener;
    private int progress, totalProgress;
    private boolean forceSync;

    public PSSyncStorageManager(PSAppDataSyncableStorage appDataStorage,
                                PSSyncableStorage remoteStorage) {
        this.appDataStorage = appDataStorage;
        this.remoteStorage = remoteStorage;
        dbService = PSStorage.defaultStorage().dbService();
        syncHistory = new PSSyncHistory();
    }

    //----------------------------------------------------------------------//
    //------------------------ Sync History ---------------------------------//
    //----------------------------------------------------------------------//
    private void syncHistoryCreate(PSSyncAccount psSyncAccount) {
        syncHistory.syncCloudType = psSyncAccount.syncCloudType;
        syncHistory.accountId = psSyncAccount.accountId;
        syncHistory.dateCreated = new Date();
        syncHistory.connectionStatus = NetworkUtil.getConnectionType(PSApplication.getAppContext());
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_UNDEFINED;
        dbService.insertPSSyncHistory(syncHistory);
    }

    private void syncHistoryStart() {
        syncHistory.dateStart = new Date();
        dbService.updatePSSyncHistory(syncHistory);
    }

    private void syncHistoryTotal(int totalDir, int totalDoc, int totalPage) {
        syncHistory.totalDir = totalDir;
        syncHistory.totalDoc = totalDoc;
        syncHistory.totalPage = totalPage;
        dbService.updatePSSyncHistory(syncHistory);
    }

    private void syncHistoryCancel() {
        syncHistory.dateEnd = new Date();
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_CANCEL;
        dbService.updatePSSyncHistory(syncHistory);
    }

    private void syncHistoryFailed(Exception e) {
        syncHistory.errorMessage = e.getMessage();
        syncHistory.dateEnd = new Date();
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_FAILED;
        dbService.updatePSSyncHistory(syncHistory);
    }

    private void syncHistorySuccess() {
        syncHistory.dateEnd = new Date();
        syncHistory.syncStatus = PSSyncStatus.STATUS_SYNC_SUCCESS;
        dbService.updatePSSyncHistory(syncHistory);
    }

    private boolean isMeetsSyncCriteria() {
        return PSFileSyncUtil.isMeetsSyncCriteria(forceSync);
    }

    private void checkToThrowSyncCriteriaException() throws PSSyncCriteriaException {
        if (!isMeetsSyncCriteria()) {
            throw new PSSyncCriteriaException();
        }
    }

    /**
     * This only sets the flag, and sync() polls it between steps, never during a storage call.
     * Nothing in this class sets it back to false, so after a cancel every later sync() on this
     * instance stops at its first check.
     */
    public void cancelSync() {
        syncCancel = true;
    }

    public boolean isSyncCanceled() {
        return syncCancel;
    }

    public void setListener(PSSyncStorageManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Runs one full sync: account check, metadata fetch, an estimation pass that only classifies
     * ids, then an action pass in six batches. Each exit path records a final history status and,
     * if the listener is not null, calls onSyncCancel, onSyncSucceed or onSyncFailed.
     */
    public void sync(PSSyncStorageManagerListener listener, boolean forceSync) {

        this.listener = listener;
        this.forceSync = forceSync;

        try {
            if (listener != null) {
                listener.onSyncStart();
            }

            //-----------------------------------------------------//
            // check sync account
            //-----------------------------------------------------//
            boolean revokedAccess = remoteStorage.init();
            PSSyncAccount remoteSyncAccount = remoteStorage.getSyncAccount();
            PSSyncAccount appDataSyncAccount = appDataStorage.getSyncAccount();
            boolean isSameSyncAccount = isSameSyncAccount(remoteSyncAccount, appDataSyncAccount);

            // The history row is inserted before any cancel check, so every attempt leaves a
            // record, including a cancelled one.
            syncHistoryCreate(remoteSyncAccount);

            if (!isSameSyncAccount) {
                appDataStorage.setSyncAccount(remoteSyncAccount);
            }
            // Clearing every status row removes the baseline. On this run, items on both sides are
            // compared etag to etag. Items on one side only are copied, never deleted.
            if (revokedAccess || !isSameSyncAccount) {
                appDataStorage.deleteAllSyncStatus();
            }

            // Cancel is polled only between steps. Every cancel exit records the cancel in the
            // history before calling the listener.
            if (syncCancel) {
                syncHistoryCancel();
                if (listener != null) {
                    listener.onSyncCancel();
                }
                return;
            }

            //-----------------------------------------------------//
            // get page, document, folder metadata list
            //-----------------------------------------------------//

            // page sync estimation
            appDataPageMetaDataList = appDataStorage.getPageMetadataList();
            remotePageMetaDataList = remoteStorage.getPageMetadataList();
            if (syncCancel) {
                syncHistoryCancel();
                if (listener != null) {
                    listener.onSyncCancel();
                }
                return;
            }
            syncPageIdList = getSyncPageIdList();

            // document sync estimation
            appDataDocumentMetaDataList = appDataStorage.getDocumentMetadataList();
            remoteDocumentMetaDataList = remoteStorage.getDocumentMetadataList();
            if (syncCancel) {
                syncHistoryCancel();
                if (listener != null) {
                    listener.onSyncCancel();
                }
                return;
            }
            syncDocumentIdList = getSyncDocumentIdList();

            // folder sync estimation
            appDataFolderMetaDataList = appDataStorage.getFolderMetadataList();
            remoteFolderMetaDataList = remoteStorage.getFolderMetadataList();
            if (syncCancel) {
                syncHistoryCancel();
                if (listener != null) {
                    listener.onSyncCancel();
                }
                return;
            }
            syncFolderIdList = getSyncFolderIdList();

            // Each id is counted once. Example: 10 pages, 3 documents and 2 folders give
            // totalProgress 15.
            progress = 0;
            totalProgress = syncPageIdList.size() + syncDocumentIdList.size() + syncFolderIdList.size();
            // The arguments are in the order folders, documents, pages.
            syncHistoryTotal(syncFolderIdList.size(), syncDocumentIdList.size(), syncPageIdList.size());
            //-----------------------------------------------------//
            // sync estimation (check need to sync)
            //-----------------------------------------------------//
            syncResultPageEstimation = new SyncResult<Integer>();
            syncResultDocumentEstimation = new SyncResult<Integer>();
            syncResultFolderEstimation = new SyncResult<Integer>();

            // Estimation pass. It only sorts each id into a SyncResult list and never copies or
            // deletes anything.
            for (int pageId : syncPageIdList) {
                syncPage(pageId, true);
            }
            for (int documentId : syncDocumentIdList) {
                syncDocument(documentId, true, true);
            }
            // Folders go through syncDocument with isDocument set to false.
            for (int documentId : syncFolderIdList) {
                syncDocument(documentId, false, true);
            }

            // Each call to syncPage or syncDocument puts an id in exactly one estimation list.
            // When every id is nothingTodo, the run ends as a success without onSyncProgressStart.
            // Example: 4 pages, 2 documents and 1 folder give totalProgress 7, and the run ends
            // here only if all 7 are nothingTodo.
            int totalNothingTodo = syncResultPageEstimation.nothingTodo.size()
                    + syncResultDocumentEstimation.nothingTodo.size()
                    + syncResultFolderEstimation.nothingTodo.size();

            if (totalNothingTodo == totalProgress) {
                syncHistorySuccess();
                if (listener != null) {
                    listener.onSyncSucceed(false);
                }
                return;
            }

            //-----------------------------------------------------//
            // sync synchronization
            //-----------------------------------------------------//
            syncHistoryStart();
            if (listener != null) {
                listener.onSyncProgressStart(totalProgress);
            }

            firstSyncPageIdList = new ArrayList<Integer>();
            secondSyncPageIdList = new ArrayList<Integer>();
            firstSyncDocumentIdList = new ArrayList<Integer>();
            secondSyncDocumentIdList = new ArrayList<Integer>();
            firstSyncFolderIdList = new ArrayList<Integer>();
            secondSyncFolderIdList = new ArrayList<Integer>();

            // The first batch needs no transfer. nothingTodo does nothing, and updateSyncStatus
            // writes or drops a status row. The second batch holds uploads, downloads, conflicts
            // and deletes. nothingTodo ids are still looped over so that progress reaches
            // totalProgress.
            firstSyncPageIdList.addAll(syncResultPageEstimation.nothingTodo);
            firstSyncPageIdList.addAll(syncResultPageEstimation.updateSyncStatus);
            secondSyncPageIdList.addAll(syncResultPageEstimation.copyToRemote);
            secondSyncPageIdList.addAll(syncResultPageEstimation.copyToLocal);
            secondSyncPageIdList.addAll(syncResultPageEstimation.resolveConflict);
            secondSyncPageIdList.addAll(syncResultPageEstimation.deleteFromRemote);
            secondSyncPageIdList.addAll(syncResultPageEstimation.deleteFromLocal);

            firstSyncDocumentIdList.addAll(syncResultDocumentEstimation.nothingTodo);
            firstSyncDocumentIdList.addAll(syncResultDocumentEstimation.updateSyncStatus);
            secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.copyToRemote);
            secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.copyToLocal);
            secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.resolveConflict);
            secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.deleteFromRemote);
            secondSyncDocumentIdList.addAll(syncResultDocumentEstimation.deleteFromLocal);

            firstSyncFolderIdList.addAll(syncResultFolderEstimation.nothingTodo);
            firstSyncFolderIdList.addAll(syncResultFolderEstimation.updateSyncStatus);
            secondSyncFolderIdList.addAll(syncResultFolderEstimation.copyToRemote);
            secondSyncFolderIdList.addAll(syncResultFolderEstimation.copyToLocal);
            secondSyncFolderIdList.addAll(syncResultFolderEstimation.resolveConflict);
            secondSyncFolderIdList.addAll(syncResultFolderEstimation.deleteFromRemote);
            secondSyncFolderIdList.addAll(syncResultFolderEstimation.deleteFromLocal);

            // first sync page
            for (int pageId : firstSyncPageIdList) {
                // The action pass classifies each id again, using fresh status rows and fresh
                // local metadata. Remote metadata is still the list fetched above, so the outcome
                // can differ from the estimation if local data changed in between.
                syncPage(pageId, false);
                progress++;
                if (syncCancel) {
                    break;
                }
                // This runs after progress++ and after the cancel check, so a cancel takes
                // priority over a criteria failure. A thrown PSSyncCriteriaException reaches the
                // catch below and is recorded as a failure, not a cancel.
                checkToThrowSyncCriteriaException();
            }
            if (syncCancel) {
                syncHistoryCancel();
                if (listener != null) {
                    listener.onSyncCancel();
                }
                return;
            }

            // first sync document
            for (int documentId : firstSyncDocumentIdList) {
                syncDocument(documentId, true, false);
                progress++;
                if (syncCancel) {
                    break;
                }
                checkToThrowSyncCriteriaException();
            }
            if (syncCancel) {
                syncHistoryCancel();
                if (listener != null) {
                    listener.onSyncCancel();
                }
                return;
            }

            // first sync folder
            for (int folderId : firstSyncFolderIdList) {
                syncDocument(folderId, false, false);
                progress++;
                if (syncCancel) {
                    break;
                }
                checkToThrowSyncCriteriaException();
            }
            if (syncCancel) {
                syncHistoryCancel();
                if (listener != null) {
                    listener.onSyncCancel();
                }
                return;
            }

            // second sync page
            for (int pageId : secondSyncPageIdList) {
                syncPage(pageId, false);
                progress++;
                if (syncCancel) {
                    break;
                }
                checkToThrowSyncCriteriaException();
            }
            if (syncCancel) {
                syncHistoryCancel();
                if (listener != null) {
                    listener.onSyncCancel();
                }
                return;
            }

            // second sync document
            for (int documentId : secondSyncDocumentIdList) {
                syncDocument(documentId, true, false);
                progress++;
                if (syncCancel) {
                    break;
                }
                checkToThrowSyncCriteriaException();
            }
            if (syncCancel) {
                syncHistoryCancel();
                if (listener != null) {
                    listener.onSyncCancel();
                }
                return;
            }

            // second sync folder
            for (int folderId : secondSyncFolderIdList) {
                // This last batch checks neither syncCancel nor the sync criteria, so once it
                // starts it runs to the end.
                syncDocument(folderId, false, false);
                progress++;
            }
            // This is the final report, with progress equal to totalProgress. Earlier reports come
            // from callbackProgress inside the copy, delete and conflict steps. Those run before
            // progress++ for their item, so they show the number of finished items.
            callbackProgress();
            syncHistorySuccess();
            if (listener != null) {
                listener.onSyncSucceed(true);
            }
        } catch (Exception e) {
            syncHistoryFailed(e);
            if (listener != null) {
                listener.onSyncFailed(e);
            }
        }
    }

    private void callbackProgress() {
        if (listener != null) {
            listener.onSyncProgressUpdate(progress, totalProgress);
        }
    }

    //----------------------------------------------------------------------//
    //------------------------ Sync Account ---------------------------------//
    //----------------------------------------------------------------------//
    private boolean isSameSyncAccount(PSSyncAccount psSyncAccountRemote,
                                      PSSyncAccount psSyncAccountAppData) {
        // A null app-data account counts as a different account. The remote account and its
        // accountId must not be null, because both are dereferenced.
        if (psSyncAccountAppData == null) {
            return false;
        }

        if (psSyncAccountRemote.syncCloudType != psSyncAccountAppData.syncCloudType) {
            return false;
        }

        return (psSyncAccountRemote.accountId.equals(psSyncAccountAppData.accountId));
    }

    //----------------------------------------------------------------------//
    //--------------------- Sync Document/Folder ---------------------------//
    //----------------------------------------------------------------------//
    private void syncDocument(int documentId, boolean isDocument, boolean syncEstimation) throws Exception {

        //----------------------------------------------------------------------------------------//
        // Obtain documentMetadataLocal and documentMetadataRemote
        //----------------------------------------------------------------------------------------//
        PSDocumentMetaData key = new PSDocumentMetaData();
        key.documentId = documentId;

        int ix;
        PSDocumentMetaData documentMetadataLocal = null,
                            documentMetadataRemote = null;

        if (isDocument) {
            // indexOf depends on PSDocumentMetaData equality, and the key holds only documentId.
            // The cached list only shows that a local entry exists; the metadata itself is read
            // again from appDataStorage. Remote metadata is taken straight from the fetched list.
            if (appDataDocumentMetaDataList.indexOf(key) >= 0) {
                documentMetadataLocal = appDataStorage.getDocumentMetadata(documentId);
            }
        } else {
            if (appDataFolderMetaDataList.indexOf(key) >= 0) {
                documentMetadataLocal = appDataStorage.getFolderMetadata(documentId);
            }
        }

        if (isDocument) {
            ix = remoteDocumentMetaDataList.indexOf(key);
            if (ix >= 0) {
                documentMetadataRemote = remoteDocumentMetaDataList.get(ix);
            }
        } else {
            ix = remoteFolderMetaDataList.indexOf(key);
            if (ix >= 0) {
                documentMetadataRemote = remoteFolderMetaDataList.get(ix);
            }
        }

        //----------------------------------------------------------------------------------------//
        // Get documentMetadataAppConfig
        //----------------------------------------------------------------------------------------//
        PSSyncStatusDocument documentMetadataAppConfig = appDataStorage.getSyncStatusDocument(documentId);

        // A null status row means the id has no stored baseline on this account. Together with
        // presence on each side, this selects one of eight cases.
        if (documentMetadataLocal == null && documentMetadataRemote == null && documentMetadataAppConfig == null) {
            if (syncEstimation) {
                if (isDocument) {
                    syncResultDocumentEstimation.nothingTodo.add(documentId);
                } else {
                    syncResultFolderEstimation.nothingTodo.add(documentId);
                }
            }
        }
        else if (documentMetadataLocal != null && documentMetadataRemote == null && documentMetadataAppConfig == null) {
            // The item exists only locally and was never synced, so it is uploaded in the action
            // pass. If the local document fails validation, nothing is copied and no status row is
            // written, so the next run classifies it the same way.
            if (syncEstimation) {
                if (isDocument) {
                    syncResultDocumentEstimation.copyToRemote.add(documentId);
                } else {
                    syncResultFolderEstimation.copyToRemote.add(documentId);
                }
            } else {
                PSDocument psDocument = null;
                if (isDocument) {
                    psDocument = appDataStorage.getDocument(documentId);
                } else {
                    psDocument = appDataStorage.getFolder(documentId);
                }
                if (PSSyncValidator.validatePSDocument(psDocument)) {
                    copyLocalDocumentToRemote(psDocument, isDocument, documentMetadataLocal.etagModel);
                    if (isDocument) {
                        syncHistory.remoteDocAdd++;
                    } else {
                        syncHistory.remoteDirAdd++;
                    }
                }
            }
        }
        else if (documentMetadataLocal == null && documentMetadataRemote != null && documentMetadataAppConfig == null) {
            // The item exists only remotely and was never synced, so it is downloaded. A remote
            // document that fails validation is skipped, and no status row is written.
            if (syncEstimation) {
                if (isDocument) {
                    syncResultDocumentEstimation.copyToLocal.add(documentId);
                } else {
                    syncResultFolderEstimation.copyToLocal.add(documentId);
                }
            } else {
                PSDocument psDocument = null;
                if (isDocument) {
                    psDocument = remoteStorage.getDocument(documentId);
                } else {
                    psDocument = remoteStorage.getFolder(documentId);
                }
                if (PSSyncValidator.validatePSDocument(psDocument)) {
                    copyRemoteDocumentToLocal(psDocument, isDocument, documentMetadataRemote.etagModel);
                    if (isDocument) {
                        syncHistory.localDocAdd++;
                    } else {
                        syncHistory.localDirAdd++;
                    }
                }
            }
        }
        else if (documentMetadataLocal != null && documentMetadataRemote == null && documentMetadataAppConfig != null) {
            // The local copy is present, the remote one is absent and a status row exists. The
            // item was synced before and has since gone from remote, so the local copy and its
            // status row are deleted. Local edits made after that sync are not checked.
            if (syncEstimation) {
                if (isDocument) {
                    syncResultDocumentEstimation.deleteFromLocal.add(documentId);
                } else {
                    syncResultFolderEstimation.deleteFromLocal.add(documentId);
                }
            } else {
                if (isDocument) {
                    appDataStorage.deleteDocument(documentId);
                    syncHistory.localDocTrash++;
                } else {
                    appDataStorage.deleteFolder(documentId);
                    syncHistory.localDirTrash++;
                }
                appDataStorage.deleteSyncStatusDocument(documentId);
            }
        }
        else if (documentMetadataLocal == null && documentMetadataRemote != null && documentMetadataAppConfig != null) {
            // The remote copy is present, the local one is absent and a status row exists. The
            // item was synced and later removed locally, so the remote copy and its status row are
            // deleted.
            if (syncEstimation) {
                if (isDocument) {
                    syncResultDocumentEstimation.deleteFromRemote.add(documentId);
                } else {
                    syncResultFolderEstimation.deleteFromRemote.add(documentId);
                }
            } else {
                // Progress is reported before the delete, and shows the number of items finished
                // so far.
                callbackProgress();

                if (isDocument) {
                    remoteStorage.deleteDocument(documentId);
                    syncHistory.remoteDocTrash++;
                } else {
                    remoteStorage.deleteFolder(documentId);
                    syncHistory.remoteDirTrash++;
                }
                appDataStorage.deleteSyncStatusDocument(documentId);
            }
        }
        else if (documentMetadataLocal != null && documentMetadataRemote != null && documentMetadataAppConfig == null) {
            // Both sides hold the item but no status row exists, as on a first sync or after
            // status rows were cleared. With no baseline, equal etags only get a status row.
            // Differing etags go to conflict resolution, because there is no way to tell which
            // side changed.
            boolean isEqualModel = EtagUtil.isEtagEquals(documentMetadataLocal.etagModel, documentMetadataRemote.etagModel);

            if (isEqualModel) {
                if (syncEstimation) {
                    if (isDocument) {
                        syncResultDocumentEstimation.updateSyncStatus.add(documentId);
                    } else {
                        syncResultFolderEstimation.updateSyncStatus.add(documentId);
                    }
                } else {
                    storeDocumentSyncStatus(documentId, documentMetadataLocal.etagModel, documentMetadataRemote.etagModel);
                }
            } else {
                if (syncEstimation) {
                    if (isDocument) {
                        syncResultDocumentEstimation.resolveConflict.add(documentId);
                    } else {
                        syncResultFolderEstimation.resolveConflict.add(documentId);
                    }
                } else {
                    documentConflictResolution(documentId, isDocument, documentMetadataLocal, documentMetadataRemote);
                }
            }
        }
        else if (documentMetadataLocal == null && documentMetadataRemote == null && documentMetadataAppConfig != null) {
            if (syncEstimation) {
                if (isDocument) {
                    syncResultDocumentEstimation.updateSyncStatus.add(documentId);
                } else {
                    syncResultFolderEstimation.updateSyncStatus.add(documentId);
                }
            } else {
                appDataStorage.deleteSyncStatusDocument(documentId);
            }
        }
        else if (documentMetadataLocal != null && documentMetadataRemote != null && documentMetadataAppConfig != null) {
            // All three sources exist here. Each side counts as changed when its current model
            // etag differs from the etag stored at the last sync. If neither side changed, nothing
            // is done. If one side changed, that side is copied over. If both changed, the newer
            // dateModify wins.
            boolean isEqualModelLocal = EtagUtil.isEtagEquals(documentMetadataLocal.etagModel,
                        documentMetadataAppConfig.etagModelLocal);

            boolean isEqualModelRemote = EtagUtil.isEtagEquals(documentMetadataRemote.etagModel,
                    documentMetadataAppConfig.etagModelRemote);

            if (isEqualModelLocal && isEqualModelRemote) {
                if (syncEstimation) {
                    if (isDocument) {
                        syncResultDocumentEstimation.nothingTodo.add(documentId);
                    } else {
                        syncResultFolderEstimation.nothingTodo.add(documentId);
                    }
                }
            }
            else if (!isEqualModelLocal && isEqualModelRemote) {
                if (syncEstimation) {
                    if (isDocument) {
                        syncResultDocumentEstimation.copyToRemote.add(documentId);
                    } else {
                        syncResultFolderEstimation.copyToRemote.add(documentId);
                    }
                } else {
                    PSDocument psDocument = null;
                    if (isDocument) {
                        psDocument = appDataStorage.getDocument(documentId);
                    } else {
                        psDocument = appDataStorage.getFolder(documentId);
                    }
                    if (PSSyncValidator.validatePSDocument(psDocument)) {
                        copyLocalDocumentToRemote(psDocument, isDocument, documentMetadataLocal.etagModel);
                        if (isDocument) {
                            syncHistory.remoteDocUpdate++;
                        } else {
                            syncHistory.remoteDirUpdate++;
                        }
                    } else {
                        // Local changed, but the local document is invalid, so the remote copy is
                        // pulled instead and the local side is overwritten. If both sides are
                        // invalid, the fallback stores the current etags, so the next run sees
                        // both sides as unchanged.
                        if (isDocument) {
                            psDocument = remoteStorage.getDocument(documentId);
                        } else {
                            psDocument = remoteStorage.getFolder(documentId);
                        }
                        if (PSSyncValidator.validatePSDocument(psDocument)) {
                            copyRemoteDocumentToLocal(psDocument, isDocument, documentMetadataRemote.etagModel);
                            if (isDocument) {
                                syncHistory.localDocUpdate++;
                            } else {
                                syncHistory.localDirUpdate++;
                            }
                        } else { // fallback
                            storeDocumentSyncStatus(documentId, documentMetadataLocal.etagModel, documentMetadataRemote.etagModel);
                        }
                    }
                }
            }
            else if (isEqualModelLocal && !isEqualModelRemote) {
                if (syncEstimation) {
                    if (isDocument) {
                        syncResultDocumentEstimation.copyToLocal.add(documentId);
                    } else {
                        syncResultFolderEstimation.copyToLocal.add(documentId);
                    }
                } else {
                    PSDocument psDocument = null;
                    if (isDocument) {
                        psDocument = remoteStorage.getDocument(documentId);
                    } else {
                        psDocument = remoteStorage.getFolder(documentId);
                    }
                    if (PSSyncValidator.validatePSDocument(psDocument)) {
                        copyRemoteDocumentToLocal(psDocument, isDocument, documentMetadataRemote.etagModel);
                        if (isDocument) {
                            syncHistory.localDocUpdate++;
                        } else {
                            syncHistory.localDirUpdate++;
                        }
                    } else {
                        // Remote changed, but the remote document is invalid, so the local copy is
                        // pushed instead. The fallback is the same as above.
                        if (isDocument) {
                            psDocument = appDataStorage.getDocument(documentId);
                        } else {
                            psDocument = appDataStorage.getFolder(documentId);
                        }
                        if (PSSyncValidator.validatePSDocument(psDocument)) {
                            copyLocalDocumentToRemote(psDocument, isDocument, documentMetadataLocal.etagModel);
                            if (isDocument) {
                                syncHistory.remoteDocUpdate++;
                            } else {
                                syncHistory.remoteDirUpdate++;
                            }
                        } else { // fallback
                            storeDocumentSyncStatus(documentId, documentMetadataLocal.etagModel, documentMetadataRemote.etagModel);
                        }
                    }
                }
            }
            else if (!isEqualModelLocal && !isEqualModelRemote) {
                if (syncEstimation) {
                    if (isDocument) {
                        syncResultDocumentEstimation.resolveConflict.add(documentId);
                    } else {
                        syncResultFolderEstimation.resolveConflict.add(documentId);
                    }
                } else {
                    documentConflictResolution(documentId, isDocument, documentMetadataLocal, documentMetadataRemote);
                }
            }
        }
    }

    /**
     * Uploads the item, then records the local etag as both the local and the remote baseline. The
     * next run treats the remote side as unchanged only if remote metadata reports that same etag.
     */
    private void copyLocalDocumentToRemote(PSDocument localDocument, boolean isDocument,
                                           String etagModelLocal) throws Exception {
        callbackProgress();
        if (isDocument) {
            remoteStorage.copyDocument(localDocument);
        } else {
            remoteStorage.copyFolder(localDocument);
        }
        PSSyncStatusDocument psSyncStatusDocument = new PSSyncStatusDocument(
                localDocument.documentID, etagModelLocal, etagModelLocal);
        appDataStorage.storeSyncStatusDocument(psSyncStatusDocument);
    }

    private void copyRemoteDocumentToLocal(PSDocument remoteDocument, boolean isDocument,
                                           String etagModelRemote) throws Exception {
        callbackProgress();
        // The downloaded item is set to normal status. Its directory flag comes from the list it
        // was found in, not from the remote data. The remote etag becomes the baseline on both
        // sides.
        remoteDocument.status = PSGlobal.PSItemStatus.kStatusNormal;
        remoteDocument.isDirectory = !isDocument;
        if (isDocument) {
            appDataStorage.copyDocument(remoteDocument);
        } else {
            appDataStorage.copyFolder(remoteDocument);
        }
        PSSyncStatusDocument psSyncStatusDocument = new PSSyncStatusDocument(
                remoteDocument.documentID, etagModelRemote, etagModelRemote);
        appDataStorage.storeSyncStatusDocument(psSyncStatusDocument);
    }

    /**
     * Writes a status row with the given etags. It is used when no transfer happens but the
     * current state should become the baseline.
     */
    private void storeDocumentSyncStatus(int documentId, String etagModelLocal,
                                         String etagModelRemote) throws Exception {
        PSSyncStatusDocument psSyncStatusDocument = new PSSyncStatusDocument(
                documentId, etagModelLocal, etagModelRemote);
        appDataStorage.storeSyncStatusDocument(psSyncStatusDocument);
    }

    /**
     * Loads the item from both sides, but copies in only one direction.
     */
    private void documentConflictResolution(int documentId, boolean isDocument,
                                            PSDocumentMetaData documentMetadataLocal,
                                            PSDocumentMetaData documentMetadataRemote) throws Exception {
        callbackProgress();
        PSDocument localDocument = null;
        PSDocument remoteDocument = null;
        if (isDocument) {
            localDocument = appDataStorage.getDocument(documentId);
            remoteDocument = remoteStorage.getDocument(documentId);
        } else {
            localDocument = appDataStorage.getFolder(documentId);
            remoteDocument = remoteStorage.getFolder(documentId);
        }

        boolean isValidLocal = PSSyncValidator.validatePSDocument(localDocument);
        boolean isValidRemote = PSSyncValidator.validatePSDocument(remoteDocument);
        if (isValidLocal && isValidRemote) {
            // The newer dateModify wins, and because after() is strict, equal dates go to local.
            // If only one side validates, it wins regardless of date. If neither validates, the
            // current etags are stored so the id stops appearing as a conflict.
            if (remoteDocument.dateModify.after(localDocument.dateModify)) {
                copyRemoteDocumentToLocal(remoteDocument, isDocument, documentMetadataRemote.etagModel);
                if (isDocument) {
                    syncHistory.localDocUpdate++;
                } else {
                    syncHistory.localDirUpdate++;
                }
            } else {
                copyLocalDocumentToRemote(localDocument, isDocument, documentMetadataLocal.etagModel);
                if (isDocument) {
                    syncHistory.remoteDocUpdate++;
                } else {
                    syncHistory.remoteDirUpdate++;
                }
            }
        } else {
            if (isValidLocal) {
                copyLocalDocumentToRemote(localDocument, isDocument, documentMetadataLocal.etagModel);
                if (isDocument) {
                    syncHistory.remoteDocUpdate++;
                } else {
                    syncHistory.remoteDirUpdate++;
                }
            } else {
                if (isValidRemote) {
                    copyRemoteDocumentToLocal(remoteDocument, isDocument, documentMetadataRemote.etagModel);
                    if (isDocument) {
                        syncHistory.localDocUpdate++;
                    } else {
                        syncHistory.localDirUpdate++;
                    }
                } else { // fallback
                    storeDocumentSyncStatus(documentId, documentMetadataLocal.etagModel,
                            documentMetadataRemote.etagModel);
                }
            }
        }
    }

    //----------------------------------------------------------------------//
    //------------------------ Sync Page -----------------------------------//
    //----------------------------------------------------------------------//
    private void syncPage(int pageId, boolean syncEstimation) throws Exception {

        //----------------------------------------------------------------------------------------//
        // Obtain pageMetadataLocal and pageMetadataRemote
        //----------------------------------------------------------------------------------------//
        PSPageMetaData key = new PSPageMetaData();
        // Uses the same eight-case table as syncDocument, but a page has two etags, one for the
        // model and one for the image. The key holds only pageId, so the lookup depends on
        // PSPageMetaData equality.
        key.pageId = pageId;
        PSPageMetaData pageMetadataLocal = null, pageMetadataRemote = null;

        int ix;
        ix = appDataPageMetaDataList.indexOf(key);
        if (ix >= 0) {
            pageMetadataLocal = appDataStorage.getPageMetadata(pageId);
        }

        ix = remotePageMetaDataList.indexOf(key);
        if (ix >= 0) {
            pageMetadataRemote = remotePageMetaDataList.get(ix);
        }

        //----------------------------------------------------------------------------------------//
        // Get pageMetadataAppConfig
        //----------------------------------------------------------------------------------------//
        PSSyncStatusPage pageMetadataAppConfig = appDataStorage.getSyncStatusPage(pageId);

        if (pageMetadataLocal == null && pageMetadataRemote == null && pageMetadataAppConfig == null) {
            if (syncEstimation) {
                syncResultPageEstimation.nothingTodo.add(pageId);
            }
        }
        else if (pageMetadataLocal != null && pageMetadataRemote == null && pageMetadataAppConfig == null) {
            if (syncEstimation) {
                syncResultPageEstimation.copyToRemote.add(pageId);
            } else {
                PSPage psPage = null;
                boolean isValidPsPage = false;

                // With a null model etag the page is never loaded, so it stays null and invalid. A
                // null image etag also blocks the copy. A skipped page gets no status row and is
                // classified the same way next run.
                if (pageMetadataLocal.etagModel != null) {
                    psPage = appDataStorage.getPage(pageId);
                    isValidPsPage = PSSyncValidator.validatePSPage(psPage);
                }

                boolean isValidPsImage = pageMetadataLocal.etagImage != null;
                if (isValidPsPage && isValidPsImage) {
                    // no remote image etag yet, so the page image is always copied
                    copyLocalPageAndPageImageToRemote(psPage, pageMetadataLocal, null);
                    syncHistory.remotePageAdd++;
                }
            }
        }
        else if (pageMetadataLocal == null && pageMetadataRemote != null && pageMetadataAppConfig == null) {
            if (syncEstimation) {
                syncResultPageEstimation.copyToLocal.add(pageId);
            } else {
                PSPage psPage = null;
                boolean isValidPsPage = false;

                if (pageMetadataRemote.etagModel != null) {
                    psPage = remoteStorage.getPage(pageId);
                    isValidPsPage = PSSyncValidator.validatePSPage(psPage);
                }

                boolean isValidPsImage = pageMetadataRemote.etagImage != null;
                if (isValidPsPage && isValidPsImage) {
                    // no local image etag yet, so the page image is always copied
                    copyRemotePageAndPageImageToLocal(psPage, pageMetadataRemote, null);
                    syncHistory.localPageAdd++;
                }
            }
        }
        else if (pageMetadataLocal != null && pageMetadataRemote == null && pageMetadataAppConfig != null) {
            if (syncEstimation) {
                syncResultPageEstimation.deleteFromLocal.add(pageId);
            } else {
                appDataStorage.deletePage(pageId);
                appDataStorage.deleteSyncStatusPage(pageId);
                syncHistory.localPageTrash++;
            }
        }
        else if (pageMetadataLocal == null && pageMetadataRemote != null && pageMetadataAppConfig != null) {
            if (syncEstimation) {
                syncResultPageEstimation.deleteFromRemote.add(pageId);
            } else {
                callbackProgress();
                remoteStorage.deletePage(pageId);
                appDataStorage.deleteSyncStatusPage(pageId);
                syncHistory.remotePageTrash++;
            }
        }
        else if (pageMetadataLocal != null && pageMetadataRemote != null && pageMetadataAppConfig == null) {
            // There is no status row. The page is only recorded when both the model and the image
            // etags match. Any difference is handled as a conflict.
            boolean isEqualModel = EtagUtil.isEtagEquals(pageMetadataLocal.etagModel,
                    pageMetadataRemote.etagModel);
            boolean isEqualImage = EtagUtil.isEtagEquals(pageMetadataLocal.etagImage,
                    pageMetadataRemote.etagImage);

            if (isEqualModel && isEqualImage) {
                if (syncEstimation) {
                    syncResultPageEstimation.updateSyncStatus.add(pageId);
                } else {
                    storePageSyncStatus(pageId, pageMetadataLocal.etagModel, pageMetadataRemote.etagModel,
                            pageMetadataLocal.etagImage, pageMetadataRemote.etagImage);
                }
            } else {
                if (syncEstimation) {
                    syncResultPageEstimation.resolveConflict.add(pageId);
                } else {
                    pageConflictResolution(pageId, pageMetadataLocal, pageMetadataRemote);
                }
            }
        }
        else if (pageMetadataLocal == null && pageMetadataRemote == null && pageMetadataAppConfig != null) {
            // A status row remains but neither side holds the page, so the action pass drops the
            // row.
            if (syncEstimation) {
                syncResultPageEstimation.updateSyncStatus.add(pageId);
            } else {
                appDataStorage.deleteSyncStatusPage(pageId);
            }
        }
        else if (pageMetadataLocal != null && pageMetadataRemote != null && pageMetadataAppConfig != null) {

            // A side counts as modified when either its model etag or its image etag differs from
            // the stored value. The two flags then select one of four outcomes, as for documents.
            boolean isEqualModelLocal = EtagUtil.isEtagEquals(pageMetadataLocal.etagModel,
                    pageMetadataAppConfig.etagModelLocal);
            boolean isEqualImageLocal = EtagUtil.isEtagEquals(pageMetadataLocal.etagImage,
                    pageMetadataAppConfig.etagImageLocal);
            boolean isLocalModified = !(isEqualModelLocal && isEqualImageLocal);

            boolean isEqualModelRemote = EtagUtil.isEtagEquals(pageMetadataRemote.etagModel,
                    pageMetadataAppConfig.etagModelRemote);
            boolean isEqualImageRemote = EtagUtil.isEtagEquals(pageMetadataRemote.etagImage,
                    pageMetadataAppConfig.etagImageRemote);
            boolean isRemoteModified = !(isEqualModelRemote && isEqualImageRemote);

            if (!isLocalModified && !isRemoteModified) {
                if (syncEstimation) {
                    syncResultPageEstimation.nothingTodo.add(pageId);
                }
            }
            else if (isLocalModified && !isRemoteModified) {
                if (syncEstimation) {
                    syncResultPageEstimation.copyToRemote.add(pageId);
                } else {
                    // Local changed. Local is pushed if its page and image are valid. Otherwise
                    // remote is pulled if valid. Otherwise the current etags are stored as the
                    // baseline.
                    PSPage psPage = null;
                    if (pageMetadataLocal.etagModel != null) {
                        psPage = appDataStorage.getPage(pageId);
                    }
                    boolean isValidPsPage = PSSyncValidator.validatePSPage(psPage);
                    boolean isValidPsImage = pageMetadataLocal.etagImage != null;
                    if (isValidPsPage && isValidPsImage) {
                        copyLocalPageAndPageImageToRemote(psPage, pageMetadataLocal, pageMetadataRemote.etagImage);
                        syncHistory.remotePageUpdate++;
                    } else {
                        psPage = null;
                        if (pageMetadataRemote.etagModel != null) {
                            psPage = remoteStorage.getPage(pageId);
                        }
                        isValidPsPage = PSSyncValidator.validatePSPage(psPage);
                        isValidPsImage = pageMetadataRemote.etagImage != null;
                        if (isValidPsPage && isValidPsImage) {
                            copyRemotePageAndPageImageToLocal(psPage, pageMetadataRemote, pageMetadataLocal.etagImage);
                            syncHistory.localPageUpdate++;
                        } else { // fallback
                            storePageSyncStatus(pageId, pageMetadataLocal.etagModel,
                                    pageMetadataRemote.etagModel, pageMetadataLocal.etagImage,
                                    pageMetadataRemote.etagImage);
                        }
                    }
                }
            }
            else if (!isLocalModified && isRemoteModified) {
                if (syncEstimation) {
                    syncResultPageEstimation.copyToLocal.add(pageId);
                } else {
                    // Remote changed. This mirrors the local-changed case with the directions
                    // swapped.
                    PSPage psPage = null;
                    if (pageMetadataRemote.etagModel != null) {
                        psPage = remoteStorage.getPage(pageId);
                    }
                    boolean isValidPsPage = PSSyncValidator.validatePSPage(psPage);
                    boolean isValidPsImage = pageMetadataRemote.etagImage != null;
                    if (isValidPsPage && isValidPsImage) {
                        copyRemotePageAndPageImageToLocal(psPage, pageMetadataRemote, pageMetadataLocal.etagImage);
                        syncHistory.localPageUpdate++;
                    } else {
                        psPage = null;
                        if (pageMetadataLocal.etagModel != null) {
                            psPage = appDataStorage.getPage(pageId);
                        }
                        isValidPsPage = PSSyncValidator.validatePSPage(psPage);
                        isValidPsImage = pageMetadataLocal.etagImage != null;
                        if (isValidPsPage && isValidPsImage) {
                            copyLocalPageAndPageImageToRemote(psPage, pageMetadataLocal, pageMetadataRemote.etagImage);
                            syncHistory.remotePageUpdate++;
                        } else { // fallback
                            storePageSyncStatus(pageId, pageMetadataLocal.etagModel,
                                    pageMetadataRemote.etagModel, pageMetadataLocal.etagImage,
                                    pageMetadataRemote.etagImage);
                        }
                    }
                }
            }
            else if (isLocalModified && isRemoteModified) {
                if (syncEstimation) {
                    syncResultPageEstimation.resolveConflict.add(pageId);
                } else {
                    pageConflictResolution(pageId, pageMetadataLocal, pageMetadataRemote);
                }
            }
        }
    }

    /**
     * The page model is always uploaded. The image is uploaded only when the local image etag
     * differs from etagImageRemote. Afterwards the local model and image etags become the baseline
     * for both sides.
     */
    private void copyLocalPageAndPageImageToRemote(PSPage localPage,
                                                   PSPageMetaData pageMetadataLocal,
                                                   String etagImageRemote) throws Exception {
        callbackProgress();

        int pageId = localPage.pageID;

        //-----------------------------------------------------//
        // copy page from local to remote
        //-----------------------------------------------------//
        remoteStorage.copyPage(localPage);

        //-----------------------------------------------------//
        // copy pageImage from local to remote
        //-----------------------------------------------------//
        boolean isEqualPageImage = EtagUtil.isEtagEquals(pageMetadataLocal.etagImage, etagImageRemote);
        if (!isEqualPageImage) {
            InputStream pageImageStream = appDataStorage.getPageImageInputStream(pageId);
            remoteStorage.copyPageImage(pageId, pageImageStream);
        }

        //-----------------------------------------------------//
        // update sync status with the local etags on both sides
        //-----------------------------------------------------//
        storePageSyncStatus(pageId, pageMetadataLocal.etagModel, pageMetadataLocal.etagModel,
                pageMetadataLocal.etagImage, pageMetadataLocal.etagImage);
    }

    /**
     * Sets the page to normal status and stores it locally. The image is downloaded only when
     * etagImageLocal differs from the remote image etag. After a download, the baseline uses an
     * etag computed from the received file; otherwise it keeps the remote metadata etag.
     */
    private void copyRemotePageAndPageImageToLocal(PSPage page,
                                                   PSPageMetaData pageMetadataRemote,
                                                   String etagImageLocal) throws Exception {
        callbackProgress();

        int pageId = page.pageID;

        //-----------------------------------------------------//
        // copy page from remote to local
        //-----------------------------------------------------//
        page.status = PSGlobal.PSItemStatus.kStatusNormal;
        appDataStorage.copyPage(page);
        String etagModel = pageMetadataRemote.etagModel;
        String etagImage = pageMetadataRemote.etagImage;

        //-----------------------------------------------------//
        // copy pageImage from remote to local
        //-----------------------------------------------------//
        boolean isEqualPageImage = EtagUtil.isEtagEquals(etagImageLocal, pageMetadataRemote.etagImage);
        if (!isEqualPageImage) {
            // The image is written completely to a temp file first, so its etag can be computed
            // before appDataStorage receives it.
            File temp_sync_jpeg = PSStorage.defaultStorage().getTemp_sync_jpeg_file();
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = remoteStorage.getPageImageInputStream(pageId);
                outputStream = new FileOutputStream(temp_sync_jpeg);
                IOUtils.copy(inputStream, outputStream);
            } finally {
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(inputStream);
            }
            // This etag is computed from the bytes actually received, not taken from remote
            // metadata. setEtagPageImage also stores it in the local page metadata.
            etagImage = EtagUtil.getEtagFile(temp_sync_jpeg);

            inputStream = new FileInputStream(temp_sync_jpeg);
            appDataStorage.copyPageImage(pageId, inputStream);
            appDataStorage.setEtagPageImage(pageId, etagImage);

            if (temp_sync_jpeg.exists()) {
                temp_sync_jpeg.delete();
            }
        }

        //-----------------------------------------------------//
        // update sync status with the copied etags on both sides
        //-----------------------------------------------------//
        storePageSyncStatus(pageId, etagModel, etagModel, etagImage, etagImage);
    }

    private void storePageSyncStatus(int pageId, String etagModelLocal, String etagModelRemote,
                                     String etagImageLocal, String etagImageRemote) throws Exception {
        PSSyncStatusPage psSyncStatusPage = new PSSyncStatusPage(pageId, etagModelLocal,
                etagModelRemote, etagImageLocal, etagImageRemote);
        appDataStorage.storeSyncStatusPage(psSyncStatusPage);
    }

    /**
     * Loads the page from each side only when that side has a model etag. A side is valid only if
     * its page validates and it has an image etag. The newer dateModify wins, and equal dates go
     * to local. If only one side is valid, it wins. If neither is valid, the current etags become
     * the baseline.
     */
    private void pageConflictResolution(int pageId, PSPageMetaData pageMetadataLocal,
                                        PSPageMetaData pageMetadataRemote) throws Exception {

        callbackProgress();

        PSPage psPageLocal = null;
        if (pageMetadataLocal.etagModel != null) {
            psPageLocal = appDataStorage.getPage(pageId);
        }

        PSPage psPageRemote = null;
        if (pageMetadataRemote.etagModel != null) {
            psPageRemote = remoteStorage.getPage(pageId);
        }

        boolean isValidPsPageLocal = PSSyncValidator.validatePSPage(psPageLocal)
                && pageMetadataLocal.etagImage != null;

        boolean isValidPsPageRemote = PSSyncValidator.validatePSPage(psPageRemote)
                && pageMetadataRemote.etagImage != null;

        if (isValidPsPageLocal && isValidPsPageRemote) {
            if (psPageRemote.dateModify.after(psPageLocal.dateModify)) {
                copyRemotePageAndPageImageToLocal(psPageRemote, pageMetadataRemote, pageMetadataLocal.etagImage);
                syncHistory.localPageUpdate++;
            } else {
                copyLocalPageAndPageImageToRemote(psPageLocal, pageMetadataLocal, pageMetadataRemote.etagImage);
                syncHistory.remotePageUpdate++;
            }
        } else {
            if (isValidPsPageLocal) {
                copyLocalPageAndPageImageToRemote(psPageLocal, pageMetadataLocal, pageMetadataRemote.etagImage);
                syncHistory.remotePageUpdate++;
            } else {
                if (isValidPsPageRemote) {
                    copyRemotePageAndPageImageToLocal(psPageRemote, pageMetadataRemote, pageMetadataLocal.etagImage);
                    syncHistory.localPageUpdate++;
                } else { // fallback
                    storePageSyncStatus(pageId, pageMetadataLocal.etagModel,
                            pageMetadataRemote.etagModel, pageMetadataLocal.etagImage,
                            pageMetadataRemote.etagImage);
                }
            }
        }
    }

    //----------------------------------------------------------------------//
    //------------------------- Sync Data ----------------------------------//
    //----------------------------------------------------------------------//
    private List<Integer> getSyncFolderIdList() {
        // Builds the union of local and remote folder ids, without duplicates, local ids first.
        // Example: local [3, 5] and remote [5, 8] give [3, 5, 8]. Because indexOf scans the list,
        // the cost grows quadratically with the number of ids.
        List<Integer> syncFolderIdList = new ArrayList<Integer>();
        int ix = 0;
        for (PSDocumentMetaData psDocumentMetaData : appDataFolderMetaDataList) {
            ix = syncFolderIdList.indexOf(psDocumentMetaData.documentId);
            if (ix < 0) {
                syncFolderIdList.add(psDocumentMetaData.documentId);
            }
        }

        for (PSDocumentMetaData psDocumentMetaData : remoteFolderMetaDataList) {
            ix = syncFolderIdList.indexOf(psDocumentMetaData.documentId);
            if (ix < 0) {
                syncFolderIdList.add(psDocumentMetaData.documentId);
            }
        }
        return syncFolderIdList;
    }

    /**
     * Builds the same duplicate-free union for document ids.
     */
    private List<Integer> getSyncDocumentIdList() {
        List<Integer> syncDocumentIdList = new ArrayList<Integer>();
        int ix = 0;
        for (PSDocumentMetaData psDocumentMetaData : appDataDocumentMetaDataList) {
            ix = syncDocumentIdList.indexOf(psDocumentMetaData.documentId);
            if (ix < 0) {
                syncDocumentIdList.add(psDocumentMetaData.documentId);
            }
        }

        for (PSDocumentMetaData psDocumentMetaData : remoteDocumentMetaDataList) {
            ix = syncDocumentIdList.indexOf(psDocumentMetaData.documentId);
            if (ix < 0) {
                syncDocumentIdList.add(psDocumentMetaData.documentId);
            }
        }
        return syncDocumentIdList;
    }

    /**
     * Builds the same duplicate-free union for page ids.
     */
    private List<Integer> getSyncPageIdList() {
        List<Integer> syncPageIdList = new ArrayList<Integer>();
        int ix = 0;
        for (PSPageMetaData psPageMetaData : appDataPageMetaDataList) {
            ix = syncPageIdList.indexOf(psPageMetaData.pageId);
            if (ix < 0) {
                syncPageIdList.add(psPageMetaData.pageId);
            }
        }

        for (PSPageMetaData psPageMetaData : remotePageMetaDataList) {
            ix = syncPageIdList.indexOf(psPageMetaData.pageId);
            if (ix < 0) {
                syncPageIdList.add(psPageMetaData.pageId);
            }
        }
        return syncPageIdList;
    }
}
