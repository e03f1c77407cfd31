// Stand-in for the Mobile Ads AdListener: the banner callbacks the app's listeners override.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
