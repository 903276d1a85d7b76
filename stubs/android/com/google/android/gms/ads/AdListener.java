// Stand-in for the Google Mobile Ads SDK (not served by the registries here): only the members that
// MainActivity calls, under the names it calls them. a() reports an ad loaded, c() an ad closed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
