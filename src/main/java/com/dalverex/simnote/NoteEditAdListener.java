/*
 * Keeps the note editor's banner in step with ad loading: a loaded ad shows the view and sets
 * adShown, while a failed load hides it and clears adShown.
 */
package com.dalverex.simnote;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class NoteEditAdListener extends AdListener {
    final NoteEditActivity activity;

    NoteEditAdListener(NoteEditActivity activity) {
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
