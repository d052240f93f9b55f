/*
 * Keeps documents, folders and pages in step between files on disk and database rows, all through
 * one lazily created shared instance. Documents and folders are database rows only. Each page gets
 * its own storage folder under the document folder, named from the current time and a random
 * suffix, holding its thumbnail and result image. Its original image is found by file name in the
 * original-image folder. A new capture is added in two steps: prepareToPersistPage builds the page
 * and creates its folder, then confirmedToPersistPage writes the thumbnail and inserts the row, or
 * canceledToPersistPage removes the folder instead. Delete, copy and trash walk folders
 * recursively. Copies share the original image by name, so deletePage removes that file only once
 * no page row names it.
 */
package com.elvotia.app;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.Gson;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;
import com.elvotia.app.util.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;

public class PSPersistenceService {

    /**
     * Created on the first call to sharedInstance; that method is synchronized, so concurrent
     * first calls still build a single instance.
     */
    private static PSPersistenceService _instance;
    public static synchronized PSPersistenceService sharedInstance() {

        if (_instance == null) {
            _instance = new PSPersistenceService();
        }
        return _instance;

    }

    public final static String kPersistenceServiceCreateStoragePathError =         "Persistence error 100";
    public final static String kPersistenceServiceWriteOriginalImageError =        "Persistence error 101";
    public final static String kPersistenceServiceWriteOriginalImageThumbnailError ="Persistence error 102";
    public final static String kPersistenceServiceAddPageToDBError =               "Persistence error 103";
    public final static String kPersistenceServiceAddDocumentToDBError =           "Persistence error 110";


    // Folder is Document with a flag set "isDirectory"
    public PSDocument persistNewFolder(String folderName, PSDocument currentDirectory) throws PSException {

        return persistNewDocumentOrFolder(folderName, currentDirectory, true);

    }

    public PSDocument persistNewDocument(String documentTitle, PSDocument currentDirectory) throws PSException {

        return persistNewDocumentOrFolder(documentTitle, currentDirectory, false);

    }

    /**
     * Create and modify dates share one timestamp. With a null currentDirectory, directoryId keeps
     * the PSDocument default. After the insert, the parent's modify date is set to the same time,
     * using whatever directoryId ended up being.
     */
    public PSDocument persistNewDocumentOrFolder(String documentTitle, PSDocument currentDirectory, boolean isFolder) throws PSException {

        Date nowDate = new Date();

        PSDocument newDocument = new PSDocument();
        newDocument.documentTitle = documentTitle;
        newDocument.dateCreate = nowDate;
        newDocument.dateModify = nowDate;
        newDocument.isDirectory = isFolder;
        if (currentDirectory != null) {
            newDocument.directoryId = currentDirectory.documentID;
        }
        // The insert gives the document its id (see copyDocumentInto), so the returned object
        // carries the stored id.
        PSStorage.defaultStorage().dbService().insertPSDocument(newDocument);
        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(newDocument.directoryId, nowDate);
        return newDocument;

    }



    public PSPage prepareToPersistPage(PSDocument currentDocument) {

        // 1. create page storage named "<timestamp>_<random>"

        Date nowDate = new Date();
        // Produces the time in milliseconds, an underscore and a six-digit suffix; for example,
        // time 1234 and suffix 100000 give "1234_100000".
        String storageFileName = nowDate.getTime() + "_" + getSuffixRandomStorage();

        File storagePathFile = new File(FileUtil.pathForDocumentFolder(), storageFileName);
        // The mkdir result is not checked; if the folder is absent, the thumbnail write in
        // confirmedToPersistPage throws PSException.
        storagePathFile.mkdir();

        // confirmedToPersistPage decodes the image at absoluteOriginalImagePath, so the caller
        // must write the original there before confirming.
        String originalFileName = storageFileName + ".jpg";
        int nextPageIndex = 0;

        // The new page goes after the highest existing index; for example, indexes 1 to 3 give 4.
        // The page is not inserted until confirmation, so two prepares for one document before
        // either is confirmed get the same index.
        int maxPageIndex = PSStorage.defaultStorage().dbService().selectMaxPageIndexInDocument(currentDocument);
        nextPageIndex = maxPageIndex + 1;

        // Though not saved to sqlite yet, we can already create the object
        PSPage newPage = new PSPage();
        newPage.storagePath = storageFileName;
        newPage.dateCreate = nowDate;
        newPage.dateModify = nowDate;
        newPage.documentID = currentDocument.documentID;
        newPage.originalFileName = originalFileName;
        newPage.pageIndex = nextPageIndex;

        // The page exists only in memory and as an empty folder until confirmedToPersistPage or
        // canceledToPersistPage is called.
        return newPage;
    }

    /**
     * Second step of adding a prepared page. It decodes the original (480 is passed as the size
     * argument), writes it as thumbnail.jpg at JPEG quality 70 into the page's storage folder, and
     * only then inserts the row. If any step throws, no row is written and the folder stays for
     * canceledToPersistPage to remove.
     */
    public void confirmedToPersistPage(PSPage page) throws PSException {

        String originalFilePath = page.absoluteOriginalImagePath().getAbsolutePath();

        // 1. create thumbnail from the original filePath;
        Bitmap originalImage = PSImageUtil.decodeBitmapFile(originalFilePath, 480);
        // An unreadable original stops here, before any output file is opened.
        if (originalImage == null) {
            throw new PSException("Failed to decode original image file.");
        }

        FileOutputStream thumbnailOutputStream = null;
        try {
            File storagePathFile = new File(FileUtil.pathForDocumentFolder(), page.storagePath);

            // page.storage should already exists;
            // write thumbnail to page.storage/thumbnail.jpg to the orignal image in the for 480*480
            File thumbnailFile = new File(storagePathFile, "thumbnail.jpg");
            thumbnailOutputStream = new FileOutputStream(thumbnailFile);
            originalImage.compress(Bitmap.CompressFormat.JPEG, 70, thumbnailOutputStream);

        }
        catch (Exception e) {
            // Any file failure is rethrown as PSException, after the finally block has run.
            throw new PSException(e);
        }finally {

            // Cleanup
            try {
                // Runs on success and failure alike; close errors are only printed, so they never
                // replace the result or the exception already in flight.
                PSImageUtil.safeRecycledBitmap(originalImage);
                if (thumbnailOutputStream != null) // It can be null when catch exception
                    thumbnailOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Reached only after the thumbnail was written without an exception.
        PSStorage.defaultStorage().dbService().insertPSPage(page);

    }

    // Creates a page for an already stored original image file
    public PSPage _newPersistPage(PSDocument currentDocument, String originalFileName) throws PSException {

        // One-step form of prepare plus confirm, for an original already stored under
        // originalFileName. Every step, including the database insert, sits in the try, so any
        // failure leaves as PSException.
        Bitmap originalImage = null;
        FileOutputStream thumbnailOutputStream = null;
        PSPage newPage;
        try {
            // 1. create page storage named "<timestamp>_<random>"

            Date nowDate = new Date();
            String storageFileName = nowDate.getTime() + "_" + getSuffixRandomStorage();
            File storagePathFile = new File(FileUtil.pathForDocumentFolder(), storageFileName);
            storagePathFile.mkdir();

            int nextPageIndex = 0;

            int maxPageIndex = PSStorage.defaultStorage().dbService().selectMaxPageIndexInDocument(currentDocument);
            nextPageIndex = maxPageIndex + 1;

            // Though not saved to sqlite yet, we can already create the object
            newPage = new PSPage();
            newPage.storagePath = storageFileName;
            newPage.dateCreate = nowDate;
            newPage.dateModify = nowDate;
            newPage.documentID = currentDocument.documentID;
            newPage.originalFileName = originalFileName;
            newPage.pageIndex = nextPageIndex;

            // write thumbnail to page.storage/thumbnail.jpg to the orignal image in the for 480*480
            originalImage = PSImageUtil.decodeBitmapFile(newPage.absoluteOriginalImagePath().getAbsolutePath(), 480);
            if (originalImage == null) {
                // This PSException is caught by the catch below and wrapped again in a new
                // PSException.
                throw new PSException("Unsupported file type");
            }
            File thumbnailFile = new File(storagePathFile, "thumbnail.jpg");
            thumbnailOutputStream = new FileOutputStream(thumbnailFile);
            originalImage.compress(Bitmap.CompressFormat.JPEG, 70, thumbnailOutputStream);

            // Inserted last, so a page row is never written without its thumbnail file.
            PSStorage.defaultStorage().dbService().insertPSPage(newPage);

        }
        catch (Exception e) {
            throw new PSException(e);

        }finally {

            // Cleanup
            try {
                PSImageUtil.safeRecycledBitmap(originalImage);
                if (thumbnailOutputStream != null) // It can be null when catch exception
                    thumbnailOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return newPage;
    }


    /**
     * Undoes prepareToPersistPage. Commons IO deleteDirectory removes the folder and everything in
     * it. No database row is touched, because a prepared page has not been inserted yet.
     */
    public void canceledToPersistPage(PSPage page) throws PSException {

        if (page == null) {
            throw new PSException("No page to be cancelled.");
        }

        File storagePathFile = new File(FileUtil.pathForDocumentFolder(), page.storagePath);
        try {
            FileUtils.deleteDirectory(storagePathFile);
        } catch (Exception e) {
            throw new PSException(e);
        }

    }

    /**
     * Writes the processed bitmap as the page's result image at the quality from settings and
     * records size, dimensions and quality on the page. It then writes a 480 thumbnail from that
     * bitmap at quality 70, drops both images from the cache, and stores the page as completed.
     * Returns the outcome of the database update; any file failure throws.
     */
    public boolean persistFinalImage(Bitmap bitmap, PSPage currentPage) throws PSException {
        // 1. save to the result image path with the quality from settings
        int quality = PSSettings.sharedInstance().getImageQualityValue();
        FileOutputStream finalOutputStream = null;
        try {
            finalOutputStream = new FileOutputStream(currentPage.absoluteResultImagePath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, finalOutputStream);

            // Clean the etag file
            File etagFile = currentPage.absoluteEtagFilePath();
            if (etagFile.exists()) {
                // Removes the page's etag file, if any, once the new result image has been
                // written.
                etagFile.delete();
            }

        }
        catch (Exception e) {
            throw new PSException(e);
        }finally {

            // Cleanup
            try {
                if (finalOutputStream != null) // It can be null when catch exception
                    finalOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // get resultFileSize;
        currentPage.resultFileSize = currentPage.absoluteResultImagePath().length();
        // The size on the line above is read after the finally block closed the stream, so it
        // counts every byte written.
        currentPage.resultImageWidth = bitmap.getWidth();
        currentPage.resultImageHeight = bitmap.getHeight();
        currentPage.jpgQuality = quality;

        // 2. generate and save the thumbnail, 480
        Bitmap thumbnailImg = PSImageUtil.thumbnailImage(bitmap, 480);
        FileOutputStream thumbnailOutputStream = null;
        File thumbnailFile = currentPage.absoluteThumbnailImagePath();
        try {
            thumbnailOutputStream = new FileOutputStream(thumbnailFile);
            thumbnailImg.compress(Bitmap.CompressFormat.JPEG, 70, thumbnailOutputStream);
        } catch (Exception e) {
            throw new PSException(e);
        }finally {

            // Cleanup
            try {
                PSImageUtil.safeRecycledBitmap(thumbnailImg);
                if (thumbnailOutputStream != null) // It can be null when catch exception
                    thumbnailOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        PSGlobal.removeCache(Uri.parse("file://" + currentPage.absoluteThumbnailImagePath().getAbsolutePath()));
        PSGlobal.removeCache(Uri.parse("file://" + currentPage.absoluteResultImagePath().getAbsolutePath()));

        // 3. update to SQLite
        currentPage.isProcessCompleted = true; // after saving of thumbnail image
        // The flag is set before the update so the stored row says completed. On failure it is
        // reset, so the in-memory page matches the row left in the database.
        boolean ifPageSaved = PSStorage.defaultStorage().dbService().updatePSPage(currentPage, true);
        if (!ifPageSaved) {
            currentPage.isProcessCompleted = false; // set it back to pending
        }
        return ifPageSaved;
    }

    /**
     * Serialises page.documentProcessInfo to JSON with Gson and writes it to the page's
     * detect-border info file, replacing earlier content. The bytes use the platform default
     * charset.
     */
    public void persistDocumentProcessInfo(PSPage page) throws PSException {

        FileOutputStream outStream = null;
        try {
            if (page.absoluteDetectBorderInfoPath() == null ) {
                // Returning inside the try still runs the finally block, where outStream is still
                // null, so nothing is closed.
                return;
            }
            Gson gson = new Gson();
            String jsonString = gson.toJson(page.documentProcessInfo);
            outStream = new FileOutputStream(page.absoluteDetectBorderInfoPath().getAbsolutePath());
            outStream.write(jsonString.getBytes());

        }catch (Exception e) {
            throw new PSException(e);
        }finally {
            try{
                if (outStream != null) {
                    outStream.close();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs every step even if an earlier one fails, and ANDs the results: storage folder, database
     * row, then possibly the shared original image.
     */
    public boolean deletePage(PSPage page) throws PSException {

		/*
		 *  page - DocID
				  - StoragePath
				  - Thumbnail
				  - Result image
				  - original image in the original image folder
		 */

        boolean storagePathDeleteSuccess = true;
        boolean deletePageSuccess = false;
        boolean originalFileDeleteSuccess = true;

        if (!FileUtil.deleteFolder(
                page.absoluteStoragePath())) {
            PSGlobal.PSLog("error delete page storage path at: " + page.absoluteStoragePath());
            storagePathDeleteSuccess = false;
        }

        // The row is deleted before the original-file check below, so that query no longer counts
        // this page and finds only other pages sharing the name.
        deletePageSuccess = PSStorage.defaultStorage().dbService().deletePSPage(page);

        // delete the original image only when no other page uses that originalFileName
        if (page.isPrivateKeepOriginalImage()) {

            // Reached only when isPrivateKeepOriginalImage() returns true; otherwise the original
            // is left alone and originalFileDeleteSuccess stays true.
            List<PSPage> shouldRetainOriginalImageNamePages = PSStorage.defaultStorage().dbService().selectPagesByOriginalFilename(page.originalFileName);

            // No remaining page row names this original file, so it can go. Copies made by
            // copyPSPage keep the same name and keep the file alive.
            if (shouldRetainOriginalImageNamePages.size() == 0) {

                File originalBlockFolder = FileUtil.pathForOriginalImageFolder();
                File originalFileToBeDeleted = new File(originalBlockFolder, page.originalFileName);
                // File.delete returns false for a missing file, and that makes the whole method
                // return false.
                originalFileDeleteSuccess = originalFileToBeDeleted.delete();

            }
        }

        PSGlobal.removeCache(Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()));
        PSGlobal.removeCache(Uri.parse("file://" + page.absoluteResultImagePath().getAbsolutePath()));

        // Example: folder deleted, row deleted and original kept because another page uses it,
        // giving true && true && true, so true.
        return storagePathDeleteSuccess && deletePageSuccess && originalFileDeleteSuccess;
    }

    /**
     * Places a copy of a page at the end of targetDocument. Copies the storage folder, including
     * thumbnail and result, under a fresh name, then inserts a cloned row. The clone keeps
     * originalFileName, so both pages share one original image. pageID is whatever the clone
     * carries; copyDocumentInto sets a new random one before calling.
     */
    public PSPage copyPSPage(PSPage pageToBeCopied, PSDocument targetDocument) throws PSException {
		/*
		 * 1. create new storage path
		 * 2. copy the page storage folder
		 * 3. copy the page record to SQLite with the same original file name
		 */

        Date nowDate = new Date();
        String storageFileName = nowDate.getTime() + "_" + getSuffixRandomStorage(); // will use later for the copied Page

        File copiedPageStorageFile = new File(FileUtil.pathForDocumentFolder(), storageFileName);
        File oldPageStorageFile = pageToBeCopied.absoluteStoragePath();
        try {
            // The folder is copied before the row is inserted, so a failed copy leaves no row
            // pointing at a missing folder.
            FileUtils.copyDirectory(oldPageStorageFile, copiedPageStorageFile);
        } catch (IOException e) {
            throw new PSException(e);
        }

        DBService db = PSStorage.defaultStorage().dbService();
        PSPage copiedPage = pageToBeCopied.clone();

        copiedPage.documentID = targetDocument.documentID;
        copiedPage.storagePath = storageFileName;
        copiedPage.dateCreate = nowDate;
        copiedPage.dateModify = nowDate;

        int nextPageIndex = 0;
        // The index comes from the target document, which may differ from the source page's
        // document.
        int maxPageIndex = db.selectMaxPageIndexInDocument(targetDocument);
        nextPageIndex = maxPageIndex + 1;

        copiedPage.pageIndex = nextPageIndex;

        db.insertPSPage(copiedPage);

        return copiedPage;

    }

    /**
     * Deletes a document for good: all its pages in any status (deletePage), then its row. A folder
     * first deletes its children, recursively. True when every step succeeded.
     */
    public boolean deletePSDocument(PSDocument document) throws PSException {
        DBService db = PSStorage.defaultStorage().dbService();
        boolean success = true;

        if (document.isDirectory) {
            for (PSDocument child : db.selectAllDocumentInDirectory(document)) {
                // The recursive call comes first in the expression, so an earlier failure cannot
                // short-circuit and skip deleting later children.
                success = deletePSDocument(child) && success;
            }
        }

        // Loops over every status value, so trashed pages are removed along with normal ones.
        for (PSGlobal.PSItemStatus status : PSGlobal.PSItemStatus.values()) {
            for (PSPage page : db.selectAllPageInDocument(document.documentID, status)) {
                success = deletePage(page) && success;
            }
        }

        // The database delete is evaluated before success, so the row is removed even when a child
        // or page step failed.
        return db.deletePSDocument(document) && success;
    }

    /**
     * Copies a document into the same folder: a new row (new id, dates now) and a copy of each of
     * its normal pages (copyPSPage, each with a new page id). A folder copies its normal children
     * into the new folder, recursively. Returns the new document.
     */
    public PSDocument copyPSDocument(PSDocument document) throws PSException {
        return copyDocumentInto(document, document.directoryId);
    }

    private PSDocument copyDocumentInto(PSDocument document, int directoryId) throws PSException {
        DBService db = PSStorage.defaultStorage().dbService();
        Date nowDate = new Date();

        PSDocument copiedDocument = document.clone();
        copiedDocument.documentID = 0; // insertPSDocument gives it a random id
        copiedDocument.directoryId = directoryId;
        copiedDocument.dateCreate = nowDate;
        copiedDocument.dateModify = nowDate;
        // A copy always starts as normal, even when the source was trashed.
        copiedDocument.status = PSGlobal.PSItemStatus.kStatusNormal;
        copiedDocument.dateTrash = null;
        db.insertPSDocument(copiedDocument);

        if (document.isDirectory) {
            // Only normal children are copied; trashed ones are left out of the new folder.
            for (PSDocument child : db.selectAllDocumentInDirectory(document, PSGlobal.PSItemStatus.kStatusNormal)) {
                copyDocumentInto(child, copiedDocument.documentID);
            }
        } else {
            for (PSPage page : db.selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal)) {
                PSPage pageToCopy = page.clone();
                // documentProcessInfo is set from the source page after the clone, so the copy
                // does not depend on clone for that field.
                pageToCopy.documentProcessInfo = page.documentProcessInfo;
                // A new random id, so the copy's row does not reuse the source page's id.
                pageToCopy.pageID = SystemUtil.getRandomIntId();
                copyPSPage(pageToCopy, copiedDocument);
            }
        }

        // Runs after all children are copied. In a nested call, directoryId is the new parent
        // folder copy.
        db.updatePSDocumentDateModify(directoryId, nowDate);
        return copiedDocument;
    }

    /**
     * nextInt(900000) gives 0 to 899999, so the result is 100000 to 999999 and always has six
     * digits.
     */
    private int getSuffixRandomStorage() {
        Random random = new Random();
        return 100000 + random.nextInt(100000 * 9);
    }

    /**
     * A document has only its normal pages trashed; its own row is not changed here. A folder
     * first recurses into every child returned by selectAllDocumentInDirectory, then trashes
     * itself. The trash calls' results are not checked, and the method returns true.
     */
    public boolean recursiveTrashDocumentOrFolder(PSDocument documentFolder, Date dateTrashed) throws PSException {

        DBService db = PSStorage.defaultStorage().dbService();

        if (documentFolder.isDirectory == false) {

            List<PSPage> not_trashed_pages = db.selectAllPageInDocument(
                    documentFolder.documentID, PSGlobal.PSItemStatus.kStatusNormal);

            // put to status trashed
            trashPageList(not_trashed_pages, dateTrashed);

        } else {
            // it's a folder

            List<PSDocument> allFolderAndDocument = db.selectAllDocumentInDirectory(documentFolder);

            for (PSDocument iterFolderOrDocument : allFolderAndDocument) {
                // recursion
                recursiveTrashDocumentOrFolder(iterFolderOrDocument, dateTrashed);
            }

            // done the recursion, now trash self
            db.trashFolder(documentFolder.documentID, dateTrashed);

        }

        return true;
    }

    public boolean trashPage(PSPage page, Date dateTrashed) throws PSException {
        return PSStorage.defaultStorage().dbService().trashPSPage(page.pageID, dateTrashed);
    }

    public boolean trashPageList(List<PSPage> pageList, Date dateTrashed) throws PSException {
        return PSStorage.defaultStorage().dbService().trashPSPageList(pageList, dateTrashed);
    }

    /**
     * Collects each distinct document id among the pages, then every ancestor folder of those
     * documents. It passes the pages and the deduplicated ancestor ids to the database untrash
     * call. Example: a page in document 7, inside folder 3, inside folder 1, gives document ids
     * [7] and parent ids [3, 1]; 7 itself is not in the parent list.
     */
    public boolean untrashPageList(List<PSPage> pageList) throws PSException {

        List<Integer> movingDocumentIds = new ArrayList<Integer>();
        for (PSPage page : pageList) {
            Integer documentId = page.documentID;
            if (movingDocumentIds.contains(documentId) == false) {
                movingDocumentIds.add(documentId);
            }
        }

        List<Integer> flatDocumentParentIdList = new ArrayList<Integer>();
        for (Integer documentId : movingDocumentIds) {

            List<Integer> parentIds = new ArrayList<Integer>();
            getParentFolderIdList(documentId, parentIds);
            for (Integer parentId : parentIds) {
                if (flatDocumentParentIdList.contains(parentId) == false) {
                    flatDocumentParentIdList.add(parentId);
                }
            }
        }

        return PSStorage.defaultStorage().dbService().untrashPageList(pageList, flatDocumentParentIdList);
    }

    /**
     * Climbs the chain of parents, nearest first. It stops at directoryId 0 or at an id with no
     * stored document.
     */
    private void getParentFolderIdList(Integer documentId, List<Integer> parentIds) {

        PSDocument document = PSStorage.defaultStorage().dbService().selectPSDocument(documentId);
        if (document != null) {
            Integer directoryId = document.directoryId;
            if (directoryId != 0) {
                parentIds.add(directoryId);
                getParentFolderIdList(directoryId, parentIds);
            }

        }
    }

}
