/*
 * Robolectric shadow that replaces PlatformHelper's native methods, so tests run without the
 * game's native library and each result becomes a string in results.
 */
package com.raltatro.yfsgame;

import com.platformCode.PlatformHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The game's part: prints and keeps each result that PlatformHelper's native methods hand it. */
@Implements(PlatformHelper.class)
public class ShadowPlatformHelper {
    static final List<String> results = new ArrayList<>();

    @Implementation
    protected static void playVideoEnd(int code, int type) {
        got("playVideoEnd " + code + " " + type);
    }

    @Implementation
    protected static void payResult(int code, String productID, String orderId) {
        // orderId is left out, so tests compare only code and product id.
        got("payResult " + code + " " + productID);
    }

    static void got(String result) {
        System.out.println("the game got: " + result);
        results.add(result);
    }
}
