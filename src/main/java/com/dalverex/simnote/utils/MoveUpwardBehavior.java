/*
 * A CoordinatorLayout behaviour that keeps a view above a Snackbar: it depends on any
 * SnackbarLayout, moves up as the Snackbar slides in, and returns to its place when the Snackbar
 * goes.
 */
package com.dalverex.simnote.utils;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {

    public MoveUpwardBehavior() { }

    public MoveUpwardBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout coordinatorLayout, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // With a 120 px Snackbar at translation 120 (hidden), the result is 0; at 60 it is -60;
        // fully shown, it is -120. The min never lets the child move down.
        float translationY = Math.min(0, ViewCompat.getTranslationY(dependency) - dependency.getHeight());
        ViewCompat.setTranslationY(child, translationY);
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(child);
        animator.translationY(0);
        animator.start();
    }

}
