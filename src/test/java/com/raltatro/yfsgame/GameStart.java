/*
 * Runnable walkthrough rather than a check: it starts AppActivity against the unpaid PlayStore
 * stub, drives the bridge as the game would, and prints each step and, through
 * ShadowPlatformHelper, each result.
 */
package com.raltatro.yfsgame;

import com.android.vending.billing.PlayStore;
import com.google.android.gms.ads.AdView;
import com.platformCode.PlatformHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The start: mvn test -Dtest=GameStart [-Dgoods=id1,id2] */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformHelper.class)
public class GameStart {
    @Test
    public void start() {
        AdView banner = ReflectionHelpers.getField(AppActivityTest.start(new PlayStore()).get(), "adView");
        System.out.println("video, then video again:");
        PlatformHelper.playGoogleAds();
        PlatformHelper.playGoogleAds();
        PlatformHelper.closeGoogleBanner();
        System.out.println("banner closed, shown: " + banner.isShown());
        PlatformHelper.restartGoogleBanner();
        System.out.println("banner restarted, shown: " + banner.isShown());
        // Each comma-separated id of the goods property is bought in turn, gold_100 when none is
        // given; idling after each runs the work it posted.
        for (String goodsID : System.getProperty("goods", "gold_100").split(",")) {
            System.out.println("purchase of " + goodsID + ":");
            PlatformHelper.googlePay(goodsID);
            ShadowLooper.idleMainLooper();
        }
    }
}
