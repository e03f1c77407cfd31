/*
 * Once an Animator finishes, pins the main activity's add button at exactly -180 degrees of
 * rotation.
 */
package com.dalverex.simnote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class CollapseArrowAnimatorListener extends AnimatorListenerAdapter {

    final MainActivity activity;

    CollapseArrowAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        activity.addFab.setRotation(-180);
    }
}
