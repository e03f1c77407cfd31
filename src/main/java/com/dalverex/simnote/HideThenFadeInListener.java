/*
 * Runs when a note view's first animation ends: it reloads the activity's current note, hides the
 * view, and starts a 150 ms accelerating fade from 25% to full opacity, whose end listener makes
 * the view visible again.
 */
package com.dalverex.simnote;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class HideThenFadeInListener implements Animation.AnimationListener {
    final NoteViewActivity activity;
    final View view;

    HideThenFadeInListener(NoteViewActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The note is reloaded before the fade-in starts, so the new content is already in place
        // when the view reappears.
        activity.loadNote(activity.noteId);
        view.setVisibility(View.GONE);
        Animation fadeIn = new AlphaAnimation(0.25F, 1);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setDuration(150);
        fadeIn.setAnimationListener(new FadeInEndListener(this));
        view.startAnimation(fadeIn);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
