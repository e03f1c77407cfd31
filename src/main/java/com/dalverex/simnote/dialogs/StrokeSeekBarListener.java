/*
 * Maps PathEffectDialog's 0–100 seek bar position onto its width range, snaps it to the step and
 * shows it in the value text; the dialog passes that width on when OK is clicked.
 */
package com.dalverex.simnote.dialogs;

import android.widget.SeekBar;

import java.util.Locale;

class StrokeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final PathEffectDialog owner;



    StrokeSeekBarListener(PathEffectDialog owner) {

        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Updates width.
        if (fromUser) {
            // Only user drags change width, so programmatic progress changes leave it untouched.
            // Example: min 1, max 21, step 0.5, progress 33 gives 1 + 33 × 20 / 100 = 7.6, then
            // round(15.2) × 0.5 = 7.5.
            owner.width = owner.minWidth + progress * (owner.maxWidth - owner.minWidth) / 100;

            // Applies the step.
            owner.width = Math.round(owner.width / owner.step) * owner.step;
            owner.valueText.setText(String.format(Locale.ENGLISH, owner.valueFormat, owner.width));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
