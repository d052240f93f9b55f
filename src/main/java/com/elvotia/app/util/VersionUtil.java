/*
 * Answers API-level questions about features and permissions from Build.VERSION.SDK_INT.
 */
package com.elvotia.app.util;

import android.os.Build;

public class VersionUtil {

    public static boolean isSupportActionOpenDocumentTree() {

        boolean supported = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            supported = true;
        }

        return supported;
    }

    public static boolean isSupportToast() {

        boolean supported = true;

        // Returns false only on API 25 (N_MR1).
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            supported = false;
        }

        return supported;
    }

    public static boolean isSupportActionCreateDocument() {

        // Returns true on every API level.
        return true;
    }

    public static boolean isSupportedStoragePermission()
    {
        // This method and isSupportedReadMediaImagePermission split at API 33 (TIRAMISU): below it
        // the storage permission applies, from it the media image permission, so exactly one of
        // the two is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return true;

        return false;
    }

    public static boolean isSupportedReadMediaImagePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return true;

        return false;
    }
}
