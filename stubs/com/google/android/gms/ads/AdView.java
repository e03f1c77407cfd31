// Stand-in for the Mobile Ads banner AdView: a plain View that never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // No ad service here: every request ends with "no fill" (error code 3).
    public void loadAd(AdRequest adRequest) {
        if (adListener != null) adListener.onAdFailedToLoad(3);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
