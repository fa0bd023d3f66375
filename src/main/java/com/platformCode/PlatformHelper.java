/*
 * Static bridge between the native game and one activity: calls go to the stored activity, and the
 * native methods carry ad and payment results back.
 */
package com.platformCode;

import com.raltatro.yfsgame.AppActivity;

/** The game (C++) calls AppActivity's jobs here through JNI, and implements the native methods. */
public class PlatformHelper
{
    private static AppActivity activity;

    /**
     * Must run first; until then activity is null and every forwarding method throws.
     */
    public static void setActivity(AppActivity appActivity){
        activity = appActivity;
    }

    public static void playGoogleAds(){
        activity.playGoogleAds();
    }

    public static void closeGoogleBanner(){
        activity.closeGoogleBanner();
    }

    public static void restartGoogleBanner(){
        activity.restartGoogleBanner();
    }

    public static void googlePay(String goodsID){
        activity.googlePay(goodsID);
    }

    public static native void playVideoEnd(int code, int type);

    public static native void payResult(int code, String productID, String orderId);
}
