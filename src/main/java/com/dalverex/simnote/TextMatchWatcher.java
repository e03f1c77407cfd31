/*
 * Watches an EditText and, after each edit, compares its whole text with two stored strings. On an
 * exact, case-sensitive match with either one, it disables the field and starts the activity's
 * unlock animation.
 */
package com.dalverex.simnote;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Calls unlock when the typed text equals the saved password or the app signature.
 */
class TextMatchWatcher implements TextWatcher {

    final MainActivity activity;
    final String password;
    final String appSignature;
    final EditText editText;

    TextMatchWatcher(MainActivity activity, String password, String appSignature, EditText editText) {
        this.activity = activity;
        this.password = password;
        this.appSignature = appSignature;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        // Matching uses equals on the full text, so partial input never matches; a null password
        // or signature never matches either.
        if (text.equals(password) || text.equals(appSignature)) {
            // Disabling the field stops further typing once the text has matched.
            editText.setEnabled(false);
            activity.unlockAnimation();
        }
    }
}
