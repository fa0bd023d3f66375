// Stand-in for the Play Store's billing service: it answers unpaid. Billing is supported, every
// buy request comes back cancelled by the user, nothing is owned and nothing can be consumed.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class PlayStore extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 1); // user cancelled
        return answer;
    }

    /**
     * Never returns a continuation token, unlike the real service, which pages long purchase
     * lists.
     */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        Bundle answer = new Bundle();
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    public int consumePurchase(int apiVersion, String packageName, String token) {
        return 8; // item not owned
    }
}
