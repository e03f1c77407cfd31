/*
 * Toggles the main screen's ad view on the ad load result: VISIBLE after a successful load, GONE
 * after a failure. Unlike INVISIBLE, GONE frees the ad's layout space.
 */
package com.dalverex.simnote;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class MainAdListener extends AdListener {

    final MainActivity activity;

    MainAdListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        activity.adView.setVisibility(View.GONE);
        super.onAdFailedToLoad(errorCode);
    }

    @Override
    public void onAdLoaded() {
        activity.adView.setVisibility(View.VISIBLE);
        super.onAdLoaded();
    }
}
