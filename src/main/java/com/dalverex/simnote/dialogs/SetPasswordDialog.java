package com.dalverex.simnote.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.dalverex.simnote.R;
import com.dalverex.simnote.utils.AppUtils;

/**
 * Both buttons report through PasswordCallback. With cancel disabled, back and outside touches
 * cannot close the dialog.
 */
public class SetPasswordDialog extends Dialog implements View.OnClickListener {

    /** Interface */
    public interface PasswordCallback {

        /**
         * Gets entered password by user.
         *
         * @param password Entered password.
         */
        void onPasswordSet(String password);
    }

    private EditText passwordField;
    private EditText confirmField;

    private final String initialPassword;
    private final PasswordCallback listener;

    /**
     * Constructor.
     *
     * @param context        Parent activity.
     * @param initialPassword Existing password will be displayed in editTexts.
     * @param listener       For being called after user exit.
     */
    public SetPasswordDialog(Context context, String initialPassword,
            PasswordCallback listener) {
        super(context);

        this.initialPassword = initialPassword;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {

        // On OK, an empty or mismatched entry shows a toast and returns early, leaving the dialog
        // and keyboard open. Any other click is Cancel: it reports "!CANCELED!" when the fields
        // are empty or differ or no password was set before, and otherwise the password the
        // dialog opened with, never a newly typed one.
        if (R.id.btn_dsp_Ok == view.getId()) {
            // Check if passwords are different or empty values.
            if (passwordField.getText().toString().isEmpty() || confirmField.getText().toString().isEmpty()) {
                Toast.makeText(getContext(), R.string.sett_password_empty,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Reached only when both fields are non-empty.
            if (!passwordField.getText().toString().equals(confirmField.getText().toString())) {
                Toast.makeText(getContext(), R.string.sett_password_notmatch,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // If callback is already set.
            if (listener != null) {
                listener.onPasswordSet(passwordField.getText().toString());
            }
        } else if (listener != null) {
            // Notifies cancel.
            listener.onPasswordSet(passwordField.getText().toString().isEmpty()
                    || confirmField.getText().toString().isEmpty()
                    || !passwordField.getText().toString().equals(confirmField.getText().toString())
                    || initialPassword == null || initialPassword.isEmpty()
                    ? "!CANCELED!" : initialPassword);
        }

        // Hide keyboard and dismiss.
        AppUtils.hideKeyboard(getContext(), view);
        // Dismisses whether or not a listener was set.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set "user interface elements" value.
        setContentView(R.layout.dialog_set_password);
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.CENTER);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        setTitle(R.string.sett_password);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // editTexts for password and passwordConfirmation.
        passwordField = findViewById(R.id.et_dsp_Password1);
        confirmField = findViewById(R.id.et_dsp_Password2);
        // Because both fields are pre-filled, an untouched dialog passes the match check on OK.
        if (initialPassword != null && !initialPassword.isEmpty()) {
            passwordField.setText(initialPassword);
            confirmField.setText(initialPassword);
        }

        // Toggle password visibility.
        CheckBox showText = findViewById(R.id.chk_dsp_ShowPassword);
        // Checked sets no transformation (plain text) on both fields; unchecked masks both again.
        showText.setOnCheckedChangeListener((buttonView, isChecked) -> {
            passwordField.setTransformationMethod(isChecked
                    ? null : new PasswordTransformationMethod());
            confirmField.setTransformationMethod(!isChecked
                    ? new PasswordTransformationMethod() : null);
        });

        // Ok and Cancel buttons.
        Button okButton = findViewById(R.id.btn_dsp_Ok);
        okButton.setOnClickListener(this);
        Button cancelButton = findViewById(R.id.btn_dsp_Cancel);
        cancelButton.setOnClickListener(this);
    }
}
