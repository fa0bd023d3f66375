// Stand-in for the Play Store's billing service (v3) that IabHelper binds: the calls it makes, and
// the Stub that turns the bound binder into them; an in-process one (PlayStore) is served here.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String token) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder binder) {
            // Only casts here; the AIDL-generated asInterface wraps a remote binder in a proxy
            // instead.
            return (IInAppBillingService) binder;
        }
    }
}
