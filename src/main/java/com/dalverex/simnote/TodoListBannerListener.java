package com.dalverex.simnote;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Keeps showAds matching the banner: hidden and false when loading fails, visible and true once an
 * ad loads.
 */
class TodoListBannerListener extends AdListener {
    final TodoListActivity activity;

    TodoListBannerListener(TodoListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Code to be executed when an ad request fails.
        activity.adView.setVisibility(View.GONE);
        activity.showAds = false;
        super.onAdFailedToLoad(errorCode);
    }

    @Override
    public void onAdLoaded() {
        activity.adView.setVisibility(View.VISIBLE);
        activity.showAds = true;
        super.onAdLoaded();
    }
}
