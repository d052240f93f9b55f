/*
 * Keeps the user's settings as public fields of a lazily created singleton and moves them to and
 * from one private SharedPreferences file. sharedInstance() builds the object and runs load(),
 * which reads every key through typed helpers. These fall back to fresh-install defaults on a
 * missing key, a value of another type or an unknown enum name. save() writes all fields in one
 * apply(). Code that changes a field must call save() to keep it, and because the settings screen
 * writes the same file directly, reload() must run before its changes show in the fields.
 */
package com.elvotia.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvotia.app.model.PSLauncher;
import com.elvotia.app.util.FileUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's settings, one public field each, kept in the SharedPreferences file "settings_prefs".
 *
 * The keys the settings screen (SettingsActivity, framework preferences over the same file) reads
 * keep its types: String for list / text preferences (image quality is the PSImageQuality ordinal
 * as a string), boolean for check boxes. That screen writes the file itself and copies the values
 * into these fields; everything else changes a field and calls save(), which writes every field.
 * Enums are stored by constant name.
 */
public class PSSettings {

    /**
     * SettingsActivity and this class must open the file under this same name, or each side reads
     * and writes a separate file.
     */
    public static final String PREFS_NAME = "settings_prefs";

    // Keys shared with SettingsActivity / res/xml/preferences.xml.
    public static final String KEY_PS_SETTINGS_USE_IN_APP_CAMERA = "KEY_PS_SETTINGS_USE_IN_APP_CAMERA";
    public static final String KEY_PS_SETTINGS_IMAGE_QUALITY = "KEY_PS_SETTINGS_IMAGE_QUALITY";
    public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME";
    public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE";
    public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME";
    public static final String KEY_PS_SETTINGS_EMAIL_TO = "KEY_PS_SETTINGS_EMAIL_TO";
    public static final String KEY_PS_SETTINGS_EMAIL_SUBJECT = "KEY_PS_SETTINGS_EMAIL_SUBJECT";
    public static final String KEY_PS_SETTINGS_OCR_LANGUAGE = "KEY_PS_SETTINGS_OCR_LANGUAGE";
    public static final String KEY_PS_SETTINGS_AUTO_SYNC_ENABLED = "KEY_PS_SETTINGS_AUTO_SYNC_ENABLED";
    public static final String KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY = "KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY";
    public static final String KEY_PS_SETTINGS_DATA_USAGE_WARNING = "KEY_PS_SETTINGS_DATA_USAGE_WARNING";

    // Keys of settings with no preference on the settings screen.
    public static final String KEY_PS_SETTINGS_DEFAULT_STORAGE_PATH = "KEY_PS_SETTINGS_DEFAULT_STORAGE_PATH";
    public static final String KEY_PS_SETTINGS_EMAIL_CC = "KEY_PS_SETTINGS_EMAIL_CC";
    public static final String KEY_PS_SETTINGS_EMAIL_BCC = "KEY_PS_SETTINGS_EMAIL_BCC";
    public static final String KEY_PS_SETTINGS_IS_PRO = "KEY_PS_SETTINGS_IS_PRO";
    public static final String KEY_PS_SETTINGS_BUG_COUNT = "KEY_PS_SETTINGS_BUG_COUNT";
    public static final String KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID = "KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID";
    public static final String KEY_PS_SETTINGS_DEFAULT_SHARE_FILE_TYPE = "KEY_PS_SETTINGS_DEFAULT_SHARE_FILE_TYPE";
    public static final String KEY_PS_SETTINGS_DEFAULT_SHARE_FILE_SIZE = "KEY_PS_SETTINGS_DEFAULT_SHARE_FILE_SIZE";
    public static final String KEY_PS_SETTINGS_OVERWRITE_EXISTING_FILE = "KEY_PS_SETTINGS_OVERWRITE_EXISTING_FILE";
    public static final String KEY_PS_SETTINGS_PATH_FOR_SAVE_TO_STORAGE_FOLDER = "KEY_PS_SETTINGS_PATH_FOR_SAVE_TO_STORAGE_FOLDER";
    public static final String KEY_PS_SETTINGS_RECENT_SHARE_APPS = "KEY_PS_SETTINGS_RECENT_SHARE_APPS";
    public static final String KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT = "KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT";
    public static final String KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE = "KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE";
    public static final String KEY_PS_SETTINGS_DEFAULT_COLOR_MODE = "KEY_PS_SETTINGS_DEFAULT_COLOR_MODE";
    public static final String KEY_PS_SETTINGS_DEFAULT_BATCH_CROP = "KEY_PS_SETTINGS_DEFAULT_BATCH_CROP";
    public static final String KEY_PS_SETTINGS_DEFAULT_BATCH_FILTER = "KEY_PS_SETTINGS_DEFAULT_BATCH_FILTER";
    public static final String KEY_PS_SETTINGS_CAMERA_PICTURE_RES_WIDTH = "KEY_PS_SETTINGS_CAMERA_PICTURE_RES_WIDTH";
    public static final String KEY_PS_SETTINGS_CAMERA_PICTURE_RES_HEIGHT = "KEY_PS_SETTINGS_CAMERA_PICTURE_RES_HEIGHT";
    public static final String KEY_PS_SETTINGS_SHOW_PATH = "KEY_PS_SETTINGS_SHOW_PATH";
    public static final String KEY_PS_SETTINGS_DOCUMENT_SORT_BY = "KEY_PS_SETTINGS_DOCUMENT_SORT_BY";
    public static final String KEY_PS_SETTINGS_DOCUMENT_GRID_VIEW = "KEY_PS_SETTINGS_DOCUMENT_GRID_VIEW";
    public static final String KEY_PS_SETTINGS_SCOPED_STORAGE_MIGRATE_RUN = "KEY_PS_SETTINGS_SCOPED_STORAGE_MIGRATE_RUN";
    public static final String KEY_PS_SETTINGS_INSTALL_DATE = "KEY_PS_SETTINGS_INSTALL_DATE";
    public static final String KEY_PS_SETTINGS_CLOUD_POPUP_SHOWN = "KEY_PS_SETTINGS_CLOUD_POPUP_SHOWN";

    /**
     * Id of the A4 row seeded by DBHelper.
     */
    public static final int DEFAULT_PDF_PAPER_SIZE_ID = 5;

    /**
     * JPEG qualities returned by getImageQualityValue for the high and medium image-quality
     * settings.
     */
    public static final int IMAGE_QUALITY_HIGH_JPEG = 90;
    public static final int IMAGE_QUALITY_MEDIUM_JPEG = 70;

    /**
     * Read and set only inside the synchronized sharedInstance(); stays null until the first call.
     */
    private static PSSettings sharedInstance;

    /**
     * Created and loaded from "settings_prefs" on the first call.
     */
    public static synchronized PSSettings sharedInstance() {
        // load() runs under the same class lock, so another thread calling sharedInstance() waits
        // and never receives an instance whose fields are still the bare defaults.
        if (sharedInstance == null) {
            sharedInstance = new PSSettings();
            sharedInstance.load();
        }
        return sharedInstance;
    }

    /***************************************************************************
     * Fields (defaults are the values of a fresh install)
     ***************************************************************************/

    // Settings screen
    public boolean useInAppCamera = true;
    /** PSImageQuality ordinal as a string; may be null (then High). */
    public String imageQuality = String.valueOf(PSGlobal.PSImageQuality.kImageQualityHigh.ordinal());
    /** "" = the localized DEFAULT_NEW_DOCUMENT_NAME. */
    public String defaultDocumentName = "";
    /** SimpleDateFormat pattern parts; "" = none. */
    public String defaultDocumentNameDate = "yyyy-MM-dd";
    public String defaultDocumentNameTime = "HH.mm";
    /** ";"-separated addresses. */
    public String emailTo = "";
    public String emailSubject = "";
    /** A code of R.array.latinlangcode. */
    public String ocrLanguage = "eng";
    public boolean autoSyncEnabled = false;
    public boolean autoSyncWifiOnly = true;
    public boolean dataUsageWarning = true;

    // Elsewhere
    public String defaultStoragePath;
    public String emailCc = "";
    public String emailBcc = "";
    public boolean isPro = false;
    public int bugCount = 0;
    public int defaultPDFpaperSizeID = DEFAULT_PDF_PAPER_SIZE_ID;
    /**
     * Enum fields are stored under their constant names by save() through nameOf and read back by
     * getEnum, so renaming a constant resets that setting to its default.
     */
    public PSGlobal.PSShareFileType defaultShareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
    public PSGlobal.PSShareFileSize defaultShareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
    public boolean overwriteExistingFile = false;
    public String pathForSaveToStorageFolder = "";
    /** Share targets, most recent last. */
    public List<PSLauncher> recentShareApps = new ArrayList<>();
    public boolean enhanceInAutoProcessDocument = true;
    public PSGlobal.PSEnhanceType defaultDocumentEnhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1;
    public PSGlobal.PSColorType defaultColorMode = PSGlobal.PSColorType.kPSColorTypeColor;
    public boolean defaultBatchCrop = true;
    /** Never Undefined: the batch dialog selects ordinal() - 1. */
    public PSGlobal.PSEnhanceType defaultBatchFilter = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1;
    /** 0 x 0 = none chosen yet (the camera then takes its largest size). */
    public int selectCustomCameraPictureResWidth = 0;
    public int selectCustomCameraPictureResHeight = 0;
    public boolean showPath = true;
    public PSGlobal.PSDocumentSortBy documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC;
    /** Library shown as a grid (true) or a list (false). */
    public boolean documentGridView = true;
    public boolean scopedStorageMigrateRun = false;
    /** Date of the first start; null only before the first load. */
    public Date installDate;
    /** The library has offered cloud sync once (CloudPopupPagerFragment). */
    public boolean cloudPopupShown = false;

    /**
     * Used by save() to write recentShareApps and by getLauncherList to read it back.
     */
    private final Gson gson = new Gson();

    /**
     * Private, so instances come only from sharedInstance() and the bare default copy that load()
     * builds for fallback values.
     */
    private PSSettings() {
    }

    /***************************************************************************
     * Accessors
     ***************************************************************************/

    public boolean isProVersion() {
        return isPro;
    }

    /**
     * Whether folder pickers show the whole folder path as their title.
     */
    public boolean showpath() {
        return showPath;
    }

    public PSGlobal.PSImageQuality getImageQuality() {
        PSGlobal.PSImageQuality[] values = PSGlobal.PSImageQuality.values();
        try {
            // Example: "1" returns the constant with ordinal 1, while an out-of-range number, a
            // non-number or null falls through to High.
            int ordinal = Integer.parseInt(imageQuality);
            if (ordinal >= 0 && ordinal < values.length) {
                return values[ordinal];
            }
        } catch (Exception e) {
            // null or not a number: the default below
        }
        return PSGlobal.PSImageQuality.kImageQualityHigh;
    }

    /**
     * JPEG quality (0..100) for result images.
     */
    public int getImageQualityValue() {
        // Every value except Medium, including High, gives 90.
        switch (getImageQuality()) {
            case kImageQualityMedium:
                return IMAGE_QUALITY_MEDIUM_JPEG;
            case kImageQualityHigh:
            default:
                return IMAGE_QUALITY_HIGH_JPEG;
        }
    }

    /***************************************************************************
     * Load & save
     ***************************************************************************/

    private static SharedPreferences prefs() {
        Context context = PSApplication.getAppContext();
        // getAppContext() may return null, for example before the application object is set up; a
        // null result here makes load and save do nothing beyond their own fallbacks.
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    /**
     * Reads every field from "settings_prefs"; a missing or unreadable key keeps the default. On the
     * first start the install date is set and everything is written once, so the settings screen
     * finds every key with its value.
     */
    public synchronized void load() {
        // Every read falls back to the fresh-install default, not to the value in memory.
        PSSettings d = new PSSettings();
        // The default copy holds only initializer values: its constructor does no loading, so it
        // never touches the file.
        SharedPreferences p = prefs();
        if (p == null) {
            // With no preferences available, the path becomes "" instead of the FileUtil path, and
            // installDate keeps whatever it held.
            if (defaultStoragePath == null) {
                defaultStoragePath = "";
            }
            return;
        }

        useInAppCamera = getBoolean(p, KEY_PS_SETTINGS_USE_IN_APP_CAMERA, d.useInAppCamera);
        imageQuality = getString(p, KEY_PS_SETTINGS_IMAGE_QUALITY, d.imageQuality);
        defaultDocumentName = getString(p, KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME, d.defaultDocumentName);
        defaultDocumentNameDate = getString(p, KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE, d.defaultDocumentNameDate);
        defaultDocumentNameTime = getString(p, KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME, d.defaultDocumentNameTime);
        emailTo = getString(p, KEY_PS_SETTINGS_EMAIL_TO, d.emailTo);
        emailSubject = getString(p, KEY_PS_SETTINGS_EMAIL_SUBJECT, d.emailSubject);
        ocrLanguage = getString(p, KEY_PS_SETTINGS_OCR_LANGUAGE, d.ocrLanguage);
        autoSyncEnabled = getBoolean(p, KEY_PS_SETTINGS_AUTO_SYNC_ENABLED, d.autoSyncEnabled);
        autoSyncWifiOnly = getBoolean(p, KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY, d.autoSyncWifiOnly);
        dataUsageWarning = getBoolean(p, KEY_PS_SETTINGS_DATA_USAGE_WARNING, d.dataUsageWarning);

        defaultStoragePath = getString(p, KEY_PS_SETTINGS_DEFAULT_STORAGE_PATH, d.defaultStoragePath);
        // A missing or empty stored path is replaced by the FileUtil path on every load; that
        // value reaches the file on the next save().
        if (defaultStoragePath == null || defaultStoragePath.isEmpty()) {
            defaultStoragePath = FileUtil.defaultAppStoragePath();
        }
        emailCc = getString(p, KEY_PS_SETTINGS_EMAIL_CC, d.emailCc);
        emailBcc = getString(p, KEY_PS_SETTINGS_EMAIL_BCC, d.emailBcc);
        isPro = getBoolean(p, KEY_PS_SETTINGS_IS_PRO, d.isPro);
        bugCount = getInt(p, KEY_PS_SETTINGS_BUG_COUNT, d.bugCount);
        defaultPDFpaperSizeID = getInt(p, KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID, d.defaultPDFpaperSizeID);
        defaultShareFileType = getEnum(p, KEY_PS_SETTINGS_DEFAULT_SHARE_FILE_TYPE, PSGlobal.PSShareFileType.class, d.defaultShareFileType);
        defaultShareFileSize = getEnum(p, KEY_PS_SETTINGS_DEFAULT_SHARE_FILE_SIZE, PSGlobal.PSShareFileSize.class, d.defaultShareFileSize);
        overwriteExistingFile = getBoolean(p, KEY_PS_SETTINGS_OVERWRITE_EXISTING_FILE, d.overwriteExistingFile);
        pathForSaveToStorageFolder = getString(p, KEY_PS_SETTINGS_PATH_FOR_SAVE_TO_STORAGE_FOLDER, d.pathForSaveToStorageFolder);
        // No default is passed: a missing or unreadable value always gives a new empty list.
        recentShareApps = getLauncherList(p, KEY_PS_SETTINGS_RECENT_SHARE_APPS);
        enhanceInAutoProcessDocument = getBoolean(p, KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT, d.enhanceInAutoProcessDocument);
        defaultDocumentEnhanceType = getEnum(p, KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE, PSGlobal.PSEnhanceType.class, d.defaultDocumentEnhanceType);
        defaultColorMode = getEnum(p, KEY_PS_SETTINGS_DEFAULT_COLOR_MODE, PSGlobal.PSColorType.class, d.defaultColorMode);
        defaultBatchCrop = getBoolean(p, KEY_PS_SETTINGS_DEFAULT_BATCH_CROP, d.defaultBatchCrop);
        defaultBatchFilter = getEnum(p, KEY_PS_SETTINGS_DEFAULT_BATCH_FILTER, PSGlobal.PSEnhanceType.class, d.defaultBatchFilter);
        // A stored Undefined is replaced so the field keeps its rule of never being Undefined.
        if (defaultBatchFilter == PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined) {
            defaultBatchFilter = PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1;
        }
        selectCustomCameraPictureResWidth = getInt(p, KEY_PS_SETTINGS_CAMERA_PICTURE_RES_WIDTH, d.selectCustomCameraPictureResWidth);
        selectCustomCameraPictureResHeight = getInt(p, KEY_PS_SETTINGS_CAMERA_PICTURE_RES_HEIGHT, d.selectCustomCameraPictureResHeight);
        showPath = getBoolean(p, KEY_PS_SETTINGS_SHOW_PATH, d.showPath);
        documentSortBy = getEnum(p, KEY_PS_SETTINGS_DOCUMENT_SORT_BY, PSGlobal.PSDocumentSortBy.class, d.documentSortBy);
        documentGridView = getBoolean(p, KEY_PS_SETTINGS_DOCUMENT_GRID_VIEW, d.documentGridView);
        scopedStorageMigrateRun = getBoolean(p, KEY_PS_SETTINGS_SCOPED_STORAGE_MIGRATE_RUN, d.scopedStorageMigrateRun);
        cloudPopupShown = getBoolean(p, KEY_PS_SETTINGS_CLOUD_POPUP_SHOWN, d.cloudPopupShown);

        // A missing key, or a stored value of 0 or less, counts as the first start.
        long installMillis = getLong(p, KEY_PS_SETTINGS_INSTALL_DATE, 0L);
        if (installMillis > 0) {
            installDate = new Date(installMillis);
        } else {
            installDate = new Date();
            // save() synchronizes on this same object, and the lock is already held here, so the
            // call re-enters without blocking.
            save();
        }
    }

    /**
     * Re-reads the file, e.g. after the settings screen changed it.
     */
    public void reload() {
        // Not synchronized itself; load() takes the lock, so a concurrent save() either comes
        // before or after the whole read.
        load();
    }

    /**
     * Writes every field to "settings_prefs".
     */
    public synchronized void save() {
        SharedPreferences p = prefs();
        // Without preferences nothing is written, and changed fields live only in memory until a
        // later save() succeeds.
        if (p == null) {
            return;
        }
        SharedPreferences.Editor e = p.edit();

        e.putBoolean(KEY_PS_SETTINGS_USE_IN_APP_CAMERA, useInAppCamera);
        e.putString(KEY_PS_SETTINGS_IMAGE_QUALITY, imageQuality);
        e.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME, defaultDocumentName);
        e.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE, defaultDocumentNameDate);
        e.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME, defaultDocumentNameTime);
        e.putString(KEY_PS_SETTINGS_EMAIL_TO, emailTo);
        e.putString(KEY_PS_SETTINGS_EMAIL_SUBJECT, emailSubject);
        e.putString(KEY_PS_SETTINGS_OCR_LANGUAGE, ocrLanguage);
        e.putBoolean(KEY_PS_SETTINGS_AUTO_SYNC_ENABLED, autoSyncEnabled);
        e.putBoolean(KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY, autoSyncWifiOnly);
        e.putBoolean(KEY_PS_SETTINGS_DATA_USAGE_WARNING, dataUsageWarning);

        // By the SharedPreferences contract, a null String value (for example nameOf of a null
        // enum) removes the key, so the next load falls back to the default.
        e.putString(KEY_PS_SETTINGS_DEFAULT_STORAGE_PATH, defaultStoragePath);
        e.putString(KEY_PS_SETTINGS_EMAIL_CC, emailCc);
        e.putString(KEY_PS_SETTINGS_EMAIL_BCC, emailBcc);
        e.putBoolean(KEY_PS_SETTINGS_IS_PRO, isPro);
        e.putInt(KEY_PS_SETTINGS_BUG_COUNT, bugCount);
        e.putInt(KEY_PS_SETTINGS_DEFAULT_PDF_PAPER_SIZE_ID, defaultPDFpaperSizeID);
        e.putString(KEY_PS_SETTINGS_DEFAULT_SHARE_FILE_TYPE, nameOf(defaultShareFileType));
        e.putString(KEY_PS_SETTINGS_DEFAULT_SHARE_FILE_SIZE, nameOf(defaultShareFileSize));
        e.putBoolean(KEY_PS_SETTINGS_OVERWRITE_EXISTING_FILE, overwriteExistingFile);
        e.putString(KEY_PS_SETTINGS_PATH_FOR_SAVE_TO_STORAGE_FOLDER, pathForSaveToStorageFolder);
        // A null list is written as an empty JSON array, so the key always holds parseable JSON.
        e.putString(KEY_PS_SETTINGS_RECENT_SHARE_APPS,
                gson.toJson(recentShareApps != null ? recentShareApps : new ArrayList<PSLauncher>()));
        e.putBoolean(KEY_PS_SETTINGS_ENHANCE_IN_AUTO_PROCESS_DOCUMENT, enhanceInAutoProcessDocument);
        e.putString(KEY_PS_SETTINGS_DEFAULT_DOCUMENT_ENHANCE_TYPE, nameOf(defaultDocumentEnhanceType));
        e.putString(KEY_PS_SETTINGS_DEFAULT_COLOR_MODE, nameOf(defaultColorMode));
        e.putBoolean(KEY_PS_SETTINGS_DEFAULT_BATCH_CROP, defaultBatchCrop);
        e.putString(KEY_PS_SETTINGS_DEFAULT_BATCH_FILTER, nameOf(defaultBatchFilter));
        e.putInt(KEY_PS_SETTINGS_CAMERA_PICTURE_RES_WIDTH, selectCustomCameraPictureResWidth);
        e.putInt(KEY_PS_SETTINGS_CAMERA_PICTURE_RES_HEIGHT, selectCustomCameraPictureResHeight);
        e.putBoolean(KEY_PS_SETTINGS_SHOW_PATH, showPath);
        e.putString(KEY_PS_SETTINGS_DOCUMENT_SORT_BY, nameOf(documentSortBy));
        e.putBoolean(KEY_PS_SETTINGS_DOCUMENT_GRID_VIEW, documentGridView);
        e.putBoolean(KEY_PS_SETTINGS_SCOPED_STORAGE_MIGRATE_RUN, scopedStorageMigrateRun);
        // A null installDate leaves whatever value the file already holds untouched.
        if (installDate != null) {
            e.putLong(KEY_PS_SETTINGS_INSTALL_DATE, installDate.getTime());
        }
        e.putBoolean(KEY_PS_SETTINGS_CLOUD_POPUP_SHOWN, cloudPopupShown);

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // with no result or failure reported here.
        e.apply();
    }

    /***************************************************************************
     * Typed reads that keep the default on a missing key or a value of another type
     ***************************************************************************/

    private static String nameOf(Enum<?> value) {
        return value != null ? value.name() : null;
    }

    private static boolean getBoolean(SharedPreferences p, String key, boolean def) {
        try {
            // A ClassCastException comes from a key holding another type, for example a String
            // written by the settings screen where an int or boolean is read.
            return p.getBoolean(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    private static int getInt(SharedPreferences p, String key, int def) {
        try {
            return p.getInt(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    private static long getLong(SharedPreferences p, String key, long def) {
        try {
            return p.getLong(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    private static String getString(SharedPreferences p, String key, String def) {
        try {
            return p.getString(key, def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    private static <T extends Enum<T>> T getEnum(SharedPreferences p, String key, Class<T> type, T def) {
        // A null default lets a missing key and a stored value of another type both reach def
        // below.
        String name = getString(p, key, null);
        if (name == null) {
            return def;
        }
        try {
            // valueOf is case-sensitive and exact, so an unknown or renamed constant name gives
            // def.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    private List<PSLauncher> getLauncherList(SharedPreferences p, String key) {
        String json = getString(p, key, null);
        if (json != null) {
            try {
                // The anonymous TypeToken keeps the generic list type that erasure would lose. Any
                // parse failure, or a null result, ends in the empty list below.
                List<PSLauncher> list = gson.fromJson(json, new TypeToken<ArrayList<PSLauncher>>() {
                }.getType());
                if (list != null) {
                    return list;
                }
            } catch (Exception e) {
                // unreadable: start empty
            }
        }
        return new ArrayList<>();
    }
}
