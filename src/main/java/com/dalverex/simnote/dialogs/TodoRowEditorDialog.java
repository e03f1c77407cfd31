/*
 * Edits a to-do row's title and description, each prefilled when its initial value is not null. OK
 * requires a title that is not blank after trimming and shows a snackbar otherwise. The
 * description may be empty. Both values are trimmed before reaching the listener. A successful OK
 * falls through to the Cancel branch, which hides the keyboard and dismisses.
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

import com.google.android.material.snackbar.Snackbar;
import com.dalverex.simnote.R;
import com.dalverex.simnote.utils.AppUtils;

public class TodoRowEditorDialog extends Dialog implements View.OnClickListener {
    private final String title;
    private final String initialTitle;
    private final String initialDesc;
    private final OnRowSaveListener listener;
    private EditText titleInput;
    private EditText descInput;

    public TodoRowEditorDialog(Context context, String title, String initialTitle, String initialDesc, OnRowSaveListener listener) {
        super(context);
        this.listener = listener;
        this.title = title;
        this.initialTitle = initialTitle;
        this.initialDesc = initialDesc;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_tlre_Ok:
                if (listener != null) {
                    // Only the title is checked. An empty description still saves.
                    if (titleInput.getText().toString().trim().isEmpty()) {
                        AppUtils.showSnackbarResId(findViewById(android.R.id.content), R.string.msg_note_notitle, Snackbar.LENGTH_LONG);
                        titleInput.requestFocus();
                        return;
                    } else
                        listener.onRowSaved(titleInput.getText().toString().trim(), descInput.getText().toString().trim());
                }
            // A successful OK also reaches here. Views other than the two buttons match no case
            // and do nothing.
            case R.id.btn_tlre_Cancel:
                AppUtils.hideKeyboard(getContext(), v);
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_todolistrow_editor);
        if(getWindow()!=null) {
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        setTitle(title);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        titleInput = findViewById(R.id.et_tlre_Title);
        descInput = findViewById(R.id.et_tlre_Desc);
        if(initialTitle!=null) titleInput.setText(initialTitle);
        if(initialDesc!=null) descInput.setText(initialDesc);

        findViewById(R.id.btn_tlre_Ok).setOnClickListener(this);
        findViewById(R.id.btn_tlre_Cancel).setOnClickListener(this);
        // Focus and full selection go to the title, so typing replaces any prefilled text.
        titleInput.requestFocus();
        titleInput.selectAll();
    }

    public interface OnRowSaveListener {
        void onRowSaved(String title, String desc);
    }
}
