package com.dalverex.simnote.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Unlocks the LoginDialog when the typed text equals its stored password.
 */
class PasswordWatcher implements TextWatcher {
    final LoginDialog owner;

    PasswordWatcher(LoginDialog owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().equals(owner.storedPassword)) {
            // Disabled first, so more typing can't unlock a second time.
            owner.passwordField.setEnabled(false);
            owner.playUnlockAnimation();
        }
    }
}
