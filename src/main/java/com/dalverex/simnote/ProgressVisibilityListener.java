/*
 * Applies a fixed visibility to a ProgressBar when an Animation ends: VISIBLE if built with
 * visible true, otherwise GONE. The start and repeat callbacks are empty, so the bar's visibility
 * changes only once the animation completes.
 */
package com.dalverex.simnote;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ProgressBar;

final class ProgressVisibilityListener implements Animation.AnimationListener {

    final ProgressBar progressBar;
    final boolean visible;

    ProgressVisibilityListener(ProgressBar progressBar, boolean visible) {
        this.progressBar = progressBar;
        this.visible = visible;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
