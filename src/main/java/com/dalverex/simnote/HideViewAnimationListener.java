/*
 * Sets the given ImageView to GONE once its Animation ends, so it stops taking layout space after
 * the animation finishes. The start and repeat callbacks are empty.
 */
package com.dalverex.simnote;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class HideViewAnimationListener implements Animation.AnimationListener {

    final MainActivity activity;
    final ImageView view;

    HideViewAnimationListener(MainActivity activity, ImageView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
