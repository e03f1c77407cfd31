/*
 * Finishes an unlock: when LoginDialog's 600 ms fade-in of the open lock icon ends, it reports
 * success to the login listener and closes the dialog.
 */
package com.dalverex.simnote.dialogs;

import android.view.animation.Animation;

class UnlockFadeInListener implements Animation.AnimationListener {
    final LoginDialog owner;




    UnlockFadeInListener(LoginDialog owner) {

        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

        // Success is reported only after the fade-in ends; dismissing then stops the dialog, whose
        // onStop stops fingerprint listening.
        owner.listener.onLoginResult(true);
        owner.dismiss();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
