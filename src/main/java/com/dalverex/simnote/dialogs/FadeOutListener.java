/*
 * Listens to the 400 ms fade-out that LoginDialog.playUnlockAnimation starts on the closed lock
 * icon, and hides that icon once the fade ends.
 */
package com.dalverex.simnote.dialogs;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class FadeOutListener implements Animation.AnimationListener {
    final LoginDialog owner;

    final ImageView lockIcon;



    FadeOutListener(LoginDialog owner,ImageView lockIcon) {

        this.owner = owner;
        this.lockIcon = lockIcon;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // An alpha animation without fillAfter returns the view to full opacity when it ends, so
        // GONE keeps the faded icon hidden and frees its space for the open lock.
        lockIcon.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
