/*
 * Manages the app's on-disk layout under one root directory: working folders, scratch image files,
 * a .nomedia marker, the DBService database and a .version file that records the storage format.
 * The constructor only resolves paths. connect creates the folders and marker, opens the database
 * and reads the version. It must run before needUpdate or updateStorageToCurrentVersion, which
 * dereference the loaded version. defaultStorage builds one connected process-wide instance. An
 * upgrade compares the stored versionCode with CURRENT_VERSION and migrates under a database
 * backup; static helpers return public save folders.
 */
package com.elvotia.app.backend;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSSettings;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class PSStorage {
    /**
     * volatile so the double-checked locking in defaultStorage never hands out a reference before
     * the constructor's writes are visible.
     */
    private static volatile PSStorage defaultStorage;
    private static String DATABASE_NAME = "app.db";
    /**
     * Version passed to DBService, separate from the storage format number kept in the .version
     * file.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Storage format this code expects, compared with the versionCode read from .version.
     */
    public int CURRENT_VERSION = 1;
    private File originalImageDir = null;
    private File shareDir = null;
    private File pdfConvertDir = null;
    private File nomedia = null;
    private File backup_crop_file = null;
    private File backup_result_file = null;
    private File temp_compress_jpeg_file = null;
    private File storage_version = null;
    private File temp_sync_jpg_file = null;
    private File appStorageDir;
    private DBService _dbService;
    private PSStorageVersion version;

    /**
     * Only builds File objects; nothing is created on disk until connect runs.
     */
    public PSStorage(File appStorageDir) {
        this.appStorageDir = appStorageDir;

        this.originalImageDir = new File(this.appStorageDir, ".original");
        this.shareDir = new File(this.appStorageDir, "share");
        this.pdfConvertDir = new File(this.appStorageDir, "pdf-convert");
        this.nomedia = new File(this.appStorageDir, ".nomedia");
        this.backup_crop_file = new File(this.appStorageDir, ".backup_crop.jpg");
        this.backup_result_file = new File(this.appStorageDir, ".backup_result.jpg");
        this.temp_compress_jpeg_file = new File(this.appStorageDir, ".compress_jpeg.jpg");
        this.storage_version = new File(this.appStorageDir, ".version");
        this.temp_sync_jpg_file = new File(this.appStorageDir, ".temp_sync.jpg");
    }

    public DBService dbService() {
        return _dbService;
    }

    /**
     * True once connect has opened the database.
     */
    public boolean isConnect() {
        return _dbService != null;
    }

    /**
     * Safe to repeat for existing folders, since each one is created only when missing. A call
     * opens a new DBService and rereads the version.
     */
    public void connect() {
        if (!originalImageDir.exists()) {
            originalImageDir.mkdirs();
        }

        if (!shareDir.exists()) {
            shareDir.mkdirs();
        }

        if (!pdfConvertDir.exists()) {
            pdfConvertDir.mkdirs();
        }

        // An empty .nomedia file makes Android's media scanner skip this directory, keeping scan
        // images out of the gallery. A creation failure is printed and connect carries on.
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        _dbService = new DBService(PSApplication.getAppContext(), appStorageDir.getAbsolutePath(), DATABASE_NAME, DATABASE_VERSION);
        readStorageVersion();
    }

    /**
     * The storage path from settings is checked. If it is not writable, the default app path is
     * used instead, and settings are saved.
     */
    public static PSStorage defaultStorage() {
        if (defaultStorage == null) {
            synchronized (PSStorage.class) {
                if (defaultStorage == null) {
                    String defaultStoragePath = PSSettings.sharedInstance().defaultStoragePath;
                    File file = new File(defaultStoragePath);
                    if (!file.canWrite()) {
                        defaultStoragePath = FileUtil.defaultAppStoragePath();
                        file = new File(defaultStoragePath);
                        PSSettings.sharedInstance().save();
                    }

                    if (!file.exists()) {
                        // mkdir creates only the last path component, so this depends on the
                        // parent already existing.
                        file.mkdir();
                    }

                    File externalPath = PSApplication.getAppContext().getExternalFilesDir(null);
                    Log.d("App-Storage", externalPath.getAbsolutePath());

                    // connected before it is published, so no other thread sees it without its database
                    PSStorage storage = new PSStorage(externalPath);
                    storage.connect();
                    defaultStorage = storage;
                }
            }
        }
        return defaultStorage;
    }


    public File getAppStorageDir() {
        return appStorageDir;
    }

    public File getOriginalImageDir() {
        return originalImageDir;
    }

    public File getShareDir() {
        return shareDir;
    }

    public File getPdfConvertDir() {
        return pdfConvertDir;
    }

    public File getBackup_crop_file() {
        return backup_crop_file;
    }

    public File getBackup_result_file() {
        return backup_result_file;
    }

    public File getTemp_compress_jpeg_file() {
        return temp_compress_jpeg_file;
    }

    public File getTemp_sync_jpeg_file() {
        return temp_sync_jpg_file;
    }

    public PSStorageVersion getStorageVersion() {
        return version;
    }

    /**
     * Example: a missing .version file gives versionCode 0, and 0 < 1 reports true.
     */
    public boolean needUpdate() {
        return this.version.versionCode < CURRENT_VERSION;
    }

    /**
     * Only the 0 to 1 step exists. A stored version between 0 and CURRENT_VERSION other than 0
     * would pass the first check and change nothing.
     */
    public void updateStorageToCurrentVersion() throws PSException {
        if (this.version.versionCode < CURRENT_VERSION) {
            //update storage to this current version (CURRENT_VERSION)
            if (this.version.versionCode == 0) {
                this.updateFrom0_1();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of file, and overwrites dst. The
     * nested finally blocks close the input even when opening the output fails.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * databaseFile is the live database and backupFile its "app.db.bak" copy, taken before the
     * document and page ids are renumbered. On a failure after the copy is complete, the copy is
     * put back; a failed copy leaves the live database alone. The error is rethrown as PSException.
     */
    private void updateFrom0_1() throws PSException {
        File databaseFile = new File(appStorageDir, DATABASE_NAME);
        File backupFile = new File(appStorageDir, DATABASE_NAME + ".bak");
        boolean backedUp = false;

        try {
            // From API 26 the commons-io copy is used; older releases use the manual copyFile
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                FileUtils.copyFile(databaseFile, backupFile);
            } else {
                copyFile(databaseFile, backupFile);
            }
            backedUp = true;

            // Document ids are renumbered before page ids, each from the id list selected just
            // before its update.
            List<Integer> intDocId = dbService().selectAllDocumentIdsForImprovePrimaryKey();
            dbService().updatePSDocumentIds(intDocId);
            List<Integer> intPageId = dbService().selectAllPageIdsToImprovePrimaryKey();
            dbService().updatePSPageIds(intPageId);


            // The new version is recorded only after both renumberings succeed, so a failure
            // leaves .version at 0 and the upgrade is tried again. writeStorageVersion prints its
            // own errors, so a failed write does not reach the catch block below.
            this.version.versionCode = 1;
            writeStorageVersion();
            // Reached only on success. After a failure the .bak file stays on disk.
            backupFile.delete();
        } catch (Exception e) {
            try {
                if (backedUp) {
                    // The database helper is closed before the backup is copied over the live
                    // file, so no open connection keeps writing to it.
                    _dbService.getDbHelper().close();
                    FileUtils.copyFile(backupFile, databaseFile);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            throw new PSException(e);
        }
    }

    /**
     * A missing, empty or malformed .version file falls back to a new PSStorageVersion whose
     * versionCode is 0, so needUpdate reports true.
     */
    private void readStorageVersion() {
        Reader jsonReader = null;
        try {
            Gson gson = new Gson();

            jsonReader = new InputStreamReader(new FileInputStream(storage_version));
            // Gson returns null for empty input, which is why the null check follows.
            version = gson.fromJson(jsonReader, PSStorageVersion.class);
            if (version == null) {
                version = new PSStorageVersion();
            }

        } catch (Exception e) {
            e.printStackTrace();
            version = new PSStorageVersion();
        } finally {
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the whole file with Gson's JSON for the version, for example {"versionCode":1}.
     * Nothing is written while version is null, and failures are only printed.
     */
    private void writeStorageVersion() {
        FileOutputStream fileOutputStream = null;
        try {
            if (version != null) {

                Gson gson = new Gson();
                String json = gson.toJson(version);

                fileOutputStream = new FileOutputStream(storage_version);
                fileOutputStream.write(json.getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public Documents/Elvotia, created on demand. A failed mkdirs still returns the path.
     */
    public static File getSaveToStorageDirectory() {
        File saveToDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Elvotia");
        if (!saveToDir.exists()) {
            saveToDir.mkdirs();
        }
        return saveToDir;
    }

    /**
     * Public Pictures/Elvotia, created on demand. The path is returned even if mkdirs fails.
     */
    public static File getSaveToGalleryDirectory() {
        File saveToDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Elvotia");
        if (!saveToDir.exists()) {
            saveToDir.mkdirs();
        }
        return saveToDir;
    }

    /**
     * Gson fills versionCode from the JSON key of the same name. An absent key such as {} leaves
     * it at 0, which counts as an unversioned storage.
     */
    public static class PSStorageVersion {
        int versionCode;
    }
}
