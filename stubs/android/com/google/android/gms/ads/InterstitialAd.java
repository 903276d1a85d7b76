// Stand-in for the Google Mobile Ads SDK: a full-screen ad. isLoaded() tells whether one is loaded
// (see AdLoader); show() uses it up and, there being no ad screen here, reports it closed at once
// on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final AdLoader loader = new AdLoader();

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        loader.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        loader.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loader.load(adRequest);
    }

    public boolean isLoaded() {
        return loader.loaded;
    }

    public void show() {
        if (!loader.loaded)
            return;
        loader.loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loader.adListener != null)
                    loader.adListener.onAdClosed();
            }
        });
    }
}
