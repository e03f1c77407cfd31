package com.dalverex.simnote.utils;

import a.g.h.A;
import a.g.h.G;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class MoveUpwardBehavior extends CoordinatorLayout.b_2<View> {

    public MoveUpwardBehavior() { }

    public MoveUpwardBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean a(CoordinatorLayout coordinatorLayout, View child, View dependency) {
        // Reacts only to Snackbar layouts as dependencies.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean b(CoordinatorLayout parent, View child, View dependency) {
        // Capped at zero, so the child only ever moves up or returns to its resting place, never
        // down below it.
        float translationY = Math.min(0, A.t(dependency) - dependency.getHeight());
        A.b(child, translationY);
        return true;
    }

    @Override
    public void c(CoordinatorLayout parent, View child, View dependency) {
        G animator = A.a(child);
        animator.b(0);
        animator.c();
    }

}
