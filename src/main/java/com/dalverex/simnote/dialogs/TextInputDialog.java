package com.dalverex.simnote.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalverex.simnote.R;

/**
 * Text entry with a size slider. OK needs non-blank text and returns it trimmed with the chosen
 * size; Cancel or back closes without a callback.
 */
public class TextInputDialog extends Dialog implements View.OnClickListener {

    /** Interface */
    public interface TextInputCallback {

        /**
         * Called when user enter the text and accept it.
         *
         * @param text User's text.
         */
        void onTextEntered(String text, float textSize);
    }

    private final String initialText;
    private final String title;
    private final String okLabel;
    private final String cancelLabel;
    private final TextInputCallback listener;

    private String sizeFormat = "%.2f";

    private EditText textField;
    TextView sizePreview;

    final float minSize;
    final float maxSize;
    final float stepSize;

    /**
     * TextSizeSeekListener rounds this to stepSize whenever the bar moves, including the initial
     * setProgress.
     */
    float textSize;

    /**
     * Constructor.
     *
     * @param context Parent activity.
     * @param listener For being called after enter the text.
     * @param initialText Recommended text by caller.
     * @param textSize User-preferred text size.
     * @param title Dialog title.
     * @param okLabel Label of the ok button.
     * @param cancelLabel Label of the cancel button.
     */
    public TextInputDialog(Context context, TextInputCallback listener,
            String initialText, float textSize, float minSize, float maxSize, float stepSize,
            int decimals, String title, String okLabel, String cancelLabel) {
        super(context);

        this.listener = listener;
        this.initialText = initialText;
        this.textSize = textSize;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.stepSize = stepSize;
        // Set the decimal policy.
        sizeFormat = "%." + decimals + "f";
        this.title = title;
        this.okLabel = okLabel;
        this.cancelLabel = cancelLabel;
    }

    @Override
    public void onClick(View view) {

        // Checking the enters text.
        if (R.id.btn_ti_Ok == view.getId()) {
            // Whitespace-only input counts as empty, and the toast leaves the dialog open.
            String text = textField.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(getContext(), "متن وارد نشده است", Toast.LENGTH_LONG).show();
                return;
            }
            if (listener != null)
                listener.onTextEntered(text, textSize);
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set "user interface elements" value.
        setContentView(R.layout.dialog_text_input);
        setTitle(title);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Pre-fills any recommended text.
        textField = findViewById(R.id.ed_ti_Text);
        textField.setText(initialText);

        // Tests the possible text size.
        sizePreview = findViewById(R.id.tv_ti_SizeTest);

        // Size seekBar.
        SeekBar seekBar = findViewById(R.id.sb_ti_SeekBar);
        seekBar.setMax(100);
        // Attached before setProgress so the preview takes the initial size. If the bar already
        // sits at the computed progress, no change fires.
        seekBar.setOnSeekBarChangeListener(new TextSizeSeekListener(this));
        // Truncates to int; maxSize must differ from minSize. Example: min 8, max 48, size 20
        // gives progress 30.
        seekBar.setProgress((int)(100 * (textSize - minSize) / (maxSize - minSize)));

        // OK and Cancel buttons.
        Button okButton = findViewById(R.id.btn_ti_Ok);
        okButton.setText(this.okLabel);
        okButton.setOnClickListener(this);
        Button cancelButton = findViewById(R.id.btn_ti_Cancel);
        cancelButton.setText(this.cancelLabel);
        cancelButton.setOnClickListener(this);
    }
}
