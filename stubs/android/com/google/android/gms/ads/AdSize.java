// Stand-in for the Google Mobile Ads SDK: a banner size; SMART_BANNER is the full-width banner.
package com.google.android.gms.ads;

import android.view.ViewGroup;

public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, 50);

    final int width, heightDp;

    public AdSize(int width, int heightDp) {
        this.width = width;
        this.heightDp = heightDp;
    }
}
