/*
 * Re-applies the note editor's own line spacing on every text change, on API 16 and later where
 * the spacing getters exist.
 */
package com.dalverex.simnote;

import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;

class NoteEditTextWatcher implements TextWatcher {
    final NoteEditActivity activity;

    NoteEditTextWatcher(NoteEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            float extra = activity.noteEdit.getLineSpacingExtra();
            float multi = activity.noteEdit.getLineSpacingMultiplier();
            // Setting the defaults first makes the second call differ from the current values, so
            // the saved spacing is actually applied again rather than skipped as unchanged.
            activity.noteEdit.setLineSpacing(0, 1);
            activity.noteEdit.setLineSpacing(extra, multi);
        }
    }
}
