/*
 * Keeps the last sync account as a JSON string in a private SharedPreferences file. The single
 * instance loads the value when it is first created and writes it straight back. Callers change
 * lastSyncAccount and then call save to persist it.
 */
package com.elvotia.app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvotia.app.PSApplication;

public class PSSyncPreference {
    /**
     * Volatile for the double-checked locking in sharedInstance.
     */
    private static volatile PSSyncPreference sharedInstance = null;
    private final String syncPreference = "sync_pref";
    private final String KEY_LAST_SYNC_ACCOUNT = "KEY_LAST_SYNC_ACCOUNT";


    public static PSSyncPreference sharedInstance() {
        if (sharedInstance == null) {
            synchronized (PSSyncPreference.class) {
                if (sharedInstance == null) {
                    sharedInstance = new PSSyncPreference();
                }
            }
        }

        return sharedInstance;
    }

    /**
     * Null means no account is stored.
     */
    public PSSyncAccount lastSyncAccount;

    private PSSyncPreference() {
        resetToDefault();
        load();
        // Writes the loaded value back, re-serialized by the current Gson; when nothing was
        // stored, this writes null, which removes the key.
        save();
    }

    private void resetToDefault() {
        this.lastSyncAccount = null;
    }

    private void load() {
        final Context context = PSApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(syncPreference, Context.MODE_PRIVATE);

        String jsonAccount = prefs.getString(KEY_LAST_SYNC_ACCOUNT, null);
        if(jsonAccount != null) {
            // Uses the same Gson that save writes with, so syncCloudType is read back from its
            // SerializedName string.
            this.lastSyncAccount = PSFileSyncUtil.getGsonSerialization().fromJson(jsonAccount, PSSyncAccount.class);
        } else {
            this.lastSyncAccount = null;
        }
    }

    public void save() {
        final Context context = PSApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(syncPreference, Context.MODE_PRIVATE);

        SharedPreferences.Editor prefsEditor = prefs.edit();

        if(this.lastSyncAccount != null) {
            prefsEditor.putString(KEY_LAST_SYNC_ACCOUNT, PSFileSyncUtil.getGsonSerialization().toJson(this.lastSyncAccount));
        } else {
            // SharedPreferences treats putString with null as removing the key, so getString in
            // load returns its null default.
            prefsEditor.putString(KEY_LAST_SYNC_ACCOUNT, null);
        }
        prefsEditor.commit();
    }
}
