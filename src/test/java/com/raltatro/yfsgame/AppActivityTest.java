/*
 * Robolectric tests of AppActivity as the game sees it: each test drives PlatformHelper's static
 * calls or activity callbacks and compares the strings ShadowPlatformHelper records. A Store
 * subclass of the PlayStore stub is bound as the billing service before each activity starts, and
 * its paid flag switches it to a paid gem. Main-looper work posted after startup runs only when a
 * test idles the looper.
 */
package com.raltatro.yfsgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.vending.billing.PlayStore;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.platformCode.PlatformHelper;
import com.raltatro.yfsgame.util.IabBroadcastReceiver;
import com.raltatro.yfsgame.util.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class AppActivityTest {
    static final String GEM = "{\"productId\":\"gem\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}";
    /**
     * A paid purchase screen's result: the gem's JSON with a signature that does not verify
     * against the app's key, so its purchase ends in payResult 3 gem.
     */
    static final Intent PAID = new Intent().putExtra("INAPP_PURCHASE_DATA", GEM).putExtra("INAPP_DATA_SIGNATURE", "c2ln");

    /** Paid, the Play Store sells, owns a gem (not signed with the key) and consumes. */
    static class Store extends PlayStore {
        boolean paid;
        int queries;

        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            // Paid, the answer has a PendingIntent and no RESPONSE_CODE, which IabHelper reads as
            // OK; unpaid, it is the stub's cancel.
            return paid ? answer : super.getBuyIntent(v, pkg, sku, type, payload);
        }

        public Bundle getPurchases(int v, String pkg, String type, String token) {
            queries++;
            Bundle answer = super.getPurchases(v, pkg, type, token);
            // No continuation token is added, so each inventory query makes one call.
            if (paid) answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(GEM)));
            if (paid) answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("c2ln")));
            return answer;
        }

        public int consumePurchase(int v, String pkg, String token) {
            return paid ? RESULT_OK : super.consumePurchase(v, pkg, token);
        }
    }

    Store store = new Store();
    ActivityController<AppActivity> controller;
    AppActivity activity;

    /** Plays the Play Store's part with the store given, and starts AppActivity. */
    static ActivityController<AppActivity> start(PlayStore store) {
        // Robolectric answers bindService with store as the binder, so this must run before setup
        // creates the activity and binds billing.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), store);
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Before
    public void setUp() {
        // results is static and outlives each activity, so it is emptied before every test.
        ShadowPlatformHelper.results.clear();
        controller = start(store);
        activity = controller.get();
    }

    void assertResults(String... expected) {
        assertEquals(Arrays.asList(expected), ShadowPlatformHelper.results);
    }

    @Test
    public void startLaysOutBannerLoadsVideoAndKeepsScreenOn() {
        // Fields are read by name through reflection, so renaming adView, rewardedVideoAd or
        // PlatformHelper.activity breaks these tests.
        AdView adView = ReflectionHelpers.getField(activity, "adView");
        assertSame(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), adView.getParent().getParent());
        assertTrue(((RewardedVideoAd) ReflectionHelpers.getField(activity, "rewardedVideoAd")).isLoaded());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertSame(activity, ReflectionHelpers.getStaticField(PlatformHelper.class, "activity"));
    }

    @Test
    public void videoRewardsWhenLoadedAndLoadsAgain() {
        // The first show plays the loaded video and a reload is posted; the second finds nothing
        // loaded, which gives the single middle string.
        PlatformHelper.playGoogleAds();
        PlatformHelper.playGoogleAds();
        // Runs the posted reload; without it the third show would also find nothing.
        ShadowLooper.idleMainLooper();
        PlatformHelper.playGoogleAds();
        assertResults("playVideoEnd 0 1", "playVideoEnd 2 1", "playVideoEnd 1 1", "playVideoEnd 0 1", "playVideoEnd 2 1");
    }

    @Test
    public void bannerClosesAndRestarts() {
        AdView adView = ReflectionHelpers.getField(activity, "adView");
        // Closing only hides the banner; restarting shows it and loads it again, which the AdView
        // stub reports as loading until the looper runs.
        PlatformHelper.closeGoogleBanner();
        assertEquals(View.INVISIBLE, adView.getVisibility());
        PlatformHelper.restartGoogleBanner();
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertTrue(adView.isLoading());
    }

    @Test
    public void purchaseIsCancelledUnpaidTakesOnlyItsResultAndFailsTheSignatureCheck() {
        PlatformHelper.googlePay("gem");
        store.paid = true;
        // Paid, the purchase screen is launched and holds the slot, so the coin request right
        // after is refused and reported at once.
        PlatformHelper.googlePay("gem");
        PlatformHelper.googlePay("coin");
        // Another request code is ignored and reports nothing; the gem's flow waits for its own
        // result under 10001 below.
        activity.onActivityResult(10002, Activity.RESULT_OK, PAID);
        assertResults("payResult 2 ", "payResult 1 coin");
        activity.onActivityResult(10001, Activity.RESULT_OK, PAID);
        assertResults("payResult 2 ", "payResult 1 coin", "payResult 3 gem");
    }

    @Test
    public void inventoryIsQueriedAtStartAndOnBroadcastKeepingVerifiedPurchasesOnly() {
        assertEquals(1, store.queries);
        store.paid = true;
        activity.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION));
        // Runs the query the broadcast posted; the gem fails verification, so the game hears
        // nothing.
        ShadowLooper.idleMainLooper();
        assertEquals(2, store.queries);
        assertResults();
    }

    @Test
    public void consumeDeliversTheSkuOrFails() throws Exception {
        // Called on mHelper directly; each consume is idled through before the next, since a
        // consume still waiting in the looper keeps the slot and would refuse it.
        activity.mHelper.consumeAsync(new Purchase("inapp", GEM), activity.mConsumeFinishedListener);
        ShadowLooper.idleMainLooper();
        store.paid = true;
        activity.mHelper.consumeAsync(new Purchase("inapp", GEM), activity.mConsumeFinishedListener);
        ShadowLooper.idleMainLooper();
        assertResults("payResult 6 gem", "payResult 0 gem");
    }

    @Test
    public void destroyUnregistersReceiverAndUnbindsService() {
        // Destroying must unregister the purchases receiver and unbind the billing connection
        // exactly once.
        controller.destroy();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(app.getRegisteredReceivers().isEmpty());
        assertEquals(1, app.getUnboundServiceConnections().size());
    }
}
