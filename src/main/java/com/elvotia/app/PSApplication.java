package com.elvotia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.android.billingclient.api.BillingClient;
import com.elvotia.app.google.PSGoogleAuthManager;
import com.elvotia.app.notification.PSNotification;
import com.elvotia.app.patch.PatchTask;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * The application (manifest android:name). Sets up settings, the notification channel, the Google
 * auth manager, analytics, OpenCV, billing and the interstitial ads, and starts the one-time
 * patches.
 */
public class PSApplication extends Application implements Configuration.Provider {

    /**
     * Interstitial ad units (the ads library's public test units).
     */
    public static final String FIRST_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    public static final String SECOND_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    /**
     * Local Firebase options, used only when no google-services configuration initialised
     * Firebase already. Analytics needs an initialised FirebaseApp; nothing here reaches a server.
     */
    private static final String FIREBASE_APPLICATION_ID = "1:000000000000:android:0000000000000000";
    private static final String FIREBASE_API_KEY = "AIzaSyLocalElvotiaKey000000000000000000";
    private static final String FIREBASE_PROJECT_ID = "elvotia-local";

    private static PSApplication instance;

    private static boolean openCVLoadTried = false;

    /**
     * Loaded interstitials; null = none loaded. An ad is shown once, then the field is cleared and
     * a new one requested (BaseActivity).
     */
    public InterstitialAd mFirstInterstitialAd;
    public InterstitialAd mSecondInterstitialAd;

    private boolean firstInterstitialLoading = false;
    private boolean secondInterstitialLoading = false;

    private BillingClient billingClient;


    /**
     * Number of started activities; above 0 the app is in the foreground.
     */
    private int startedActivityCount = 0;

    public static PSApplication get() {
        return instance;
    }

    /**
     * The application itself (usable from attachBaseContext on).
     */
    public static Context getAppContext() {
        return instance;
    }

    /**
     * WorkManager (storage migration, PDF import, sync) is initialised on demand with this.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        registerActivityLifecycleCallbacks(new ForegroundTracker());

        PSSettings.sharedInstance().load();

        PSGlobal.initResources(this);

        PSNotification.sharedInstance().init(this);

        // Its constructor makes a Handler on the calling thread's Looper, so the first call must be
        // made here, on the main thread, before any worker asks for it.
        PSGoogleAuthManager.sharedInstance();

        initFirebase();

        loadOpenCV();

        getBilling();

        // The banner is requested by the screens; the interstitials are loaded here for a non-Pro user.
        MobileAds.initialize(this, status -> requestInterstitialAds());

        startPatches();
    }

    /***************************************************************************
     * Start-up
     ***************************************************************************/

    private void initFirebase() {
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApplicationId(FIREBASE_APPLICATION_ID)
                    .setApiKey(FIREBASE_API_KEY)
                    .setProjectId(FIREBASE_PROJECT_ID)
                    .build();
            FirebaseApp.initializeApp(this, options);
        }
    }

    /**
     * OpenCV's Java API with its desktop natives; loaded once per process.
     */
    private static synchronized void loadOpenCV() {
        if (openCVLoadTried) {
            return;
        }
        openCVLoadTried = true;
        nu.pattern.OpenCV.loadLocally();
    }

    /**
     * Runs the registered one-time patches (PatchTask) in the background, once the legacy library
     * has been moved into the app's storage (MigrateStorageActivity) or when there is none to move:
     * the storage patch must not open app.db while the migration copies it in. Safe to call again
     * (e.g. after the migration); patches already done or running are skipped.
     */
    public void startPatches() {
        boolean legacyStorageExists = new File(FileUtil.defaultAppStoragePath()).exists();
        if (legacyStorageExists && !PSSettings.sharedInstance().scopedStorageMigrateRun) {
            PSGlobal.PSLog("Patches wait for the storage migration");
            return;
        }
        PatchTask patchTask = PatchTask.sharedInstance();
        if (!patchTask.allDone() && !patchTask.isRunning()) {
            patchTask.setListener(new PatchTask.PatchTaskListener() {
                @Override
                public void onSucceed() {
                    PSGlobal.PSLog("Patches done");
                }

                @Override
                public void onFailed(PSException exception) {
                    PSGlobal.PSLog("Patches failed: " + (exception != null ? exception.getMessage() : null));
                }
            });
            patchTask.go();
        }
    }

    /***************************************************************************
     * Foreground state
     ***************************************************************************/

    public boolean isAppOnForegrounded() {
        return startedActivityCount > 0;
    }

    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            startedActivityCount++;
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            startedActivityCount = Math.max(0, startedActivityCount - 1);
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }

    /***************************************************************************
     * Billing
     ***************************************************************************/

    /**
     * The shared billing client. Purchase updates are posted as the List<Purchase> to the EventBus
     * (ProversionActivity.onEvent); a null list (e.g. cancelled) posts nothing.
     */
    public synchronized BillingClient getBilling() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(this)
                    .setListener((billingResult, purchases) -> {
                        if (purchases != null) {
                            EventBus.getDefault().post(purchases);
                        }
                    })
                    .enablePendingPurchases()
                    .build();
        }
        return billingClient;
    }

    /***************************************************************************
     * Interstitial ads
     ***************************************************************************/

    /**
     * Loads both interstitials unless the user is Pro or they are loaded / loading already.
     */
    public void requestInterstitialAds() {
        if (PSSettings.sharedInstance().isProVersion()) {
            return;
        }
        if (mFirstInterstitialAd == null) {
            requestNewFirstInterstitial();
        }
        if (mSecondInterstitialAd == null) {
            requestNewSecondInterstitial();
        }
    }

    public void requestNewFirstInterstitial() {
        if (firstInterstitialLoading || PSSettings.sharedInstance().isProVersion()) {
            return;
        }
        firstInterstitialLoading = true;
        InterstitialAd.load(this, FIRST_INTERSTITIAL_AD_UNIT_ID, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        firstInterstitialLoading = false;
                        mFirstInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        firstInterstitialLoading = false;
                        mFirstInterstitialAd = null;
                        PSGlobal.PSLog("1st interstitial failed to load: " + loadAdError);
                    }
                });
    }

    public void requestNewSecondInterstitial() {
        if (secondInterstitialLoading || PSSettings.sharedInstance().isProVersion()) {
            return;
        }
        secondInterstitialLoading = true;
        InterstitialAd.load(this, SECOND_INTERSTITIAL_AD_UNIT_ID, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        secondInterstitialLoading = false;
                        mSecondInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        secondInterstitialLoading = false;
                        mSecondInterstitialAd = null;
                        PSGlobal.PSLog("2nd interstitial failed to load: " + loadAdError);
                    }
                });
    }
}
