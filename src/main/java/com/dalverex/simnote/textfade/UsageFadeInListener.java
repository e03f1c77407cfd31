/*
 * Second half of the cross-fade started by TemplateUsageLoader: when the fade-out ends, the new
 * text is set and the view fades back in.
 */
package com.dalverex.simnote.textfade;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.widget.TextView;

final class UsageFadeInListener extends AnimatorListenerAdapter {

    final TextView view;
    final String text;

    UsageFadeInListener(TextView pView, String pText) {
        this.view = pView;
        this.text = pText;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The text is set while alpha is 0, so the swap is not seen.
        view.setText(text);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fadeIn.setDuration(200);
        fadeIn.start();
    }

}
