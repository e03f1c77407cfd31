/*
 * Collects a title and color for a new label. The color starts as a random pick from picker_colors
 * and can be changed through ColorPickerDialog. OK trims the title, rejects a blank one or one
 * already found in NoteDatabase, then passes title and color to the listener. Creating the label
 * is left to that listener. OK after success, and Cancel, both hide the keyboard and dismiss.
 */
package com.dalverex.simnote.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dalverex.simnote.R;
import com.dalverex.simnote.b.NoteDatabase;
import com.dalverex.simnote.utils.AppUtils;

import java.util.Random;

public class LabelNewDialog extends Dialog implements View.OnClickListener {
    private final Context context;
    private final OnLabelCreatedListener listener;
    private EditText titleInput;
    /**
     * Set randomly in onCreate and replaced by each picker callback, so OK always reports the last
     * color shown on the button.
     */
    private int color;

    public LabelNewDialog(Context context, OnLabelCreatedListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dln_Ok:
                String title = titleInput.getText().toString().trim();
                if (title.isEmpty()) {
                    Toast.makeText(getContext(), R.string.msg_note_notitle, Toast.LENGTH_SHORT).show();
                    titleInput.requestFocus();
                    return;
                }
                NoteDatabase db = new NoteDatabase(context);
                // The database is opened only for this lookup and closed again. Any id above 0
                // counts as an existing label with this title.
                long id = db.findLabelIdByTitle(title);
                db.close();
                if (id > 0) {
                    Toast.makeText(getContext(), R.string.msg_note_saveerror_duptitle, Toast.LENGTH_SHORT).show();
                    titleInput.requestFocus();
                    return;
                }
                // A successful OK falls through to the shared hide-keyboard and dismiss branch
                // below.
                if (listener != null)
                    listener.onLabelCreated(titleInput.getText().toString().trim(), color);
            case R.id.btn_dln_Cancel:
            default:
                AppUtils.hideKeyboard(getContext(), v);
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_label_new);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        setTitle(R.string.label_new);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        titleInput = findViewById(R.id.et_dln_Title);

        // select a random color
        final int[] colors = context.getResources().getIntArray(R.array.picker_colors);
        // nextInt(colors.length) returns an index from 0 to length-1. An empty palette would make
        // nextInt throw.
        color = colors[new Random().nextInt(colors.length)];

        final ImageButton colorButton = findViewById(R.id.ib_dln_Color);
        colorButton.setColorFilter(color);
        colorButton.setOnClickListener(view -> {
            // The picker opens with the current color checked. Its callback retints the button and
            // stores the pick for OK.
            ColorPickerDialog colorPickerDialog = new ColorPickerDialog(context, color, pickedColor -> {
                colorButton.setColorFilter(pickedColor);
                color = pickedColor;
            });
            if (colorPickerDialog.getWindow() != null) {
                // The animation style must be set on the window attributes before show for it to
                // apply.
                WindowManager.LayoutParams wmlp = colorPickerDialog.getWindow().getAttributes();
                if (wmlp != null)
                    wmlp.windowAnimations = R.style.DialogAnimation_UpDown;
            }
            colorPickerDialog.show();
        });

        findViewById(R.id.btn_dln_Ok).setOnClickListener(this);
        findViewById(R.id.btn_dln_Cancel).setOnClickListener(this);
    }

    public interface OnLabelCreatedListener {
        void onLabelCreated(String title, int color);
    }
}
