package com.dalverex.simnote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Sets the view to VISIBLE and alpha 1 when the animation ends. HideViewAnimatorListener sets it
 * back to GONE and 0.
 */
class ShowViewAnimatorListener extends AnimatorListenerAdapter {

    final MainActivity activity;

    ShowViewAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        activity.fabsLayout.setVisibility(View.VISIBLE);
        activity.fabsLayout.setAlpha(1);
    }
}
