package com.elvotia.app;

/**
 * Paces the first interstitial: it is offered only after SCANS_PER_INTERSTITIAL successful scans
 * since the last one was shown or closed.
 */
public class PSAds {
    public static final int SCANS_PER_INTERSTITIAL = 2;

    private static PSAds instance;
    private int scanCount;

    public static synchronized PSAds instance() {
        if (instance == null) {
            instance = new PSAds();
        }
        return instance;
    }

    public synchronized void onNormalScanSuccess() {
        scanCount++;
    }

    public synchronized boolean shouldShowFirstInterstitialAds() {
        return scanCount >= SCANS_PER_INTERSTITIAL;
    }

    public synchronized void onFirstInterstitialAdsClosed() {
        scanCount = 0;
    }
}
