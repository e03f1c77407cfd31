/*
 * Makes a view visible once the fade-in animation started by HideThenFadeInListener finishes,
 * which closes the hide-then-fade sequence on that same view.
 */
package com.dalverex.simnote;

import android.view.View;
import android.view.animation.Animation;

class FadeInEndListener implements Animation.AnimationListener {
    final HideThenFadeInListener owner;

    FadeInEndListener(HideThenFadeInListener owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The view is read through the owning listener, so both stages act on one view.
        owner.view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
