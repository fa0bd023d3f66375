/*
 * Runs the cocos2d-x game activity and connects it to Google Mobile Ads and in-app billing,
 * reporting every outcome back to the game through PlatformHelper. onCreate sets up ads (banner
 * and rewarded video) and starts IabHelper; once setup succeeds it registers a purchase-update
 * receiver and queries inventory. A purchase starts in googlePay, returns from the billing screen
 * through onActivityResult into IabHelper, and reaches mPurchaseFinishedListener. A successful
 * purchase is then consumed, and mConsumeFinishedListener sends the final code through deliveries.
 * Inventory queries consume any in-app item still owned, so an item left unconsumed earlier is
 * delivered later through the same consume path.
 */
package com.raltatro.yfsgame;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.raltatro.yfsgame.util.IabBroadcastReceiver;
import com.raltatro.yfsgame.util.IabHelper;
import com.raltatro.yfsgame.util.IabResult;
import com.raltatro.yfsgame.util.Inventory;
import com.raltatro.yfsgame.util.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.platformCode.PlatformHelper;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity
{
    static final String TAG = "yfsFarm_AppActivity";

    /**
     * Video source ids passed as the second argument of PlatformHelper.playVideoEnd; within this
     * class only VIDEOTYPE_GOOGLE is ever sent.
     */
    public static final int VIDEOTYPE_VUNGLE = 0;
    public static final int VIDEOTYPE_GOOGLE = 1;
    public static final int VIDEOTYPE_UNITY = 2;

    /**
     * Passed to the IabHelper constructor in onCreate; the helper is built with this value before
     * setup starts.
     */
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     *  google
     */
    private final String GOOGLE_LOG_TAG = "GoogleAdsLog";
    private final String googleAppId = "YOUR_ADMOB_APP_ID";
    /**
     * Ad unit ids are read by position: index 0 in initBanner, 1 in initInterstitialAd and 2 in
     * loadGoogleRewardedVideoAd, so reordering this list changes which unit each ad type requests.
     */
    private final List<String> googlePlacementList = Arrays.asList(
            "YOUR_BANNER_AD_UNIT_ID",
            "YOUR_INTERSTITIAL_AD_UNIT_ID",
            "YOUR_REWARDED_AD_UNIT_ID");
    /**
     * Holder for the banner, attached to mFrameLayout in initBanner. adView stays null until
     * initBanner runs, which is why closeGoogleBanner and restartGoogleBanner check it first.
     */
    private LinearLayout adViewLayout;
    private AdView adView = null;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Makes initGoogleAds run its body at most once per activity instance, so MobileAds is
     * initialized once and the banner is not added to the frame twice.
     */
    private boolean isGoogleInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);

        getGLSurfaceView().setMultipleTouchEnabled(false);
        // An instance that is not the root of its task stops here, before ads and billing are set
        // up, so it never creates mHelper; onActivityResult then falls through to super and
        // onDestroy skips disposal.
        if (!this.isTaskRoot()) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PlatformHelper.setActivity(this);

        initGoogleAds();

        // The listener fields declared further down are instance initializers, so they already
        // exist when startSetup runs and any later async callback uses them.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "支付初始化"+" Setup finished: " + result);
                // onDestroy nulls mHelper, so a setup result arriving after destruction is dropped
                // here; a failed setup also leaves no receiver registered and runs no inventory
                // query.
                if (mHelper == null || !result.isSuccess()) return;
                // Each purchase-update broadcast triggers a new inventory query, which consumes
                // and delivers any owned in-app item.
                mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
                    public void receivedBroadcast() {
                        Log.d(TAG, "购买更新广播"+" Received broadcast notification. Querying inventory.");
                        queryInventory();
                    }
                });
                // The receiver exists only after a successful setup, which is why onDestroy checks
                // mBroadcastReceiver for null before unregistering.
                registerReceiver(mBroadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION), RECEIVER_EXPORTED);
                // The first query at startup picks up purchases that were paid for but never
                // consumed.
                queryInventory();
            }
        });
    }

    /**
     * Google 广告
     */
    void initGoogleAds(){
        if(!isGoogleInit){
            isGoogleInit = true;
            MobileAds.initialize(this, googleAppId);
            initRewardAd();
            initBanner();
        }
    }

    public void playGoogleAds(){
        // Ad objects are touched inside runOnUiThread because AdView and the views holding it must
        // be changed on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (2){
                    case 0:// banner
                        if(adView!=null){
                            AdRequest adRequest = new AdRequest.Builder().build();
                            adView.loadAd(adRequest);
                        }
                        break;
                    case 1: // 插页
                        if(interstitialAd!=null && interstitialAd.isLoaded()){
                            interstitialAd.show();
                        }else{
                            loadInterstitialAd();
                        }
                        break;
                    case 2: // 视频
                        // With no video ready, a new load is started and the game gets code 1 at
                        // once, so it receives an end signal even though nothing was shown.
                        if(rewardedVideoAd.isLoaded()){
                            rewardedVideoAd.show();
                        }else{
                            loadGoogleRewardedVideoAd();
                            PlatformHelper.playVideoEnd(1, VIDEOTYPE_GOOGLE);
                        }
                        break;
                    default:break;
                }

            }
        });
    }
    /**
     * banner
     */
    private void initBanner(){
        // Builds the banner and sends its first request right away. It fills the width with weight
        // 1 and bottom gravity, then goes inside adViewLayout on top of the game frame.
        adViewLayout = new LinearLayout(this);
        adView = new AdView(this);
        adView.setAdUnitId(googlePlacementList.get(0));
        adView.setAdSize(AdSize.BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0F);   //设置weight
        params.gravity = Gravity.BOTTOM;
        adView.setLayoutParams(params);

        adViewLayout.addView(adView);
        mFrameLayout.addView(adViewLayout);
    }

    /**
     * Hiding keeps the view and its layout in place, so restartGoogleBanner can make the same view
     * visible again.
     */
    public void closeGoogleBanner(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // banner may never have been created
                if(adView == null){
                    return;
                }
                adView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void restartGoogleBanner(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adView == null){
                    return;
                }
                // Making the view visible again also requests a fresh ad, so the banner does not
                // keep showing the content it had when hidden.
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        });
    }

    /**
     * InterstitialAd
     */
    private void initInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(googlePlacementList.get(1));
        // Only a load failure reaches the game (code 1, VIDEOTYPE_GOOGLE); the other callbacks
        // just log.
        AdListener adListener = new AdListener(){

            @Override
            public void onAdLoaded() {
                Log.d(GOOGLE_LOG_TAG, "InterstitialAd  onAdLoaded()");
                // Code to be executed when an ad finishes loading.
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(GOOGLE_LOG_TAG, "InterstitialAd  onAdFailedToLoad()");
                PlatformHelper.playVideoEnd(1, VIDEOTYPE_GOOGLE);
                // Code to be executed when an ad request fails.
            }

            @Override
            public void onAdOpened() {
                Log.d(GOOGLE_LOG_TAG, "InterstitialAd  onAdOpened()");
                // Code to be executed when the ad is displayed.
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(GOOGLE_LOG_TAG, "InterstitialAd  onAdLeftApplication()");
                // Code to be executed when the user has left the app.
            }

            @Override
            public void onAdClosed() {
                Log.d(GOOGLE_LOG_TAG, "InterstitialAd  onAdClosed()");
                // Code to be executed when the interstitial ad is closed.
            }
        };
        interstitialAd.setAdListener(adListener);
        loadInterstitialAd();
    }

    /**
     * load InterstitialAd
     */
    private void loadInterstitialAd(){
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }


    /**
     * RewardAd
     */
    private void initRewardAd(){
        // The rewarded ad is the shared instance from MobileAds. Its listener is attached before
        // the first load so that load callbacks are not missed.
        GoogleRewardedVideoAdListener adListener = new GoogleRewardedVideoAdListener();
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(adListener);
        loadGoogleRewardedVideoAd();
    }

    /**
     * load RewardAd
     */
    private void loadGoogleRewardedVideoAd(){
        rewardedVideoAd.loadAd(googlePlacementList.get(2),
                new AdRequest.Builder().build());
    }

    /**
     * Game-facing codes from rewarded video: onRewarded sends 0 and onRewardedVideoAdClosed sends
     * 2. A view that earns the reward therefore produces both a 0 and a 2, while one closed
     * without a reward produces only 2.
     */
    private class GoogleRewardedVideoAdListener implements RewardedVideoAdListener {

        @Override
        public void onRewardedVideoAdLoaded() {
            Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoAdLoaded()");
            // Code to be executed when an ad finishes loading.
        }

        @Override
        public void onRewardedVideoAdOpened() {
            Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoAdOpened()");
            // Code to be executed when the ad is displayed.
        }

        @Override
        public void onRewardedVideoStarted() {
            Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoStarted()");
            // Code to be executed when the video start.
        }

        @Override
        public void onRewardedVideoAdClosed() {
            Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoAdClosed()");
            // Code to be executed when when the ad is closed.
            //再次load
            loadGoogleRewardedVideoAd();
            // Loading again on close means the next playGoogleAds call can find a video ready
            // instead of taking the code-1 path.
            PlatformHelper.playVideoEnd(2, VIDEOTYPE_GOOGLE);
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
            Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewarded()");
            // Code to be executed when the user earns a reward.
            PlatformHelper.playVideoEnd(0, VIDEOTYPE_GOOGLE);
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoAdLeftApplication()");
            // Code to be executed when the user leaves the app.
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoAdFailedToLoad()");
            // Code to be executed when the rewarded video ad cannot be loaded.
        }

        @Override
        public void onRewardedVideoCompleted() {
            Log.d(GOOGLE_LOG_TAG, "RewardAd  onRewardedVideoCompleted()");
            // Code to be executed when the video is over.
        }

    }


    /**
     * In-app billing
     */
    // The helper object
    IabHelper mHelper;
    /**
     * Created only after billing setup succeeds, and unregistered in onDestroy.
     */
    IabBroadcastReceiver mBroadcastReceiver;

    // Callback for when a purchase is finished

    /*
    0 流程结束
    1 'mHelper = null'
    2 'purchase = null'
    3 Error purchasing
    4 Error purchasing. Authenticity verification failed.
    5 Error consuming. Another async operation in progress.
     */

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Result codes sent through deliveries: 1 helper gone, 2 no purchase, 3 failed result, 4
        // purchase state rejected, 100 unexpected exception, 5 consume could not start. Success
        // sends nothing here and waits for mConsumeFinishedListener.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            try{
                if (mHelper == null)
                {
                    Log.d(TAG, "购买结束回调"+" mHelper = null");
                    deliveries(1, "", "mHelper = null");
                    return;
                }
                else if(purchase == null){
                    Log.d(TAG, "购买结束回调"+" purchase = null");
                    deliveries(2, "", "purchase = null");
                    return;
                }
                Log.d(TAG, "购买结束回调"+" Purchase finished: "+result.toString() + ", purchase: " + purchase.toString());
                if (result.isFailure()) {
                    deliveries(3, purchase.getSku(), result.toString());
                    Log.e(TAG, "购买结束回调"+" **** GOOGLE PAY Error: Error purchasing: " + result.toString());
                    return;
                } else if (!verifyDeveloperPayload(purchase)) {
                    Log.e(TAG, "*购买结束回调"+" *** GOOGLE PAY Error: Error purchasing. Authenticity verification failed.");
                    deliveries(4, purchase.getSku(), "Error purchasing. Authenticity verification failed.");
                    showWaitScreen(false);
                    return;
                }
            }catch(Exception e){
                Log.e(TAG, "OnIabPurchaseFinishedListener mPurchaseFinishedListener..."+ e.toString());
                deliveries(100, "", "");
                showWaitScreen(false);
                return;
            }

            Log.d(TAG, "购买结束回调"+" "+" Purchase successful.Starting gas consumption.");

            // The item is delivered only after consumption succeeds, which also lets the same SKU
            // be bought again. A throw here, such as another async operation running, is reported
            // as code 5.
            try {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }catch(Exception e){
                Log.e(TAG, "OnIabPurchaseFinishedListener mPurchaseFinishedListener222222222222..."+ e.toString());
                deliveries(5, purchase.getSku(), "Error consuming. Another async operation in progress.");
                Log.e(TAG, "购买结束回调"+" **** GOOGLE PAY Error: Error consuming. Another async operation in progress.");
                showWaitScreen(false);
                return;
            }
        }
    };

    // Callback for when a consumption is finished

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Shared by the purchase flow and by inventory catch-up, so a recovered purchase is also
        // delivered with code 0. A failed consume sends 6, and if mHelper is null nothing is
        // reported.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "消耗结果回调"+" Consumption finished. Purchase: " + purchase.toString() + ", result: " + result.toString());
            if (mHelper == null) return;
            if (result.isSuccess()) {
                Log.d(TAG, "消耗结果回调"+" Consumption successful. Provisioning.");
                deliveries(0, purchase.getSku(), "");
            } else {
                deliveries(6, purchase.getSku(), "Error while consuming: " + result.toString());
                Log.e(TAG, "消耗结果回调"+" **** GOOGLE PAY Error: Error while consuming: " + result.toString());
            }
            showWaitScreen(false);
            Log.d(TAG, "消耗结果回调"+" End consumption flow.");
        }
    };

    @Override
    public void onDestroy() {
        // The receiver is unregistered first so a late broadcast cannot start a query.
        // disposeWhenFinished lets a running async operation end before release, and nulling
        // mHelper makes the listeners ignore callbacks that arrive later.
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        Log.d(TAG, "界面销毁"+" Destroying helper.");
        if (mHelper != null){
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "支付结束回调"+" onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return;
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
        }else {
            Log.d(TAG, "支付结束回调"+" onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Accepts a purchase only when purchaseState is 0. For example, a purchase with state 1
     * returns false and ends as code 4 in mPurchaseFinishedListener.
     */
    boolean verifyDeveloperPayload(Purchase p) {

        int purchaseState = p.getPurchaseState();
        if(purchaseState != 0)
        {
            Log.e(TAG, "支付结束验证"+"  订单未支付!");
            return false;
        }
        return true;
    }
    void showWaitScreen(final boolean show) {
    }

    // Listener that's called when we finish querying the items and subscriptions we own

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Log.d(TAG, "查询结果回调"+" Query inventory finished.");
            // A failed query or a disposed helper returns without consuming anything, so owned
            // items wait for the next query.
            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.d(TAG, "查询结果回调"+" Failed to query inventory: " + result);
                return;
            } else {
                Log.d(TAG, "查询结果回调"+" query inventory was successful.");
            }
            List<String> skuList = inventory.getAllOwnedSkus();
            StringBuilder sb = new StringBuilder();
            if(skuList.isEmpty()){
                Log.d(TAG, "查询已购买的商品结果："+"list为空");
            }else{
                for(int i=0;i<skuList.size();i++){
                    sb.append(skuList.get(i));
                    sb.append(",");
                }
                Log.d(TAG, "查询已购买的商品结果："+"拥有商品"+sb);
            }

            /*
                以下为检查漏单是哪个商品并补单
            */
            List<String> skuListInApp = inventory.getAllOwnedSkus("inapp");
            if(skuListInApp.isEmpty()){
                Log.d(TAG, "查询已购买的inapp商品结果："+"inapp-list为空");
            }else {
                StringBuilder sbInApp = new StringBuilder();
                for(int i=0;i<skuListInApp.size();i++){
                    sbInApp.append(skuListInApp.get(i));
                    sbInApp.append(",");
                }
                Log.d(TAG, "查询已购买的inapp商品结果："+"拥有inapp商品"+sbInApp);
                Log.d(TAG, "有已购买的inapp的商品，说明有漏单，进行补单");
                // Each owned in-app item is consumed and then delivered through
                // mConsumeFinishedListener. If consumeAsync throws IabAsyncInProgressException,
                // the item is only logged and stays owned, so a later broadcast or startup query
                // tries it again.
                for(int i=0;i<skuListInApp.size();i++){
                    Purchase purchase = inventory.getPurchase(skuListInApp.get(i));
                    try{
                        Log.e(TAG, "发现漏单，进行补单，商品ID："+skuListInApp.get(i));
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                    catch(IabHelper.IabAsyncInProgressException e){
                        Log.e(TAG, "发现漏单，进行补单，出现异常: Error consuming. Another async operation in progress.");
                    }
                }
            }
        }
    };

    /**
     * Called after setup and on every purchase broadcast. If another async operation is running,
     * this query is skipped and only logged.
     */
    void queryInventory() {
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "查询已购买的商品"+" Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Starts the billing UI for goodsID; the result comes back through onActivityResult and
     * mPurchaseFinishedListener. If the launch throws, the game gets code 1 with the requested
     * goodsID.
     */
    public void googlePay(String goodsID)
    {
        Log.d(TAG, "调起支付界面 googlePay: goodsID:"+goodsID);
        showWaitScreen(true);
        try {
            // 10001: request code for the purchase flow
            mHelper.launchPurchaseFlow(this, goodsID, 10001, mPurchaseFinishedListener, "abcde");
        }
        catch (Exception e){
            Log.e(TAG, e.toString());
            Log.e(TAG, "调起支付界面 **** GOOGLE PAY Error: Error launching purchase flow. Another async operation in progress.");
            showWaitScreen(false);
            deliveries(1, goodsID, "");
        }
    }

    /**
     * Single exit point for billing results. The third argument carries an error message on
     * failure paths and null becomes "", so a failed consume of sku "a" sends (6, "a", "Error
     * while consuming: …").
     */
    public void deliveries(int code, String productID, String orderId){
        PlatformHelper.payResult(code, productID, orderId == null ? "" : orderId);
    }

}
