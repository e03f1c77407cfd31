/*
 * When an Animator ends, sets the main activity's FAB container to GONE and alpha 0. It stays
 * hidden and fully transparent until ShowViewAnimatorListener restores VISIBLE and alpha 1.
 */
package com.dalverex.simnote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideViewAnimatorListener extends AnimatorListenerAdapter {

    final MainActivity activity;

    HideViewAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        activity.fabsLayout.setVisibility(View.GONE);
        activity.fabsLayout.setAlpha(0);
    }
}
