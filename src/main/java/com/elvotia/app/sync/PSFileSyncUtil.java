/*
 * Classifies sync filenames, extracts their numeric id, builds the Gson used for sync JSON, and
 * decides whether auto-sync may run on the current connection. A valid name is a PSSyncConstants
 * prefix, a ten-digit id beginning with 1, and an extension. PSSyncValidator accepts the same id
 * range.
 */
package com.elvotia.app.sync;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.StringUtil;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PSFileSyncUtil {

    /**
     * The whole name must match: the prefix, the digit 1, nine more digits, then the extension,
     * for example elvotia_sync_folder_1234567890.json.
     */
    public static Pattern folderFilenamePattern = Pattern.compile("^" + PSSyncConstants.FOLDER_FILENAME_PREFIX + "[1]\\d{9}\\.json");
    public static Pattern docFilenamePattern = Pattern.compile("^" + PSSyncConstants.DOC_FILENAME_PREFIX + "[1]\\d{9}\\.json");
    public static Pattern pageFilenamePattern = Pattern.compile("^" + PSSyncConstants.PAGE_FILENAME_PREFIX + "[1]\\d{9}\\.json");
    public static Pattern imageFilenamePattern = Pattern.compile("^" + PSSyncConstants.IMAGE_FILENAME_PREFIX + "[1]\\d{9}\\.jpg");

    private static DateLongFormatTypeAdapter dateLongFormatTypeAdapter = new DateLongFormatTypeAdapter();
    private static PSDocumentJsonSerializer documentJsonSerializer = new PSDocumentJsonSerializer();
    private static PSPageJsonSerializer pageJsonSerializer = new PSPageJsonSerializer();

    /**
     * Checked in a fixed order. Page JSON and image names share a prefix and differ only by
     * extension, so elvotia_sync_page_1234567890.jpg fails the page pattern and is classed as
     * PageResultJPGImage.
     */
    public static PSSyncConstants.PSFileSyncType getFileSyncType(String filename) {
        if(StringUtil.isEmpty(filename))
            return PSSyncConstants.PSFileSyncType.NotAtAll;

        Matcher folderMatch = folderFilenamePattern.matcher(filename);
        if(folderMatch.matches())
            return PSSyncConstants.PSFileSyncType.FolderJSONModel;

        Matcher docMatch = docFilenamePattern.matcher(filename);
        if(docMatch.matches())
            return PSSyncConstants.PSFileSyncType.DocumentJSONModel;

        Matcher pageMatch = pageFilenamePattern.matcher(filename);
        if(pageMatch.matches())
            return PSSyncConstants.PSFileSyncType.PageJSONModel;

        Matcher imageMatch = imageFilenamePattern.matcher(filename);
        if(imageMatch.matches())
            return PSSyncConstants.PSFileSyncType.PageResultJPGImage;

        return PSSyncConstants.PSFileSyncType.NotAtAll;
    }

    /**
     * Keeps only the digits, so elvotia_sync_doc_1234567890.json gives 1234567890, which fits in
     * an int. A null name, a name without digits, or a digit run too large for an int throws
     * inside the try and yields 0.
     */
    public static int getIdFromFilename(String filename) {
        int id = 0;

        try {
            id = Integer.parseInt(filename.replaceAll("\\D+",""));
        } catch(Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * A new Gson is built on each call, but the adapter instances it registers are shared static
     * fields.
     */
    public static Gson getGsonSerialization() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, dateLongFormatTypeAdapter);
        gsonBuilder.registerTypeAdapter(PSDocument.class, documentJsonSerializer);
        gsonBuilder.registerTypeAdapter(PSPage.class, pageJsonSerializer);

        return gsonBuilder.create();
    }

    public static boolean isMeetsSyncCriteria(boolean skipNetworkCheck) {
        if(skipNetworkCheck)
            return true;

        Context context = PSApplication.getAppContext();
        NetworkUtil.ConnectionStatus status = NetworkUtil.getConnectionType(context);
        // False only when the Wi-Fi-only setting is on and the connection is mobile. Every other
        // connection status allows sync.
        return !(PSSettings.sharedInstance().autoSyncWifiOnly && status == NetworkUtil.ConnectionStatus.TYPE_MOBILE);
    }
}
