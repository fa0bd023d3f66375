// Stand-in for Google Mobile Ads' banner: an empty view whose load finishes on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private boolean loading;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Ignored here; the real banner needs unit id and size before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> loading = false);
    }

    public boolean isLoading() {
        return loading;
    }
}
