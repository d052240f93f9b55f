/*
 * Keeps one lazily created, app-wide manager that opens a PSStorage at a directory and records
 * that directory in PSSettings. initializeDefault picks a path (the saved setting, else an
 * "Elvotia" folder on mounted external storage, else one under the app's files directory), then
 * initializeStorage connects to it and persists it; currentStorage retries from the saved path
 * when nothing is open.
 */
package com.elvotia.app.backend;

import android.os.Environment;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSSettings;

import java.io.File;

public class PSStorageManager {
    private static PSStorageManager _sharedInstance = null;
    public static PSStorageManager getSharedInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new PSStorageManager();
        }

        return _sharedInstance;
    }

    private PSStorageManager() {

    }

    /**
     * Set only after a successful connect; read by currentStorage and isConnectedToStorage.
     */
    private PSStorage _currentStorage = null;

    public void initializeDefault() throws PSStorageException {
        if (_currentStorage == null) {
            String storagePath = PSSettings.sharedInstance().defaultStoragePath;

            if (storagePath == null) {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    File defaultStorageDir = new File(Environment.getExternalStorageDirectory(), "Elvotia");
                    storagePath = defaultStorageDir.getAbsolutePath();
                }
                else {
                    File defaultStorageDir = new File(PSApplication.getAppContext().getFilesDir(), "Elvotia");
                    storagePath = defaultStorageDir.getAbsolutePath();
                }
                File defaultStorageDir = new File(storagePath);
                // mkdir creates only the final folder, so its parent must already exist.
                defaultStorageDir.mkdir();

            }

            File defaultStorageDir = new File(storagePath);
            this.initializeStorage(defaultStorageDir);
        }
    }

    public void initializeStorage(File saveLocation) throws PSStorageException {
        // Assigned only after connect returns, so a throwing connect keeps the previous storage
        // and leaves the saved path unchanged.
        PSStorage temp = new PSStorage(saveLocation);
        temp.connect();
        _currentStorage = temp;

        PSSettings.sharedInstance().defaultStoragePath = saveLocation.getAbsolutePath();
        PSSettings.sharedInstance().save();
    }

    public PSStorage currentStorage() {
        if (_currentStorage == null) {
            try {
                String storagePath = PSSettings.sharedInstance().defaultStoragePath;
                // A null saved path makes the File constructor throw; the catch then leaves the
                // result null.
                this.initializeStorage(new File(storagePath));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return _currentStorage;
    }

    public boolean isConnectedToStorage() {
        return (_currentStorage != null);
    }
}
