/*
 * Holds the filename prefixes and extensions for sync files, and the kinds PSFileSyncUtil sorts
 * filenames into.
 */
package com.elvotia.app.sync;

public class PSSyncConstants {
    public static final String FOLDER_FILENAME_PREFIX = "elvotia_sync_folder_";
    public static final String DOC_FILENAME_PREFIX = "elvotia_sync_doc_";
    public static final String PAGE_FILENAME_PREFIX = "elvotia_sync_page_";
    /**
     * Same text as the page prefix; PSFileSyncUtil tells the two apart only by the jpg or json
     * extension.
     */
    public static final String IMAGE_FILENAME_PREFIX = "elvotia_sync_page_";
    public static final String JSON_FILENAME_EXT = "json";
    public static final String IMAGE_FILENAME_EXT = "jpg";

    public enum PSFileSyncType {
        FolderJSONModel,
        DocumentJSONModel,
        PageJSONModel,
        PageResultJPGImage,
        /**
         * Returned for empty names and for names that match no pattern.
         */
        NotAtAll
    }
}
