// Stand-in for the Google Mobile Ads SDK: an ad request. addTestDevice() names a test device, which
// only the real ad server would read.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String testDevice) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
