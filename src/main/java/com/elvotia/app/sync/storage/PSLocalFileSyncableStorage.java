/*
 * Stores sync models and page images as plain files under one local directory, for the
 * PSSyncableStorage interface. init must run first: it creates the root, data and image
 * directories and sets the dataDir and imageDir fields that every other method reads. Pages,
 * documents and folders are written as Gson JSON, one file per id, in dataDir, and page images as
 * JPG files in imageDir. The metadata list methods scan those directories, classify each filename
 * through PSFileSyncUtil and read each model back to compute its etag. The copy methods overwrite
 * files and the delete methods remove them.
 */
package com.elvotia.app.sync.storage;

import com.google.gson.Gson;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.sync.EtagUtil;
import com.elvotia.app.sync.PSFileSyncUtil;
import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.PSSyncConstants.PSFileSyncType;
import com.elvotia.app.sync.metadata.PSDocumentMetaData;
import com.elvotia.app.sync.metadata.PSPageMetaData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class PSLocalFileSyncableStorage implements PSSyncableStorage
{
    private String LOGGING_TAG = "PSLocalFileSyncableStorage ";

    /**
     * Root directory passed to the constructor; init creates it and the two subdirectories beneath
     * it.
     */
    private File dir;
    private static final String DATA_DIR = "data";
    private static final String IMAGE_DIR = "image";

    /**
     * Set only by init and null until then, so every file helper and listing method depends on
     * init having run.
     */
    private File dataDir;
    private File imageDir;

    public PSLocalFileSyncableStorage(File dir )
    {
        this.dir = dir;
    }


    /**
     * Each directory is checked twice because mkdirs reports failure by returning false rather
     * than throwing; the second exists check turns that into an IOException. Returns true if any
     * of the three directories had to be created: a fresh root gives true, and a rerun on a
     * complete tree gives false.
     */
    @Override
    public boolean init() throws Exception
    {
        boolean newSetup = false;
        if( !dir.exists() )
        {
            newSetup = true;
            dir.mkdirs();
        }
        if( !dir.exists() )
        {
            throw new IOException();
        }


        dataDir = new File(dir, DATA_DIR );
        if( !dataDir.exists() )
        {
            newSetup = true;
            dataDir.mkdirs();
        }
        if( !dataDir.exists() )
        {
            throw new IOException();
        }

        imageDir = new File( dir, IMAGE_DIR );
        if( !imageDir.exists() )
        {
            newSetup = true;
            imageDir.mkdirs();
        }
        if( !imageDir.exists() )
        {
            throw new IOException();
        }

        return newSetup;
    }


    /**
     * Locale.US keeps the id in ASCII digits whatever the device locale, e.g. page 42 gives
     * elvotia_sync_page_42.json. Pages, documents and folders share dataDir and differ only by
     * prefix.
     */
    private File getPageModelFile(int pageId )
    {
        String filename = String.format(Locale.US, "elvotia_sync_page_%d.json", pageId);
        return new File(dataDir, filename );
    }

    /**
     * Documents and folders both hold a PSDocument keyed by documentID; only the doc_ or folder_
     * prefix keeps a document and a folder with the same id apart.
     */
    private File getDocumentModelFile(int documentId )
    {
        String filename = String.format(Locale.US, "elvotia_sync_doc_%d.json", documentId);
        return new File(dataDir, filename );
    }

    private File getFolderModelFile(int folderId )
    {
        String filename = String.format(Locale.US, "elvotia_sync_folder_%d.json", folderId);
        return new File(dataDir, filename );
    }

    /**
     * Images live in imageDir, so a page's model and image share the id but not the directory.
     */
    private File getPageImageFile(int pageId )
    {
        String filename = String.format(Locale.US, "elvotia_sync_page_%d.jpg", pageId);
        return new File(imageDir, filename );
    }



    /**
     * FileOutputStream truncates, so this replaces any earlier model with the same pageID.
     * closeQuietly in finally closes the stream even when serializing or writing throws, and it
     * hides errors on close.
     */
    private void storePageModel(PSPage model) throws Exception
    {
        File file = getPageModelFile(model.pageID );

        FileOutputStream outputStream = null;
        try {
            Gson gson = PSFileSyncUtil.getGsonSerialization();

            // output from gson to string
            String content = gson.toJson(model);
            // getBytes uses the platform default charset, and getPage reads back through an
            // InputStreamReader that also uses the default, so both sides match.
            byte[] buffer = content.getBytes();

            // write string to output stream
            outputStream = new FileOutputStream(file);
            outputStream.write(buffer);

        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Same steps as storePageModel, but keyed by documentID and written to the doc_ file.
     */
    private void storeDocumentModel(PSDocument model) throws Exception {
        File file = getDocumentModelFile( model.documentID );

        FileOutputStream outputStream = null;
        try {
            Gson gson = PSFileSyncUtil.getGsonSerialization();

            // output from gson to string
            String content = gson.toJson(model);
            byte[] buffer = content.getBytes();

            // write string to output stream
            outputStream = new FileOutputStream(file);
            outputStream.write(buffer);

        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Takes a PSDocument like storeDocumentModel and differs from it only in writing the folder_
     * file name.
     */
    private void storeFolderModel(PSDocument model) throws Exception {
        File file = getFolderModelFile( model.documentID );

        FileOutputStream outputStream = null;
        try {
            Gson gson = PSFileSyncUtil.getGsonSerialization();

            // output from gson to string
            String content = gson.toJson(model);
            byte[] buffer = content.getBytes();

            // write string to output stream
            outputStream = new FileOutputStream(file);
            outputStream.write(buffer);

        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }


    /**
     * Builds a new LocalFile account on each call with a fixed id and display name; nothing is
     * read from disk.
     */
    @Override
    public PSSyncAccount getSyncAccount() throws Exception
    {
        PSSyncAccount result = new PSSyncAccount();
        result.syncCloudType = PSSyncAccount.SyncCloudType.LocalFile;
        result.accountId = "test";
        result.accountDisplayName = "test";
        return result;
    }

    @Override
    public PSStorageInfo getStorageInfo() throws Exception
    {
        throw new Exception("not supported yet");
    }

    /**
     * Builds one entry per page in two passes: the model files give pageId and etagModel, and the
     * image files then add etagImage.
     */
    @Override
    public List<PSPageMetaData> getPageMetadataList() throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "getPageMetadataList" );

        List<PSPageMetaData> result = new ArrayList<>();

        // actual model files
        {
            final File[] children = dataDir.listFiles();
            for( File child : children ) {
                if( child.isFile() ) {
                    String filename = child.getName();
                    PSFileSyncType fileSyncType = PSFileSyncUtil.getFileSyncType(filename);
                    if( fileSyncType == PSFileSyncType.PageJSONModel ) {
                        PSPageMetaData metaData = new PSPageMetaData();
                        metaData.pageId = PSFileSyncUtil.getIdFromFilename(filename);

                        // Parses the whole model file to compute its etag, so listing costs one
                        // full read per page, and a parse failure fails the whole call.
                        PSPage page = getPage( metaData.pageId );
                        metaData.etagModel = EtagUtil.getEtagPage(page);
                        result.add( metaData );
                    }
                }
            }
        }

        // image files, merged into the metadata of the matching page
        {
            final File[] children = imageDir.listFiles();
            for( File child : children ) {
                if( child.isFile() ) {
                    String filename = child.getName();
                    PSFileSyncType fileSyncType = PSFileSyncUtil.getFileSyncType(filename);
                    if( fileSyncType == PSFileSyncType.PageResultJPGImage ) {
                        PSPageMetaData metaData = new PSPageMetaData();
                        metaData.pageId = PSFileSyncUtil.getIdFromFilename(filename);

                        // indexOf compares entries with PSPageMetaData.equals. A match means the
                        // model pass already made this page's entry, so the image etag goes into
                        // that existing object. With no match, such as an image for page 7 with no
                        // elvotia_sync_page_7.json, a new entry is added that holds only
                        // etagImage.
                        int position = result.indexOf(metaData);
                        if( position >= 0 ) {
                            metaData = result.get(position);
                        }
                        else {
                            result.add( metaData );
                        }

                        // The image etag comes from the file itself, not from a parsed model.
                        metaData.etagImage = EtagUtil.getEtagFile( child );
                    }
                }
            }
        }

        return result;
    }

    /**
     * Lists only document model files. Folder files sit in the same directory but are told apart
     * by getFileSyncType.
     */
    @Override
    public List<PSDocumentMetaData> getDocumentMetadataList() throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "getDocumentMetadataList" );

        List<PSDocumentMetaData> result = new ArrayList<>();

        // only doc models
        {
            final File[] children = dataDir.listFiles();
            for( File child : children ) {
                if( child.isFile() ) {
                    String filename = child.getName();
                    PSFileSyncType fileSyncType = PSFileSyncUtil.getFileSyncType(filename);
                    if( fileSyncType == PSFileSyncType.DocumentJSONModel ) {
                        PSDocumentMetaData metaData = new PSDocumentMetaData();
                        metaData.documentId = PSFileSyncUtil.getIdFromFilename(filename);
                        // The entry is added before its etag is set. The list holds the same
                        // object, so setting etagModel afterwards still shows in the result.
                        result.add( metaData );

                        PSDocument doc = getDocument( metaData.documentId );
                        metaData.etagModel = EtagUtil.getEtagDocument(doc);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public List<PSDocumentMetaData> getFolderMetadataList() throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "getFolderMetadataList" );

        List<PSDocumentMetaData> result = new ArrayList<>();

        // only folder models
        {
            final File[] children = dataDir.listFiles();
            for( File child : children ) {
                if( child.isFile() ) {
                    String filename = child.getName();
                    PSFileSyncType fileSyncType = PSFileSyncUtil.getFileSyncType(filename);
                    if( fileSyncType == PSFileSyncType.FolderJSONModel ) {
                        PSDocumentMetaData metaData = new PSDocumentMetaData();
                        metaData.documentId = PSFileSyncUtil.getIdFromFilename(filename);
                        result.add( metaData );

                        PSDocument folder = getFolder( metaData.documentId );
                        metaData.etagModel = EtagUtil.getEtagDocument(folder);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the JSON that storePageModel wrote. A missing file makes the FileInputStream
     * constructor throw FileNotFoundException to the caller. The reader is closed in finally
     * whether or not parsing succeeds.
     */
    @Override
    public PSPage getPage(int pageId ) throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "getPage - " + pageId );

        File file = getPageModelFile(pageId);

        InputStreamReader inputStreamReader = null;
        try {
            Gson gson = PSFileSyncUtil.getGsonSerialization();

            inputStreamReader = new InputStreamReader( new FileInputStream( file ) );
            return gson.fromJson(inputStreamReader, PSPage.class);

        } finally {
            IOUtils.closeQuietly(inputStreamReader);
        }
    }


    /**
     * Same read path as getPage, parsing the folder_ file into a PSDocument.
     */
    @Override
    public PSDocument getFolder(int documentId ) throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "getFolder - " + documentId );

        File file = getFolderModelFile(documentId);

        InputStreamReader inputStreamReader = null;
        try {
            Gson gson = PSFileSyncUtil.getGsonSerialization();

            inputStreamReader = new InputStreamReader( new FileInputStream( file ) );
            return gson.fromJson(inputStreamReader, PSDocument.class);

        } finally {
            IOUtils.closeQuietly(inputStreamReader);
        }
    }


    @Override
    public PSDocument getDocument(int documentId ) throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "getDocument - " + documentId );

        File file = getDocumentModelFile(documentId);

        InputStreamReader inputStreamReader = null;
        try {
            Gson gson = PSFileSyncUtil.getGsonSerialization();

            inputStreamReader = new InputStreamReader( new FileInputStream( file ) );
            return gson.fromJson(inputStreamReader, PSDocument.class);

        } finally {
            IOUtils.closeQuietly(inputStreamReader);
        }
    }

    /**
     * Returns an open stream that the caller owns and must close.
     */
    @Override
    public InputStream getPageImageInputStream(int pageId ) throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "getPageImageInputStream - " + pageId );

        File file = getPageImageFile(pageId);
        return new FileInputStream(file);
    }


    /**
     * Writes the folder model file and replaces any existing one with the same id.
     */
    @Override
    public void copyFolder(PSDocument folder) throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "copyFolder - " + folder.documentID );

        storeFolderModel(folder);
    }

    @Override
    public void copyDocument(PSDocument doc) throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "copyDocument - " + doc.documentID );

        storeDocumentModel(doc);
    }


    @Override
    public void copyPage(PSPage page ) throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "copyPage - " + page.pageID );

        storePageModel(page);
    }

    /**
     * Both streams are closed in finally, so the caller's srcInputStream is consumed and closed
     * here even if the copy fails.
     */
    @Override
    public void copyPageImage(int pageId, InputStream srcInputStream ) throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "copyPageImage - " + pageId );

        File destFile = getPageImageFile(pageId);
        FileOutputStream destOutputStream = null;
        try {

            destOutputStream = new FileOutputStream(destFile);
            IOUtils.copy( srcInputStream, destOutputStream );

        } finally {
            IOUtils.closeQuietly(srcInputStream);
            IOUtils.closeQuietly(destOutputStream);
        }
    }

    /**
     * File.delete returns false when the file is absent. The result is not checked, so deleting an
     * unknown id does nothing and does not throw.
     */
    @Override
    public void deleteFolder(int folderId) throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "deleteFolder - " + folderId );

        File folderModelFile = getFolderModelFile(folderId);
        folderModelFile.delete();
    }

    @Override
    public void deleteDocument(int docId) throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "deleteDocument - " + docId );

        File docModelFile = getDocumentModelFile(docId);
        docModelFile.delete();
    }

    /**
     * Deletes the model and the image separately, so a page that has only one of the two is still
     * cleared.
     */
    @Override
    public void deletePage(int pageId) throws Exception
    {
        PSGlobal.PSLog( LOGGING_TAG + "deletePage - " + pageId );

        File pageModelFile = getPageModelFile(pageId);
        pageModelFile.delete();

        File pageImageFile = getPageImageFile(pageId);
        pageImageFile.delete();
    }

}
