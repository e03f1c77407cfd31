/*
 * Once an Animator finishes, sets the main activity's add button to exactly 180 degrees of
 * rotation, the mirror of the -180 used on collapse.
 */
package com.dalverex.simnote;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ExpandArrowAnimatorListener extends AnimatorListenerAdapter {

    final MainActivity activity;

    ExpandArrowAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        activity.addFab.setRotation(180);
    }
}
