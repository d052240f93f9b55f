/*
 * Robolectric tests of the Pro purchase flow and of the ads it removes. Each test starts with
 * cleared storage, reset BillingClient state, a one-page "Receipt" document and a running library
 * MainActivity. The proScreen helper fires a drawer or header action, takes the intent the library
 * started and builds ProversionActivity from it. A purchase outcome is checked in three places: in
 * PSSettings in memory, in the "settings_prefs" shared preferences, and in the banner visibility
 * on the library and document screens after a resume. The interstitial test scans pages through
 * DocumentActivity and clears the PSAds singleton by reflection to act as an app restart.
 */
package com.elvotia.app;

import static com.elvotia.app.DocumentTest.db;
import static com.elvotia.app.DocumentTest.open;
import static com.elvotia.app.DocumentTest.pages;
import static com.elvotia.app.DocumentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.ProversionActivity;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Pro purchase and ads: the billing stand-in answers unpaid; only recordTestPurchase buys. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {

    /**
     * The library screen every test starts from; tests pause and resume it and read the intents it
     * started.
     */
    private ActivityController<MainActivity> library;
    /**
     * Created before the library is built so it is already stored when the library loads;
     * open(receipt) later checks the banner on a document screen.
     */
    private PSDocument receipt;

    /**
     * Order matters: storage is cleared before the document is written, and the one-second idle
     * lets the library's posted startup work run before a test acts.
     */
    @Before
    public void setUp() throws Exception {
        TestLibrary.freshStorage();
        BillingClient.resetForTests();
        receipt = TestLibrary.document("Receipt", null, 1);
        library = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    /**
     * Reset again after each test so a purchase recorded through BillingClient's static state does
     * not carry into the next test class.
     */
    @After
    public void forgetPurchases() {
        BillingClient.resetForTests();
    }

    /**
     * Advances the paused main looper's clock by one second, running every task posted or delayed
     * within it, such as the interstitial shown 500 ms after a scan.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns the View visibility constant of the banner: VISIBLE while unpaid, GONE once Pro.
     */
    private static int banner(Activity activity) {
        return activity.findViewById(R.id.adView).getVisibility();
    }

    /** The Pro screen as the drawer opens it; the product has loaded once this returns. */
    private ActivityController<ProversionActivity> proScreen(Runnable entry) {
        entry.run();
        // getNextStartedActivity removes the intent from the shadow's queue, so the entry action
        // must have started exactly this activity.
        Intent intent = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(ProversionActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the caught intent gives the screen the same extras it gets in the app.
        ActivityController<ProversionActivity> pro = Robolectric.buildActivity(ProversionActivity.class, intent).setup();
        idle();
        return pro;
    }

    /**
     * performIdentifierAction dispatches the menu item directly, without the drawer having to be
     * opened.
     */
    private ActivityController<ProversionActivity> proFromDrawer() {
        return proScreen(() -> library.get().binding.navView.getMenu().performIdentifierAction(R.id.nav_pro, 0));
    }

    /**
     * Reads the persisted flag, defaulting to false when absent, so the test sees what a restart
     * would load regardless of the in-memory settings.
     */
    private static boolean savedPro() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings_prefs", Context.MODE_PRIVATE)
                .getBoolean(PSSettings.KEY_PS_SETTINGS_IS_PRO, false);
    }

    @Test
    public void anUnpaidUserSeesBannersAndThePriceAndABuyWithoutAPurchaseLeavesHimUnpaid() {
        assertEquals(View.VISIBLE, banner(library.get()));
        ActivityController<ProversionActivity> pro = proScreen(() -> library.get().navHeader.proTextView.performClick());
        assertTrue(((TextView) pro.get().findViewById(R.id.textViewProDesc)).getText().toString()
                .contains(PSGlobal.PSLocalizedString(R.string.NO_ADS)));
        Button buy = pro.get().findViewById(R.id.buttonPerchasePro);
        assertTrue(buy.isEnabled());
        assertEquals("$2.99", buy.getText().toString());

        // Clicking buy without recordTestPurchase gets no purchase back, so the screen stays open
        // and nothing is saved.
        buy.performClick();
        idle();
        assertFalse(pro.get().isFinishing());
        assertFalse(PSSettings.sharedInstance().isProVersion());
        assertFalse(savedPro());
        pro.pause().stop().destroy();

        // Pausing and resuming the library runs its resume-time checks again, as when the user
        // returns from the Pro screen.
        library.pause().resume();
        idle();
        assertEquals(View.VISIBLE, banner(library.get()));
        assertEquals(View.VISIBLE, banner(open(receipt)));
    }

    @Test
    public void aRecordedPurchaseMakesTheUserProAndHidesTheAdsOnEveryScreen() {
        ActivityController<ProversionActivity> pro = proFromDrawer();
        pro.get().findViewById(R.id.buttonPerchasePro).performClick();
        // Recording a purchase of the Pro product id after the click delivers a purchase update;
        // the idle lets it reach the screen.
        BillingClient.recordTestPurchase("com.elvotia.pro");
        idle();
        assertEquals("Thank you for purchase!", ShadowToast.getTextOfLatestToast());
        assertTrue(pro.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pro.get()).getResultCode());
        assertTrue(PSSettings.sharedInstance().isProVersion());
        assertTrue(savedPro());
        pro.pause().stop().destroy();

        library.pause().resume();
        idle();
        assertEquals(View.GONE, banner(library.get()));
        assertEquals(View.GONE, banner(open(receipt)));
    }

    @Test
    public void anotherProductInThePurchaseUpdateIsNotPro() {
        ActivityController<ProversionActivity> pro = proFromDrawer();
        // A purchase update for any other product id is treated as a failed purchase: error toast,
        // screen stays open.
        BillingClient.recordTestPurchase("com.elvotia.other");
        idle();
        assertEquals("Unable to complete purchase.", ShadowToast.getTextOfLatestToast());
        assertFalse(pro.get().isFinishing());
        assertFalse(PSSettings.sharedInstance().isProVersion());
        pro.pause().stop().destroy();
    }

    @Test
    public void billingUnavailableClosesTheProScreenWithAToast() {
        // Made unavailable before the screen is built so the billing connection fails during
        // setup, which closes the screen and leaves the buy button disabled.
        BillingClient.makeUnavailableForTests();
        ActivityController<ProversionActivity> pro = proFromDrawer();
        assertEquals("Billing unavailable on your device.", ShadowToast.getTextOfLatestToast());
        assertTrue(pro.get().isFinishing());
        assertFalse(pro.get().findViewById(R.id.buttonPerchasePro).isEnabled());
        pro.pause().stop().destroy();
    }

    /** A page of the document is cropped and saved: the processing screen returns it with RESULT_OK. */
    private static void scan(PSDocument document) throws Exception {
        DocumentActivity activity = open(document);
        // Tapping the first page starts ImageProcessingActivity for a result.
        tap(activity, 0);
        ShadowActivity.IntentForResult processing = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageProcessingActivity.class.getName(), processing.intent.getComponent().getClassName());
        PSPage page = pages(document).get(0);
        // Writes the processed output, as the processing screen would before returning.
        TestLibrary.process(page);
        // The page is reloaded from the database so the result carries its saved state; newCapture
        // false marks it as an edited existing page.
        shadowOf(activity).receiveResult(processing.intent, Activity.RESULT_OK,
                new Intent().putExtra("page", db().selectPageByID(page.pageID)).putExtra("newCapture", false));
    }

    @Test
    public void theFirstInterstitialShowsAfterTwoScansEvenAcrossARestartAndIsDismissed() throws Exception {
        // An interstitial is preloaded at app start; its identity shows later whether it was used
        // and replaced.
        InterstitialAd loaded = PSApplication.get().mFirstInterstitialAd;
        assertNotNull(loaded);

        scan(receipt);
        idle();
        // After one scan the preloaded ad is unused and still not due.
        assertSame(loaded, PSApplication.get().mFirstInterstitialAd);
        assertFalse(PSAds.instance().shouldShowFirstInterstitialAds());

        // Nulling the singleton makes the next instance() build a fresh one; the second scan then
        // making the ad due shows the first scan's count was persisted.
        Field instance = PSAds.class.getDeclaredField("instance"); // the app restarts
        instance.setAccessible(true);
        instance.set(null, null);
        scan(TestLibrary.document("Invoice", null, 1));
        assertTrue(PSAds.instance().shouldShowFirstInterstitialAds());
        idle(); // shown 500 ms later, dismissed, and a new one loaded
        assertFalse(PSAds.instance().shouldShowFirstInterstitialAds());
        assertNotNull(PSApplication.get().mFirstInterstitialAd);
        // After dismissal a different ad object is preloaded in place of the one shown.
        assertNotSame(loaded, PSApplication.get().mFirstInterstitialAd);
    }
}
