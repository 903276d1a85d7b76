// Stand-in for the Google Mobile Ads SDK: the shared loading step of AdView and InterstitialAd.
// There is no ad server: a request with an ad unit id loads, one without fails with the SDK's
// invalid-request code. Either answer reaches the listener on the main looper, as the SDK's do.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

class AdLoader {
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    String adUnitId;
    AdListener adListener;
    boolean loaded;

    void load(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = adUnitId != null && !adUnitId.isEmpty();
                if (adListener == null)
                    return;
                if (loaded)
                    adListener.onAdLoaded();
                else
                    adListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            }
        });
    }
}
