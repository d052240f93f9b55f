/*
 * Wraps the app's analytics events in static helpers, so call sites share one set of event names
 * and parameter keys. Each helper builds a Bundle and passes it to logEvent on the
 * FirebaseAnalytics instance the caller supplies, and the class keeps no state of its own. Most
 * events carry a single string parameter made by source or destination, often a fixed literal. The
 * purchase, batch-scan and filter events build bundles with several keys.
 */
package com.elvotia.app.analytics;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAppEvent {
    /**
     * Private so the class is only used through its static methods.
     */
    private FirebaseAppEvent() {

    }

    /**
     * Builds a fresh one-key bundle on each call, so no two events share a mutable Bundle.
     */
    private static Bundle source(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        return bundle;
    }

    private static Bundle destination(String destination) {
        Bundle bundle = new Bundle();
        bundle.putString("destination", destination);
        return bundle;
    }

    /**
     * Reports the runtime class's simple name, so a subclass logs its own name rather than
     * AppCompatActivity.
     */
    public static void logOpenActivity(FirebaseAnalytics firebaseAnalytics, AppCompatActivity activity) {
        firebaseAnalytics.logEvent("open_activity", source(activity.getClass().getSimpleName()));
    }

    /**
     * The bundle carries two string keys, product and sku. The argument named source is what goes
     * under product.
     */
    public static void logOpenIAP(FirebaseAnalytics firebaseAnalytics, String source, String sku) {
        Bundle bundle = new Bundle();
        bundle.putString("product", source);
        bundle.putString("sku", sku);

        firebaseAnalytics.logEvent("open_iap", bundle);
    }

    public static void logOpenWeb(FirebaseAnalytics firebaseAnalytics, String source) {
        firebaseAnalytics.logEvent("open_web", source(source));
    }


    /**
     * The source value is a fixed literal, so every normal scan logs the same parameter.
     */
    public static void logDoScan(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("do_scan", source("Normal Scan"));
    }

    /**
     * The page count is put as an int, so it is sent as a number rather than text, alongside the
     * fixed source "Batch Scan".
     */
    public static void logDoBatchScan(FirebaseAnalytics firebaseAnalytics, int pageNumber) {
        Bundle bundle = new Bundle();
        bundle.putString("source", "Batch Scan");
        bundle.putInt("pages", pageNumber);
        firebaseAnalytics.logEvent("do_batch_scan", bundle);
    }

    public static void logDoScanFilter(FirebaseAnalytics firebaseAnalytics, String filter, String color) {
        Bundle bundle = new Bundle();
        bundle.putString("filter", filter);
        bundle.putString("color", color);
        firebaseAnalytics.logEvent("do_scan_filter", bundle);
    }

    public static void logDoImportFromGallery(FirebaseAnalytics firebaseAnalytics, String source) {
        firebaseAnalytics.logEvent("do_import_from_gallery", source(source));
    }

    /**
     * The argument is sent under the destination key, not source.
     */
    public static void logDoShare(FirebaseAnalytics firebaseAnalytics, String source) {
        firebaseAnalytics.logEvent("do_share", destination(source));
    }

    public static void logDoSaveToGallery(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("do_save_to_gallery", source("Save to Gallery"));
    }

    public static void logDoCreateFolder(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("do_create_folder", source("Create Folder"));
    }

    public static void logDoSyncCloudSetup(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("do_sync_cloud_setup", source("Sync Cloud Setup"));
    }

    public static void logDoSyncCloud(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("do_sync_cloud", source("Sync Cloud"));
    }

    public static void logDoOCR(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("do_ocr", source("OCR"));
    }

    public static void logDoNote(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("do_note", source("Note"));
    }

    /**
     * Like logDoShare, the argument is sent under destination.
     */
    public static void logDoSwitchView(FirebaseAnalytics firebaseAnalytics, String source) {
        firebaseAnalytics.logEvent("do_switch_view", destination(source));
    }

    public static void logDoBackup(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("do_backup", source("Backup"));
    }

    public static void logDoRestore(FirebaseAnalytics firebaseAnalytics) {
        firebaseAnalytics.logEvent("do_restore", source("Restore"));
    }

}
