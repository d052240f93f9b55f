package com.elvotia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvotia.app.util.ImageViewUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.VersionUtil;

import me.drakeet.support.toast.ToastCompat;

/**
 * App-wide constants, enums and small UI helpers (localized strings, toasts, error dialogs, the
 * thumbnail cache).
 *
 * Every enum here is stored by ordinal (database, parcels, settings) or by name (Gson, sync JSON),
 * so constants are only ever appended, never reordered or renamed.
 */
public class PSGlobal {

    private static final String LOG_TAG = "Elvotia";

    /**
     * Debug toasts (PSToastDebug) and verbose logging are shown only when this is on. Off in the
     * shipped app; a test or a developer build may switch it on.
     */
    public static boolean DEBUG = false;

    /**
     * The app's display name, used in the e-mail subject hint.
     */
    public static final String PS_APP_DISPLAY_NAME = "Elvotia";

    /**
     * Package names of e-mail clients. A share intent aimed at one of these gets the To / CC / BCC /
     * Subject from the settings (ExportUtil.checkForePrepareIntentForEmail).
     */
    public static final String[] EMAIL_APPS = {
            "com.google.android.gm",
            "com.google.android.gm.lite",
            "com.android.email",
            "com.google.android.email",
            "com.samsung.android.email.provider",
            "com.microsoft.office.outlook",
            "com.yahoo.mobile.client.android.mail",
            "com.fsck.k9",
            "com.easilydo.mail",
            "ch.protonmail.android",
            "me.bluemail.mail",
            "com.syntomo.email",
            "com.htc.android.mail",
            "com.lge.email",
            "com.sonymobile.email",
            "com.motorola.email",
            "ru.mail.mailapp",
            "com.tencent.androidqqmail",
            "com.netease.mail",
            "de.gmx.mobile.android.mail",
            "de.web.mobile.android.mail",
    };

    /**
     * Whiteboard / document detection (PSEstimateImageTask): minimum 0..255 channel levels for a
     * sampled pixel to count as paper-like (bright, near neutral) ...
     */
    public static final int WHITE_BOARD_MIN_RED = 140;
    public static final int WHITE_BOARD_MIN_GREEN = 140;
    public static final int WHITE_BOARD_MIN_BLUE = 130;

    /**
     * ... or as blue-toned paper (a white sheet under cool light, red <= green <= blue).
     */
    public static final int WHITE_BOARD_BLUE_TONE_MIN_RED = 100;
    public static final int WHITE_BOARD_BLUE_TONE_MIN_GREEN = 120;
    public static final int WHITE_BOARD_BLUE_TONE_MIN_BLUE = 140;

    /**
     * Icons shown on a page cell when the page has a note / OCR text. Loaded by
     * initResources(Context) from PSApplication.onCreate.
     */
    public static Drawable DRAWABLE_NOTE_DONE;
    public static Drawable DRAWABLE_OCR_DONE;

    /***************************************************************************
     * Enums
     ***************************************************************************/

    public enum PSDocumentSortBy {
        kPSDocumentSortByNameASC,
        kPSDocumentSortByNameDESC,
        kPSDocumentSortByDateCreateASC,
        kPSDocumentSortByDateCreateDESC,
        kPSDocumentSortByDateUpdateASC,
        kPSDocumentSortByDateUpdateDESC
    }

    /**
     * kStatusTrash must stay ordinal 1: the trash query hard-codes "i_status = 1".
     */
    public enum PSItemStatus {
        kStatusNormal,
        kStatusTrash
    }

    public enum PSTrashDocumentSortBy {
        kPSTrasdDocumentSortByDateDeleteASC,
        kPSTrasdDocumentSortByDateDeleteDESC
    }

    public enum PSDocumentPageContentMode {
        kPSDocumentPageContentModeAspectFit,
        kPSDocumentPageContentModeScaleToFill
    }

    public enum PSDocumentPageOrientation {
        kPSDocumentPageOrientationPortrait,
        kPSDocumentPageOrientationLandscape
    }

    public enum PSPageFileType {
        JPG,
        PNG
    }

    /**
     * The batch-scan filter spinner maps position p to values()[p + 1], so Undefined stays first.
     */
    public enum PSEnhanceType {
        kPSEnhanceTypeUndefined,
        kPSEnhanceTypeOriginal,
        kPSEnhanceTypeLighten,
        kPSEnhanceTypeDocumentLevel1,
        kPSEnhanceTypeDocumentLevel2
    }

    /**
     * The colour spinner maps position p to values()[p].
     */
    public enum PSColorType {
        kPSColorTypeColor,
        kPSColorTypeGrayScale
    }

    public enum PSImageType {
        PSImageTypePhotoImage,
        PSImageTypeDocumentImage
    }

    public enum PSPageAdjustViewSelectMode {
        PSPageAdjustViewSelectModeUserAdjustableRect,
        PSPageAdjustViewSelectModeFixToFitImage
    }

    public enum PSCameraShotType {
        kPSCameraShotTypeSingle,
        kPSCameraShotTypeMulti
    }

    public enum PSShareType {
        kPSShareTypeIntent,
        kPSShareTypeEmailToMySelf,
        kPSShareTypeSaveToDisk
    }

    /**
     * Order fixed by the share screen's file-type spinner (".pdf", ".jpg", ".txt", "text"). The
     * fourth name is spelled as the callers spell it.
     */
    public enum PSShareFileType {
        kPSShareFileTypePDF,
        kPSShareFileTypeJPG,
        kPSShareFileTypeTXT,
        kPSShareTypeTEXT
    }

    /**
     * Order fixed by the share screen's size spinner (Actual is shown as "LARGE").
     */
    public enum PSShareFileSize {
        kPSShareFileSizeActual,
        kPSShareFileSizeMedium,
        kPSShareFileSizeSmall,
        kPSShareFileSizeSmallest
    }

    /**
     * Stored as the ordinal string under KEY_PS_SETTINGS_IMAGE_QUALITY; the settings screen indexes
     * its {HIGH, MEDIUM} labels with it.
     */
    public enum PSImageQuality {
        kImageQualityHigh,
        kImageQualityMedium
    }

    /***************************************************************************
     * Resources
     ***************************************************************************/

    /**
     * Loads the shared drawables. Called once from PSApplication.onCreate; a missing resource only
     * leaves the field null (the cell then shows no icon).
     */
    public static void initResources(Context context) {
        try {
            DRAWABLE_NOTE_DONE = ContextCompat.getDrawable(context, R.drawable.ic_note_done);
        } catch (Exception e) {
            PSLog("DRAWABLE_NOTE_DONE not loaded: " + e);
        }
        try {
            DRAWABLE_OCR_DONE = ContextCompat.getDrawable(context, R.drawable.ic_ocr_done);
        } catch (Exception e) {
            PSLog("DRAWABLE_OCR_DONE not loaded: " + e);
        }
    }

    /**
     * getString on the application context. Works for app and framework (android.R.string) ids.
     */
    public static String PSLocalizedString(int resId) {
        return PSApplication.getAppContext().getString(resId);
    }

    /**
     * Analytics label of a filter.
     */
    public static String getFilterName(PSEnhanceType enhanceType) {
        if (enhanceType == null) {
            return "Undefined";
        }
        switch (enhanceType) {
            case kPSEnhanceTypeOriginal:
                return "Original";
            case kPSEnhanceTypeLighten:
                return "Lighten";
            case kPSEnhanceTypeDocumentLevel1:
                return "Document";
            case kPSEnhanceTypeDocumentLevel2:
                return "Document or Board";
            case kPSEnhanceTypeUndefined:
            default:
                return "Undefined";
        }
    }

    /**
     * Analytics label of a colour mode.
     */
    public static String getColorName(PSColorType colorType) {
        if (colorType == null) {
            return "Undefined";
        }
        switch (colorType) {
            case kPSColorTypeGrayScale:
                return "Black and White";
            case kPSColorTypeColor:
            default:
                return "Color";
        }
    }

    /**
     * Evicts the cached image of a file:// uri, so views show the file's new content.
     */
    public static void removeCache(Uri uri) {
        ImageViewUtil.removeCache(uri);
    }

    /***************************************************************************
     * Log, toast, dialog
     ***************************************************************************/

    public static void PSLog(String message) {
        Log.d(LOG_TAG, message == null ? "null" : message);
    }

    public static void PSToast(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void PSToastShort(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * A toast only in debug mode (DEBUG); always logged.
     */
    public static void PSToastDebug(Context context, String message) {
        PSLog("[debug] " + message);
        if (DEBUG) {
            showToast(context, message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Safe from any thread (posted to the main thread) and with a null message or context.
     */
    private static void showToast(final Context context, final String message, final int duration) {
        final Context ctx = context != null ? context : PSApplication.getAppContext();
        if (ctx == null) {
            PSLog(message);
            return;
        }
        runOnMainThread(() -> {
            String text = message == null ? "" : message;
            if (VersionUtil.isSupportToast()) {
                Toast.makeText(ctx, text, duration).show();
            } else {
                ToastCompat.makeText(ctx, text, duration).show();
            }
        });
    }

    /**
     * Shows the exception's message in an alert dialog with an OK button. Needs an Activity that is
     * still alive; with any other context (or a finishing activity) the message is toasted instead.
     * Safe from any thread and with a null context.
     */
    public static void PSExceptionDialog(final Context context, final PSException exception) {
        final String message = exception != null && exception.getMessage() != null
                ? exception.getMessage()
                : PSLocalizedString(android.R.string.unknownName);
        if (exception != null) {
            Log.e(LOG_TAG, "PSExceptionDialog", exception);
        }

        if (!(context instanceof Activity)) {
            PSToast(context, message);
            return;
        }

        final Activity activity = (Activity) context;
        runOnMainThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                PSToast(activity.getApplicationContext(), message);
                return;
            }
            try {
                new AlertDialog.Builder(activity)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            } catch (Exception e) {
                // e.g. a window token that is already gone
                PSToast(activity.getApplicationContext(), message);
            }
        });
    }

    /***************************************************************************
     * User interaction
     ***************************************************************************/

    /**
     * Blocks touches on the activity's window (while a task runs). A null activity is ignored.
     */
    public static void PS_DISABLE_USER_INTERACTION(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Allows touches again after PS_DISABLE_USER_INTERACTION. A null activity is ignored.
     */
    public static void PS_ENABLE_USER_INTERACTION(Activity activity) {
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
