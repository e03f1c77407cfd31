/*
 * Counts down on the note editor's timer text, showing the whole seconds left in the app's digit
 * style on each tick and hiding the text when the count ends.
 */
package com.dalverex.simnote;

import android.os.CountDownTimer;
import android.view.View;

import com.dalverex.simnote.utils.FormatUtils;

class HideCountdownTimer extends CountDownTimer {
    final NoteEditActivity activity;

    HideCountdownTimer(NoteEditActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        activity.timerText.setVisibility(View.GONE);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 4,999 ms left shows as 4.
        activity.timerText.setText(FormatUtils.localizeDigits(String.valueOf(millisUntilFinished / 1000), MainActivity.digitType));
    }
}
