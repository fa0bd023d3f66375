/*
 * Binds the Play Store's billing service and runs at most one billing operation at a time.
 * startSetup binds and checks for version 3; purchase, inventory and consume operations each claim
 * the mAsyncOperation slot in flagStartAsync and free it just before reporting. A purchase ends
 * only when the owning activity hands its onActivityResult data to handleActivityResult, and
 * verifyPurchase checks every purchase's JSON against the constructor's RSA key.
 */
package com.raltatro.yfsgame.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/** Play Store in-app billing (version 3), one operation at a time; results come on the main thread. */
public class IabHelper {
    static final String TAG = "IabHelper";
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * IabHelper's own negative codes, for a remote or send error, a failed signature check, and a
     * flow that gave no purchase.
     */
    static final int IABHELPER_ERROR = -1001;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final String ITEM_TYPE_INAPP = "inapp";

    public static class IabAsyncInProgressException extends Exception {
        IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    Context mContext;
    String mPackageName;
    String mSignatureBase64;
    /**
     * queryInventoryAsync and consumeAsync post through it, so their service calls run on the main
     * thread after the caller returns.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once the service connects and cleared on disconnect; flagStartAsync refuses every
     * operation while it is null.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    String mAsyncOperation; // null when none is under way
    /**
     * handleActivityResult matches this code and clears the listener, so each purchase flow
     * reports once.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mPackageName = mContext.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup reports here, not when bindService returns true; the connection is kept so
        // disposeWhenFinished can unbind it.
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // A non-zero answer reaches the listener as a failed result; mService stays
                    // set, so later operations are not blocked by it.
                    response = mService.isBillingSupported(3, mPackageName, ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_ERROR;
                }
                listener.onIabSetupFinished(new IabResult(response, "Checked for billing v3 support."));
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(IABHELPER_ERROR, "Billing service unavailable on device."));
        }
    }

    public void disposeWhenFinished() {
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Throws IllegalStateException before setup connects and IabAsyncInProgressException while
        // another operation holds the slot; the listener hears nothing then.
        flagStartAsync("launchPurchaseFlow");
        int response;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            response = getResponseCode(buyIntentBundle);
            // Any non-OK code, such as a cancel, skips the screen and goes straight to the
            // listener with that code.
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The screen's result arrives in the activity's onActivityResult under this
                // requestCode and must be passed to handleActivityResult; until then the slot
                // stays claimed.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                return;
            }
        } catch (IntentSender.SendIntentException | RemoteException e) {
            response = IABHELPER_ERROR;
        }
        // The slot is freed before the listener runs, so the listener may start another operation.
        mAsyncOperation = null;
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
    }

    // takes the result of the purchase flow under way only
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // A result with another request code, or with no flow under way, is left to the caller.
        if (requestCode != mRequestCode || listener == null) return false;
        // Both are cleared before the listener runs, freeing the slot and making a repeated result
        // with this code return false.
        mPurchaseListener = null;
        mAsyncOperation = null;
        Purchase purchase = null;
        try {
            // Only RESULT_OK with an OK response code gives a purchase; null data or extras throw
            // NullPointerException and invalid JSON throws JSONException, both leaving purchase
            // null.
            if (resultCode == Activity.RESULT_OK && getResponseCode(data.getExtras()) == BILLING_RESPONSE_RESULT_OK) {
                purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"));
            }
        } catch (JSONException | NullPointerException e) {
            // no purchase
        }
        // Whatever stopped the parse, the user backing out or missing data, the listener gets
        // -1005 and a null purchase.
        IabResult result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled or failed.");
        if (purchase != null) {
            // Checked against the exact JSON string received; on failure the listener still gets
            // the purchase, with -1003, so it must check the result.
            result = verifyPurchase(purchase.mOriginalJson, data.getStringExtra("INAPP_DATA_SIGNATURE"))
                    ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                    : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // the owned in-app purchases whose signature is verified
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        mHandler.post(() -> {
            Inventory inv = new Inventory();
            int response;
            // Each answer may carry a continuation token; the next request passes it back until
            // one has none.
            String continueToken = null;
            try {
                do {
                    Bundle ownedItems = mService.getPurchases(3, mPackageName, ITEM_TYPE_INAPP, continueToken);
                    response = getResponseCode(ownedItems);
                    if (response != BILLING_RESPONSE_RESULT_OK) break;
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    for (int i = 0; i < purchaseDataList.size(); i++) {
                        // The two lists are matched by index; a purchase that fails verification
                        // is left out while the result stays OK, so an unverified purchase never
                        // appears in the inventory.
                        if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                            inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i)));
                        }
                    }
                    continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                } while (continueToken != null);
            } catch (RemoteException | JSONException e) {
                // A remote or JSON error reports -1001 along with the partly filled inventory.
                response = IABHELPER_ERROR;
            }
            mAsyncOperation = null;
            listener.onQueryInventoryFinished(new IabResult(response, "Refreshed inventory."), inv);
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(() -> {
            int response;
            try {
                response = mService.consumePurchase(3, mPackageName, purchase.getToken());
            } catch (RemoteException e) {
                response = IABHELPER_ERROR;
            }
            mAsyncOperation = null;
            listener.onConsumeFinished(purchase, new IabResult(response, "Consumed sku " + purchase.getSku()));
        });
    }

    // SHA1withRSA over the purchase data, with the base64 X.509 public key
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // Any exception, from a malformed key, bad base64 or a null argument, is logged and
            // counts as not verified; the method never throws.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    static int getResponseCode(Bundle b) {
        Object o = b.get("RESPONSE_CODE");
        // Absent means OK; a present value must be a Number such as Integer or Long, or the cast
        // throws ClassCastException.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mService == null) throw new IllegalStateException("IAB helper is not set up: " + operation);
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
    }
}
