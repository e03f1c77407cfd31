package com.dalverex.simnote.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalverex.simnote.R;

import java.util.Locale;

/**
 * Picks a stroke width on a 0–100 seek bar plus a solid or dashed style. Only OK, with a listener
 * set, fires the callback.
 */
public class PathEffectDialog extends Dialog implements View.OnClickListener {

    /** Interface */
    public interface StrokeChosenListener {

        /**
         * Gets the chosen stroke.
         *
         * @param width     Stroke width.
         * @param pathEffect    Stroke dashStyle.
         */
        void onStrokeChosen(float width, PathEffect pathEffect);
    }

    TextView valueText;
    private RadioGroup pathTypeGroup;

    /**
     * Built from decimals: 2 gives "%.2f", so width 3 shows as "3.00".
     */
    final String valueFormat;

    private final String title;
    private final String okLabel;
    private final String cancelLabel;
    private final PathEffect pathEffect;
    private final StrokeChosenListener listener;

    final float minWidth;
    final float maxWidth;
    final float step;

    /**
     * StrokeSeekBarListener updates this only on user drags; if the bar is never moved, the
     * initial value is passed back unchanged.
     */
    float width;

    /**
     * Constructor.
     *
     * @param context   Parent activity.
     * @param listener  For being called after accepting the chosen values.
     * @param width     Initial stroke width.
     * @param minWidth  Minimum value for the stroke.
     * @param maxWidth  Maximum value for the stroke.
     * @param step      Fine Tunes the chosen values.
     * @param decimals  Number of shown decimals.
     * @param title     Dialog title.
     * @param okLabel     Label of the ok button.
     * @param cancelLabel Label of the cancel button.
     */
    public PathEffectDialog(Context context, StrokeChosenListener listener, float width,
         PathEffect pathEffect, float minWidth, float maxWidth, float step, int decimals,
            String title, String okLabel, String cancelLabel) {
        super(context);

        this.listener = listener;
        this.width = width;
        this.pathEffect = pathEffect;
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
        this.step = step;
        // Set the decimal policy.
        valueFormat = "%." + decimals + "f";
        this.title = title;
        this.okLabel = okLabel;
        this.cancelLabel = cancelLabel;
    }

    @Override
    public void onClick(View view) {

        // Fire the callback if button is "OK".
        if (R.id.btn_sd_Ok == view.getId() && listener != null) {

            // Either a solid line or a dashed path.
            PathEffect chosenEffect = pathTypeGroup.getCheckedRadioButtonId() == R.id.rb_sd_Line ? null
                    : new DashPathEffect(new float[] { 2 * width, 2 * width}, 0);
            listener.onStrokeChosen(width, chosenEffect);
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set "user interface elements" value.
        setContentView(R.layout.dialog_seekbar);
        setTitle(title);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Initializing choosing action.
        valueText = findViewById(R.id.tv_sb_Value);
        // Locale.ENGLISH keeps a dot separator and Latin digits whatever the device locale.
        valueText.setText(String.format(Locale.ENGLISH, valueFormat, width));

        // Update Fine Path Type.
        pathTypeGroup = findViewById(R.id.rg_sd_PathType);
        pathTypeGroup.check(pathEffect == null ? R.id.rb_sd_Line : R.id.rb_sd_Dash);

        SeekBar seekBar = findViewById(R.id.sb_sb_SeekBar);
        seekBar.setMax(100);
        // Truncates to int; maxWidth must differ from minWidth. Example: min 1, max 10, width 2.5
        // gives 16.67, which becomes 16.
        seekBar.setProgress((int)(100 * (width - minWidth) / (maxWidth - minWidth)));
        // Attached after setProgress, so the initial position does not recompute width.
        seekBar.setOnSeekBarChangeListener(new StrokeSeekBarListener(this));

        // Ok and Cancel buttons.
        Button okButton = findViewById(R.id.btn_sd_Ok);
        okButton.setText(this.okLabel);
        okButton.setOnClickListener(this);
        Button cancelButton = findViewById(R.id.btn_sd_Cancel);
        cancelButton.setText(this.cancelLabel);
        cancelButton.setOnClickListener(this);
    }
}
