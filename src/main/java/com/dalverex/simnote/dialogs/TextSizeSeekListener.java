/*
 * Converts TextInputDialog's 0–100 seek bar position into a text size within its min–max range,
 * snapped to the step, and applies it to the preview text.
 */
package com.dalverex.simnote.dialogs;

import android.widget.SeekBar;

class TextSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final TextInputDialog owner;



    TextSizeSeekListener(TextInputDialog owner) {

        this.owner = owner;
    }

    /**
     * No fromUser check, so the setProgress call in TextInputDialog.onCreate, made after this
     * listener is attached, also recomputes and rounds textSize when it moves the bar.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Updates textSize and apply the stepSize.
        owner.textSize = owner.minSize + progress * (owner.maxSize - owner.minSize) / 100;
        // Example: min 10, max 30, step 0.5, progress 37 gives 10 + 37 × 20 / 100 = 17.4, then
        // round(34.8) × 0.5 = 17.5.
        owner.textSize = Math.round(owner.textSize / owner.stepSize) * owner.stepSize;
        // TextView.setTextSize(float) takes scaled pixels.
        owner.sizePreview.setTextSize(owner.textSize);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


}
