package com.dalverex.simnote.textfade;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import java.util.Objects;

/**
 * Second half of the cross-fade. When the fade-out ends, it swaps in the new text and fades the
 * view back in over 300ms, unless the view has meanwhile been given to another note.
 */
final class FadeInListener extends AnimatorListenerAdapter {
    
    final TextView view;
    final Spannable text;
    /** The view's tag when the fade began; a recycled view bound to another note has another. */
    final Object tag;

    FadeInListener(TextView pView, Spannable pText) {
        this.view = pView;
        this.text = pText;
        this.tag = pView.getTag();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (!Objects.equals(tag, view.getTag())) return;
        view.setText(text);
        // Made visible again because the view may have been hidden while its text was empty.
        view.setVisibility(View.VISIBLE);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.start();
    }
}
