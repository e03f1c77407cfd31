/*
 * Ad listener for TemplateActivity: a failed load hides the banner and an arrival shows it, with
 * the activity's adShown flag kept matching what is visible.
 */
package com.dalverex.simnote;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class TemplateBannerListener extends AdListener {
    final TemplateActivity activity;

    TemplateBannerListener(TemplateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        activity.adView.setVisibility(View.GONE);
        activity.adShown = false;
        super.onAdFailedToLoad(errorCode);
    }

    @Override
    public void onAdLoaded() {
        activity.adView.setVisibility(View.VISIBLE);
        activity.adShown = true;
        super.onAdLoaded();
    }
}
