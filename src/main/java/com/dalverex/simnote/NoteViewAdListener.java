/*
 * Shows the note viewer's banner view when an ad loads and hides it when loading fails, then
 * passes each event on to the base listener.
 */
package com.dalverex.simnote;

import android.view.View;

import com.google.android.gms.ads.AdListener;

class NoteViewAdListener extends AdListener {
    final NoteViewActivity activity;

    NoteViewAdListener(NoteViewActivity activity) {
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
