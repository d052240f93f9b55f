/*
 * Describes the account last used for cloud sync, which PSSyncPreference stores as JSON.
 */
package com.elvotia.app.sync;

import com.google.gson.annotations.SerializedName;

public class PSSyncAccount {
    public String accountId;
    public String accountDisplayName;
    public String accountPhotoUrl;
    public SyncCloudType syncCloudType;

    /**
     * Gson writes and reads these constants as the strings 0, 1 and 2. Renaming or reordering the
     * constants keeps stored values readable, but changing a SerializedName does not.
     */
    public enum SyncCloudType {
        @SerializedName("0")
        GoogleDrive,
        @SerializedName("1")
        Dropbox,
        @SerializedName("2")
        LocalFile
    }
}
