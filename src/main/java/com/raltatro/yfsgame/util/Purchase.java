/*
 * Parses one purchase's JSON into sku, state and token, and keeps the original string, which
 * IabHelper checks the signature against.
 */
package com.raltatro.yfsgame.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, from the purchase data that the Play Store returns. */
public class Purchase {
    String mItemType;
    String mSku;
    int mPurchaseState;
    String mToken;
    String mOriginalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Invalid JSON throws JSONException; missing fields do not, as optString gives an empty
        // string and optInt gives 0.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getToken() {
        return mToken;
    }

    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
