package com.elvotia.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Paces the first interstitial: it is offered only after SCANS_PER_INTERSTITIAL successful scans
 * since the last one was shown or closed. The count lives in its own preferences file, so it is
 * kept across restarts.
 */
public class PSAds {
    public static final int SCANS_PER_INTERSTITIAL = 2;

    private static final String PREFS_NAME = "ps_ads";
    private static final String KEY_PS_ADS_SCANS_SINCE_FIRST_INTERSTITIAL = "KEY_PS_ADS_SCANS_SINCE_FIRST_INTERSTITIAL";

    private static PSAds instance;

    public static synchronized PSAds instance() {
        if (instance == null) {
            instance = new PSAds();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return PSApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private int scanCount() {
        return prefs().getInt(KEY_PS_ADS_SCANS_SINCE_FIRST_INTERSTITIAL, 0);
    }

    public synchronized void onNormalScanSuccess() {
        prefs().edit().putInt(KEY_PS_ADS_SCANS_SINCE_FIRST_INTERSTITIAL, scanCount() + 1).apply();
    }

    public synchronized boolean shouldShowFirstInterstitialAds() {
        return scanCount() >= SCANS_PER_INTERSTITIAL;
    }

    public synchronized void onFirstInterstitialAdsClosed() {
        prefs().edit().putInt(KEY_PS_ADS_SCANS_SINCE_FIRST_INTERSTITIAL, 0).apply();
    }
}
