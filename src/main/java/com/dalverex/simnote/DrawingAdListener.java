/*
 * Shows the drawing screen's ad view when an ad loads and hides it when loading fails. Hiding uses
 * INVISIBLE, so the view keeps its layout space either way.
 */
package com.dalverex.simnote;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class DrawingAdListener extends AdListener {

    final DrawingActivity activity;

    DrawingAdListener(DrawingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        activity.adView.setVisibility(View.INVISIBLE);
        super.onAdFailedToLoad(errorCode);
    }

    @Override
    public void onAdLoaded() {
        activity.adView.setVisibility(View.VISIBLE);
        super.onAdLoaded();
    }
}
